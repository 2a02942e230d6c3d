/*
 * Runs Share_Activity under Robolectric with the intent that My creations sends when its first
 * saved image is tapped, then checks what each button starts. setUp saves a file, opens the grid,
 * empties the started-intent queue and clicks cell 0, so the next lastStarted() is the share
 * intent. CompletingMediaScanner replaces MediaScannerConnection.scanFile for the whole class, so
 * a scan the share screen asks for reports back before scanFile returns. Tests read started
 * intents through StartTest.lastStarted(), which empties the queue, so each read sees only what
 * came after the one before.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;

import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The share screen, opened on a saved image as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShareTest.CompletingMediaScanner.class)
public class ShareTest {
    /** A media scanner that completes each scan with the file's Uri, as the system's does. */
    @Implements(MediaScannerConnection.class)
    public static class CompletingMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    private Share_Activity share;

    /** Opens a saved image from My creations, as the app does. */
    @Before
    public void setUp() throws Exception {
        MyCreationTest.save("artfilter_share.jpg");
        GridView grid = MyCreationTest.open().findViewById(R.id.grv_mycreation);
        // Drops the intents started while opening My creations, so the call below returns only the
        // item click's intent.
        StartTest.lastStarted();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        share = Robolectric.buildActivity(Share_Activity.class, StartTest.lastStarted()).setup().get();
    }

    @Test
    public void showsTheSavedImage() throws Exception {
        ImageView image = share.findViewById(R.id.image1);
        // Runs the looper until the image view has a drawable, failing after 20 s, so the
        // screenshot shows the loaded picture.
        StandIns.idleUntil("the image", () -> image.getDrawable() != null);
        StandIns.screenshot(share, "share");
    }

    @Test
    public void installedAppGetsTheShareElseAToast() throws Exception {
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.composer.shareintent.ShareActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(facebook, filter);

        share.findViewById(R.id.facebook).performClick();
        Intent sent = StartTest.lastStarted();
        assertEquals(facebook, sent.getComponent());
        // The shared stream is the file Uri of AppConfig.imagePath.
        assertEquals(Uri.fromFile(new File(AppConfig.imagePath)), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // No WhatsApp activity is registered, so the app only toasts; the null below shows nothing
        // was started after the Facebook intent was read.
        share.findViewById(R.id.whatsup).performClick();
        assertEquals("Whatsapp is not installed...", ShadowToast.getTextOfLatestToast());
        assertNull(StartTest.lastStarted());
    }

    @Test
    public void moreScansAndOpensTheChooser() {
        // The shadow scanner answers inside scanFile, so the chooser is already started when
        // performClick returns and no idling is needed.
        share.findViewById(R.id.more).performClick();
        Intent chooser = StartTest.lastStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(AppConfig.imagePath)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void homeOpensStart() {
        share.findViewById(R.id.home).performClick();
        assertEquals(Start.class.getName(), StartTest.lastStarted().getComponent().getClassName());
    }
}
