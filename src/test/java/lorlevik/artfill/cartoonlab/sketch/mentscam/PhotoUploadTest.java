/*
 * Drives PhotoUploadActivity against the style server held by StandIns. Each test writes a
 * single-colour JPEG with photo, opens the screen through Start's photo pick with open, waits for
 * the four styles, taps one and then checks what the server recorded in its submissions list and
 * what the preview shows. Colours are compared at the centre pixel with a tolerance, since JPEG
 * coding and blending shift them slightly. Tests that swap an entry of the static Start.linkList
 * put it back in a finally block so later tests see the real endpoint.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.Start;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import standin.StyleServer;

/**
 * The jobs of the photo screen: styles, upload and result, intensity, crop, quality and save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {
    /** The photo's one colour, and what style 2 (the negative) makes of it. */
    static final int PHOTO_RED = 200, RESULT_RED = 55;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // Start.appList is static; resetting it keeps entries of an earlier test out of this one.
        Start.appList = new ArrayList<>();
    }

    /** A JPEG of one colour in the app's cache. */
    static File photo(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One colour everywhere lets the centre pixel stand for the whole image.
        bitmap.eraseColor(Color.rgb(PHOTO_RED, 40, 40));
        // The name carries the size, so photos of different sizes never overwrite each other,
        // while a repeated size reuses the same file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Launches Start, loads the dashboard's links, picks the photo and opens the screen that the pick opens. */
    static PhotoUploadActivity open(File photo) throws Exception {
        Start start = StandIns.launchStart();
        // The links are loaded only when fewer than eleven are present, by broadcasting a
        // connectivity change to Start, and the wait ends once all eleven are in.
        if (Start.linkList.size() < 11) {
            StartTest.broadcastConnectivity(start);
            StandIns.idleUntil("the links", () -> Start.linkList.size() >= 11);
        }
        // pickPhoto gives the intent that Start sends for the picked photo, which then builds the
        // photo screen.
        Intent intent = StartTest.pickPhoto(start, Uri.fromFile(photo));
        return Robolectric.buildActivity(PhotoUploadActivity.class, intent).setup().get();
    }

    static RecyclerView styles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The style list counts as loaded once its adapter holds four entries.
        StandIns.idleUntil("the styles", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        return list;
    }

    static void tapStyle(Activity activity, int position) {
        // Position 1 is the style with id 2, as the upload test asserts.
        styles(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static Bitmap preview(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.preview)).getDrawable()).getBitmap();
    }

    static int centerRed(Bitmap bitmap) {
        return Color.red(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    static void assertNear(int expected, int actual) {
        // Allows 12 levels either way for JPEG loss and for rounding in scaling and blending.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 12);
    }

    /** Opens the photo and applies style 2, waiting for its result. */
    static PhotoUploadActivity openWithResult(File photo) throws Exception {
        PhotoUploadActivity activity = open(photo);
        tapStyle(activity, 1);
        // The save button's showing is taken as the sign that the result has arrived.
        StandIns.idleUntil("the result", () -> activity.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE);
        return activity;
    }

    static StyleServer.Submission lastSubmission() {
        // The newest entry of the server's submissions list, that is, the last upload.
        return StandIns.style.submissions.get(StandIns.style.submissions.size() - 1);
    }

    @Test
    public void photoScreenShowsThePhotoAndListsTheStyles() throws Exception {
        PhotoUploadActivity activity = open(photo(400, 300));
        assertNotNull(((ImageView) activity.findViewById(R.id.blurimg)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.preview)).getDrawable());
        RecyclerView list = styles(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.load_style_progress).getVisibility());
        ImageView thumbnail = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.style);
        // Thumbnails load after the list itself, so the test waits for the first one before the
        // screenshot.
        StandIns.idleUntil("a thumbnail", () -> thumbnail.getDrawable() != null);
        StandIns.screenshot(activity, "photo");
    }

    @Test
    public void refusedSessionToastsANetworkError() throws Exception {
        // This first open loads the links when needed, so entry 3, the session link, exists to be
        // swapped.
        open(photo(400, 300)).finish();
        PathHolder session = Start.linkList.get(3);
        PathHolder refused = new PathHolder();
        refused.setPath(StandIns.style.baseUrl() + "no-session");
        Start.linkList.set(3, refused);
        try {
            PhotoUploadActivity activity = open(photo(400, 300));
            String error = activity.getString(R.string.error_network);
            StandIns.idleUntil("the error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
            // Without a session the list never gets an adapter.
            assertEquals(null, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter());
        } finally {
            // Restored whatever happens, since linkList is static and later tests need the real
            // session link.
            Start.linkList.set(3, session);
        }
    }

    @Test
    public void unreadablePhotoToastsAndFinishes() throws Exception {
        // A file that does not exist cannot be decoded, so the screen toasts the general error and
        // finishes.
        PhotoUploadActivity activity = open(new File("/no/such/photo.jpg"));
        assertEquals(activity.getString(R.string.error_general), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applyingAStyleUploadsPollsAndShowsTheResult() throws Exception {
        File photo = photo(1600, 1200);
        PhotoUploadActivity activity = openWithResult(photo);
        StyleServer.Submission sent = lastSubmission();
        assertEquals("NORMAL", sent.type);
        assertEquals(2, sent.styleId);
        // A normal upload is scaled down from the photo's 1600 to 1080 wide.
        assertEquals(1080, sent.photo.getWidth());
        // For a file Uri the part's file name is the photo's full path.
        assertEquals(photo.getPath(), sent.fileName);
        Bitmap shown = preview(activity);
        assertEquals(1080, shown.getWidth());
        // Style 2 inverts the colour, so red 200 comes back as about 255 - 200 = 55.
        assertNear(RESULT_RED, centerRed(shown));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linmain).getVisibility());
        StandIns.screenshot(activity, "result");
    }

    @Test
    public void premiumUploadsAsPremiumAtFullSize() throws Exception {
        // commit writes synchronously, so the premium flag is in place before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_premium", true).commit();
        PhotoUploadActivity activity = open(photo(1600, 1200));
        int before = StandIns.style.submissions.size();
        tapStyle(activity, 0);
        StandIns.idleUntil("the upload", () -> StandIns.style.submissions.size() > before);
        assertEquals("PREMIUM", lastSubmission().type);
        // A premium upload keeps the photo's full 1600 width instead of 1080.
        assertEquals(1600, lastSubmission().photo.getWidth());
    }

    @Test
    public void refusedUploadToastsAndShowsThePreviewAgain() throws Exception {
        PhotoUploadActivity activity = open(photo(400, 300));
        styles(activity);
        // Entry 5 is the upload link; it is replaced by a path the server refuses.
        PathHolder upload = Start.linkList.get(5);
        PathHolder refused = new PathHolder();
        refused.setPath(StandIns.style.baseUrl() + "no-upload");
        Start.linkList.set(5, refused);
        try {
            tapStyle(activity, 0);
            String error = activity.getString(R.string.error_network);
            StandIns.idleUntil("the error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
            // After a failed upload the preview shows again and linmain is hidden.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.preview).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.linmain).getVisibility());

            // An answer that carries no submission id fails the same way.
            refused.setPath(StandIns.style.baseUrl() + "styles");
            // The toast text is the same both times, so only a rise in the toast count proves the
            // second failure.
            int toasts = ShadowToast.shownToastCount();
            tapStyle(activity, 1);
            StandIns.idleUntil("the second error toast", () -> ShadowToast.shownToastCount() > toasts);
        } finally {
            Start.linkList.set(5, upload);
        }
        // These checks run after the link is restored and concern the second failure, the answer
        // without a submission id.
        assertEquals(activity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linmain).getVisibility());
    }

    @Test
    public void intensityBlendsPhotoAndResult() throws Exception {
        PhotoUploadActivity activity = openWithResult(photo(400, 300));
        int uploads = StandIns.style.submissions.size();
        View panel = activity.findViewById(R.id.filter_intensity_layout);
        View stylesView = activity.findViewById(R.id.chooseStyleLayout);

        tapStyle(activity, 1);
        // Tapping the style that made the current result sends no new upload and opens the
        // intensity panel instead.
        assertEquals(uploads, StandIns.style.submissions.size());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // INVISIBLE hides the style list but keeps its space in the layout.
        assertEquals(View.INVISIBLE, stylesView.getVisibility());
        StandIns.idleUntil("the cached result", () -> activity.findViewById(R.id.linmain).getVisibility() == View.GONE);

        SeekBar seekBar = activity.findViewById(R.id.filter_intensity_seek_bar);
        seekBar.setProgress(40);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it to make the
        // screen blend.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // At 40 the result weighs 40% and the photo 60%: (200 × 60 + 55 × 40) / 100 = 142.
        assertNear((PHOTO_RED * 60 + RESULT_RED * 40) / 100, centerRed(preview(activity)));

        activity.findViewById(R.id.btnCancel).performClick();
        // Cancel drops the blend: the slider goes back to 100 and the plain result shows again.
        assertEquals(100, seekBar.getProgress());
        assertNear(RESULT_RED, centerRed(preview(activity)));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, stylesView.getVisibility());

        tapStyle(activity, 1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.btnApply).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, stylesView.getVisibility());

        tapStyle(activity, 1);
        StandIns.idleUntil("the cached result", () -> activity.findViewById(R.id.linmain).getVisibility() == View.GONE);
        seekBar.setProgress(0);
        // With the panel open, back acts like cancel: the slider returns to 100, the panel closes
        // and the activity stays open.
        activity.onBackPressed();
        assertEquals(100, seekBar.getProgress());
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void cropReplacesThePhotoThatUploads() throws Exception {
        PhotoUploadActivity activity = open(photo(1000, 800));
        styles(activity);
        activity.findViewById(R.id.crop).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);

        // The crop screen is built from the very intent the photo screen started, then its
        // layout's second child is clicked to finish the crop with RESULT_OK.
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) cropScreen.findViewById(android.R.id.content)).getChildAt(0);
        StandIns.screenshot(cropScreen, "crop");
        layout.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        // The crop's result intent is handed back to the photo screen as if the crop screen had
        // returned.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());

        int before = StandIns.style.submissions.size();
        tapStyle(activity, 0);
        StandIns.idleUntil("the upload", () -> StandIns.style.submissions.size() > before);
        // The upload now has the crop's 800x640 size, not the photo's 1000x800, so the crop
        // replaced the photo that is sent.
        assertEquals(800, lastSubmission().photo.getWidth());
        assertEquals(640, lastSubmission().photo.getHeight());
    }

    @Test
    public void qualityButtonsSwapTheirBackgrounds() throws Exception {
        PhotoUploadActivity activity = open(photo(400, 300));
        TextView sd = activity.findViewById(R.id.simple);
        TextView hd = activity.findViewById(R.id.high);
        // Each tap gives the tapped button its _sel drawable and the other button its plain one.
        hd.performClick();
        assertEquals(R.drawable.sd, shadowOf(sd.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.hd_sel, shadowOf(hd.getBackground()).getCreatedFromResId());
        sd.performClick();
        assertEquals(R.drawable.sd_sel, shadowOf(sd.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.hd, shadowOf(hd.getBackground()).getCreatedFromResId());
    }

    static File savedFolder() {
        // MyCreationTest writes its files into this same folder.
        return new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    @Test
    public void saveWritesTheResultAndOpensShare() throws Exception {
        PhotoUploadActivity activity = openWithResult(photo(400, 300));
        StartTest.lastStarted();
        activity.findViewById(R.id.btnSave).performClick();
        StandIns.idleUntil("the saved file", () -> savedFolder().list() != null && savedFolder().list().length == 1);
        File saved = savedFolder().listFiles()[0];
        Intent share = null;
        // Keeps idling the main looper for up to five seconds until some activity start is
        // reported.
        for (long end = System.currentTimeMillis() + 5000; share == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            share = StartTest.lastStarted();
        }
        assertEquals(Share_Activity.class.getName(), share.getComponent().getClassName());
        assertEquals(saved.getPath(), AppConfig.imagePath);
        // The app asks the media scanner to index the file, by a broadcast whose data is the
        // file's Uri.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(saved).equals(i.getData())));
        String hint = activity.getString(R.string.save_hint);
        // The snackbar is found by walking the window's views for a TextView with the hint text.
        StandIns.idleUntil("the snackbar", () -> hasText(activity.getWindow().getDecorView(), hint));
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text exactly.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void saveBeforeAnyResultWritesNothing() throws Exception {
        PhotoUploadActivity activity = open(photo(400, 300));
        styles(activity);
        activity.findViewById(R.id.btnSave).performClick();
        // A short sleep lets any background save run before the looper is idled and the folder
        // checked.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        String[] files = savedFolder().list();
        // A folder that was never created lists as null, which also counts as nothing written.
        assertTrue(files == null || files.length == 0);
    }
}
