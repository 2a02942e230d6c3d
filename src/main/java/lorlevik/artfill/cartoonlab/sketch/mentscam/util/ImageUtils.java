/*
 * Helpers for composing bitmaps and naming output files. addWatermark copies an image and stamps a
 * scaled, 60 percent opaque watermark in its bottom-right corner. blendWithAlpha draws one bitmap
 * over another at a percentage opacity. createOutputFile returns a fresh jpg path in a fixed
 * folder on external storage.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;

import lorlevik.artfill.cartoonlab.sketch.mentscam.R;

import java.io.File;

public class ImageUtils {

    public static Bitmap addWatermark(Context context, Bitmap result) {
        // The input is drawn onto a new ARGB_8888 bitmap, so it is left unchanged and the returned
        // bitmap is new.
        Bitmap output = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(result, 0, 0, paint);

        Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);

        // Integer division gives how many whole watermarks fit. E.g. a 1080x1920 image with a
        // 300x100 mark gives min(19, 3) = 3, so the mark is drawn at 300x100. An image smaller
        // than the mark in either direction still gets the mark at a third of its size.
        int watermarkScale = Math.max(1, Math.min(result.getHeight() / watermark.getHeight(), result.getWidth() / watermark.getWidth()));

        int width = watermark.getWidth() * watermarkScale / 3;
        int height = watermark.getHeight() * watermarkScale / 3;

        watermark = Bitmap.createScaledBitmap(watermark, width, height, true);
        Matrix matrix = new Matrix();
        RectF src = new RectF(0, 0, result.getWidth(), result.getHeight());
        matrix.mapRect(src);
        // Translating by the image size minus the mark size puts the mark's bottom-right corner on
        // the image's. In the 1080x1920 example with a 300x100 mark, it is drawn at (780, 1820).
        matrix.postTranslate(result.getWidth() - width, result.getHeight() - height);

        // 0.6 of 255 truncates to an alpha of 153.
        paint.setAlpha((int) (255 * 0.6f));
        canvas.drawBitmap(watermark, matrix, paint);

        // Only the scaled watermark is recycled; its pixels have already been drawn into output.
        watermark.recycle();

        return output;
    }

    /**
     * snapshot is resized to bitmap's size as the base layer, and bitmap is drawn over it with
     * alpha given as a percentage from 0 to 100. For example, 50 becomes (int)(50 * 2.55f) = 127.
     */
    public static Bitmap blendWithAlpha(final Bitmap snapshot, final Bitmap bitmap, final int alpha) {
        Bitmap resized = Bitmap.createScaledBitmap(snapshot, bitmap.getWidth(), bitmap.getHeight(), true);
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), resized.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(resized, 0, 0, null);
        Paint paint = new Paint();
        paint.setAlpha((int) (alpha * 2.55f));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * The folder is the fixed name shown, under the external storage root; the mkdirs result is
     * ignored.
     */
    public static File createOutputFile() {
        File destination = new File(Environment.getExternalStorageDirectory().toString() + "/2131623966");
        destination.mkdirs();

        // Casting currentTimeMillis to int keeps only its low 32 bits, so the number in the name
        // can be negative. Names repeat only when two calls fall in the same millisecond.
        File outputFile = new File(destination, "Art Fill Cartoon Lab -" + (int) System.currentTimeMillis() + ".jpg");

        // An existing file with the same name is deleted, so the returned File does not exist yet
        // and the caller writes it.
        if (outputFile.exists()) {
            outputFile.delete();
        }

        return outputFile;
    }

}
