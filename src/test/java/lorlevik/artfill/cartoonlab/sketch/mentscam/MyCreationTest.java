/*
 * Checks the saved-images screen against files written into the app's save folder and registered
 * in a content provider that answers for the media index. Each test writes its files with save,
 * opens MyCreationActivity with open and drives the grid: no files shows the empty image, a tap
 * opens Share_Activity with that file, the delete icon asks first and then removes both the media
 * row and the cell, and the share icon sends the file. Back leads to Start.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * My creations: the saved images in a grid, opened, deleted and shared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCreationTest {
    /** The device's media index, as the scanner keeps it on the devices that the app targets: rows by file path. */
    public static class MediaIndex extends ContentProvider {
        /**
         * Static so that every provider instance built by save sees the same rows; nothing here
         * clears it, and each test saves under its own file name so rows left by another test
         * match nothing.
         */
        static final Set<String> paths = new HashSet<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers only the path lookup: the first selection argument is the path, and the
            // cursor has one row when that path is indexed and none otherwise; projection,
            // selection text and sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            if (paths.contains(args[0])) {
                cursor.addRow(new Object[]{args[0]});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Indexes the path stored under DATA; the Uri comes back unchanged.
            paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports one deleted row when the path was indexed and zero otherwise, as a delete by
            // path would.
            return paths.remove(args[0]) ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a 40x40 PNG whatever the name's extension, then indexes the file's canonical path.
     */
    static File save(String name) throws Exception {
        File folder = PhotoUploadTest.savedFolder();
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The system's media scanner indexes the saved file.
        Robolectric.buildContentProvider(MediaIndex.class).create("media");
        ContentValues media = new ContentValues();
        // Canonical, because the delete test looks the row up by the canonical path.
        media.put(MediaStore.MediaColumns.DATA, file.getCanonicalPath());
        // MediaStore Uris use the authority "media", which the provider was just registered under,
        // so this insert reaches MediaIndex.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), media);
        return file;
    }

    static MyCreationActivity open() {
        // setup drives the activity through create, start and resume, so its grid is filled before
        // the test looks at it.
        return Robolectric.buildActivity(MyCreationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyCreationActivity.class)).setup().get();
    }

    @Test
    public void noCreationsShowsTheEmptyText() {
        MyCreationActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_mycreation).getVisibility());
        assertEquals(0, ((GridView) activity.findViewById(R.id.grv_mycreation)).getAdapter().getCount());
    }

    @Test
    public void savedImagesAreListedAndOpenInShare() throws Exception {
        File saved = save("artfilter_1.jpg");
        MyCreationActivity activity = open();
        GridView grid = activity.findViewById(R.id.grv_mycreation);
        assertEquals(View.GONE, activity.findViewById(R.id.img_mycreation).getVisibility());
        assertEquals(1, grid.getAdapter().getCount());
        // Each cell shows the file's name, not its path.
        assertEquals("artfilter_1.jpg", ((TextView) grid.getChildAt(0).findViewById(R.id.textview)).getText().toString());
        StandIns.screenshot(activity, "mycreation");

        // The first call's result is dropped so that the next call reports what the click starts.
        StartTest.lastStarted();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(Share_Activity.class.getName(), StartTest.lastStarted().getComponent().getClassName());
        // A tap also stores the file's absolute path in AppConfig.imagePath.
        assertEquals(saved.getAbsolutePath(), AppConfig.imagePath);
    }

    @Test
    public void deleteAsksThenRemovesTheMediaEntryAndTheCell() throws Exception {
        File saved = save("artfilter_2.jpg");
        MyCreationActivity activity = open();
        GridView grid = activity.findViewById(R.id.grv_mycreation);
        grid.getChildAt(0).findViewById(R.id.delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets queued main-thread work finish before the effects of the confirmation are checked.
        ShadowLooper.idleMainLooper();

        assertEquals("Image deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid.getAdapter().getCount());
        // The media row is queried by the same canonical path that save indexed.
        try (Cursor media = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), null,
                "_data=?", new String[]{saved.getCanonicalPath()}, null)) {
            assertEquals(0, media.getCount());
        }
    }

    @Test
    public void aCellLeftAfterADeleteShowsAndSharesItsOwnFile() throws Exception {
        save("artfilter_red.png");
        save("artfilter_blue.png");
        MyCreationActivity activity = open();
        GridView grid = activity.findViewById(R.id.grv_mycreation);
        // The entry at position 1 is the file that should remain once cell 0 is deleted; its
        // string form is its path.
        String left = grid.getAdapter().getItem(1).toString();
        grid.getChildAt(0).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The cell now at position 0 must both show and share that remaining file, not the deleted
        // one.
        assertEquals(new File(left).getName(), ((TextView) grid.getChildAt(0).findViewById(R.id.textview)).getText().toString());
        StartTest.lastStarted();
        grid.getChildAt(0).findViewById(R.id.sharebutton).performClick();
        assertEquals(Uri.fromFile(new File(left)), StartTest.lastStarted().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareIconSendsTheFile() throws Exception {
        File saved = save("artfilter_3.jpg");
        MyCreationActivity activity = open();
        StartTest.lastStarted();
        ((GridView) activity.findViewById(R.id.grv_mycreation)).getChildAt(0).findViewById(R.id.sharebutton).performClick();
        Intent send = StartTest.lastStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backOpensStart() {
        MyCreationActivity activity = open();
        StartTest.lastStarted();
        activity.onBackPressed();
        assertEquals(Start.class.getName(), StartTest.lastStarted().getComponent().getClassName());
    }
}
