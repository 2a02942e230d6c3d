/*
 * Checks the helpers the screens rely on, one rule per test: AesCipher undoes encryption only with
 * the same passphrase, BitmapLoader scales large photos down with their ratio kept and turns them
 * upright by EXIF, ImageUtils blends by the result's percentage and marks the bottom right corner,
 * and StyleItem refuses incomplete entries.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.AesCipher;
import lorlevik.artfill.cartoonlab.sketch.mentscam.model.StyleItem;
import lorlevik.artfill.cartoonlab.sketch.mentscam.util.BitmapLoader;
import lorlevik.artfill.cartoonlab.sketch.mentscam.util.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.security.GeneralSecurityException;

/**
 * The rules that the jobs rest on: URL decryption, photo loading, blending, watermarking and style
 * entries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    @Test
    public void decryptsWithItsPassphraseOnly() throws Exception {
        // StandIns.encrypt produces the text that AesCipher.decryptString must undo with the same
        // passphrase.
        String secret = StandIns.encrypt("http://127.0.0.1:8080/apps", "a passphrase longer than sixteen");
        assertEquals("http://127.0.0.1:8080/apps", AesCipher.decryptString(secret, "a passphrase longer than sixteen"));
        try {
            // A wrong passphrase must fail with a GeneralSecurityException rather than return
            // other text.
            AesCipher.decryptString(secret, "wrong");
            fail("decrypted with the wrong passphrase");
        } catch (GeneralSecurityException expected) {
        }
    }

    @Test
    public void photosLoadDownsampledScaledAndUpright() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // 3000x1500 with a limit of 1000 comes back as 1000x500, the ratio kept.
        Bitmap large = BitmapLoader.decodeScaled(Uri.fromFile(PhotoUploadTest.photo(3000, 1500)), resolver, 1000);
        assertEquals(1000, large.getWidth());
        assertEquals(500, large.getHeight());

        // A photo within the limit is not enlarged.
        Bitmap small = BitmapLoader.decodeScaled(Uri.fromFile(PhotoUploadTest.photo(800, 400)), resolver, 1000);
        assertEquals(800, small.getWidth());

        File turned = PhotoUploadTest.photo(600, 300);
        ExifInterface exif = new ExifInterface(turned.getPath());
        // An EXIF rotation of 90 degrees swaps the sides, so 600x300 loads as 300x600.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap upright = BitmapLoader.decodeScaled(Uri.fromFile(turned), resolver, 1000);
        assertEquals(300, upright.getWidth());
        assertEquals(600, upright.getHeight());
    }

    static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void blendTakesTheResultsShareAndItsSize() {
        // The third argument is the result's share in percent: a red photo and a blue result at 25
        // give red 255 × 0.75 ≈ 191 and blue 255 × 0.25 ≈ 64, at the result's 20x20 size.
        Bitmap blend = ImageUtils.blendWithAlpha(filled(10, 10, Color.RED), filled(20, 20, Color.BLUE), 25);
        assertEquals(20, blend.getWidth());
        int pixel = blend.getPixel(10, 10);
        PhotoUploadTest.assertNear(191, Color.red(pixel));
        PhotoUploadTest.assertNear(64, Color.blue(pixel));
    }

    @Test
    public void watermarkGoesInTheBottomRightCorner() {
        Bitmap marked = ImageUtils.addWatermark(RuntimeEnvironment.getApplication(), filled(600, 300, Color.BLACK));
        assertEquals(600, marked.getWidth());
        // Away from the corner the image stays black, while near the bottom right the mark shows
        // bright.
        assertEquals(Color.BLACK, marked.getPixel(100, 100));
        assertTrue(Color.red(marked.getPixel(420, 245)) > 100);

        // A result smaller than the 120x40 mark gets it at a third of its size.
        Bitmap small = ImageUtils.addWatermark(RuntimeEnvironment.getApplication(), filled(90, 30, Color.BLACK));
        // On the small image too, only the bottom right area changes.
        assertEquals(Color.BLACK, small.getPixel(20, 10));
        assertTrue(Color.red(small.getPixel(53, 20)) > 100);
    }

    @Test
    public void styleEntryWithoutAFieldIsRefused() throws Exception {
        // A complete entry keeps its numeric id.
        StyleItem style = StyleItem.fromJson(new JSONObject("{\"id\": 7, \"filePath\": \"thumbs/7.png\"}"));
        assertEquals(Long.valueOf(7), style.styleId);
        try {
            // Without filePath, getString throws a JSONException.
            StyleItem.fromJson(new JSONObject("{\"id\": 7}"));
            fail("took an entry without filePath");
        } catch (JSONException expected) {
        }
    }
}
