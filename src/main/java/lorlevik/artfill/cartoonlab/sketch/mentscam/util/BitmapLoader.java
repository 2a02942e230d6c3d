/*
 * Loads an image from a content Uri so that its longer side is at most maxSize and it stands
 * upright, and looks up a Uri's display name. decodeScaled reads the stream twice: first for the
 * bounds only, then with a power-of-two sample size. It then scales down exactly and rotates by
 * the degrees from getOrientation. Orientation comes from the MediaStore ORIENTATION column, or
 * from the file's EXIF tag when the query returns no cursor.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {
    /**
     * Doubles the sample while halving dimen until dimen is at most twice sideSize, so the result
     * is a power of two and at least 1. For example, dimen 4000 with sideSize 1000 gives one
     * halving to 2000, which stops the loop, so the sample is 2.
     */
    private static int calculateSampleSize(int dimen, int sideSize) {
        int sample = 1;

        while (dimen > 2 * sideSize) {
            dimen /= 2;
            sample *= 2;
        }

        return sample;
    }

    /**
     * A nonzero angle yields a new filtered bitmap rotated by that many degrees; 0 returns the
     * same bitmap object.
     */
    private static Bitmap rotate(Bitmap bitmap, int orientation) {
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            return bitmap;
        }
    }

    /**
     * Example: a 4000x3000 image with maxSize 1000 gets sample size 2 and decodes at 2000x1500.
     * The ratio is 1000/2000 = 0.5, so it is scaled to 1000x750 and then rotated.
     */
    public static Bitmap decodeScaled(Uri uri, ContentResolver contentResolver, int maxSize) {
        // A failure before the image is decoded, such as an unreadable stream, leaves this null
        // as the return value.
        Bitmap bitmap = null;
        try {
            // The stream is reopened after the bounds pass because that pass consumes it.
            InputStream inputStream = contentResolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            Rect rect = new Rect();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeStream(inputStream, rect, options);

            // take the larger of the two dimensions
            int size = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
            options.inSampleSize = 1;
            options.inSampleSize = calculateSampleSize(size, maxSize);

            options.inJustDecodeBounds = false;
            inputStream.close();
            inputStream = contentResolver.openInputStream(uri);

            Bitmap bmp = BitmapFactory.decodeStream(inputStream, rect, options);
            inputStream.close();

            // A decode that returns null makes this line throw, which the catch swallows, so null
            // is returned.
            int dimen = bmp.getWidth() > bmp.getHeight() ? bmp.getWidth() : bmp.getHeight();
            double ratio = (double) maxSize / dimen;
            // Only shrinking happens; an image already within maxSize is never enlarged, and the
            // int casts truncate the new sides.
            if (ratio < 1) {
                bmp = Bitmap.createScaledBitmap(bmp, (int) (ratio * bmp.getWidth()), (int) (ratio * bmp.getHeight()), false);
            }

            // Kept as decoded if the orientation cannot be read.
            bitmap = bmp;
            bitmap = rotate(bmp, getOrientation(uri, contentResolver));
        } catch (Exception ignored) {
        }

        return bitmap;
    }

    /**
     * For a file: Uri this returns the whole path, not only the last segment; otherwise it returns
     * the DISPLAY_NAME of the first row, or null when the query yields no row.
     */
    public static String getDisplayName(Uri uri, ContentResolver contentResolver) {
        String nameString = null;
        if (uri.toString().startsWith("file:")) {
            nameString = uri.getPath();
        } else {
            String[] proj = {MediaStore.Images.Media.DISPLAY_NAME};
            Cursor cursor = contentResolver.query(uri, proj, null, null, null);

            if (cursor.moveToFirst()) {
                nameString = cursor.getString(cursor.getColumnIndex(proj[0]));
            }
            cursor.close();
        }

        return nameString;
    }

    /**
     * Uses the ORIENTATION column only when the query returns exactly one row; zero or several
     * rows leave 0.
     */
    private static int getOrientation(Uri uri, ContentResolver contentResolver) throws IOException {
        Cursor cursor = contentResolver.query(uri, new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        int orientation = 0;

        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                orientation = cursor.getInt(0);
            }
            cursor.close();
        } else {
            // This EXIF branch runs only for a null cursor and treats the Uri's path as a file
            // path; any tag other than the three rotations, flips included, gives 0, and reading
            // can throw IOException.
            ExifInterface exif = new ExifInterface(uri.getPath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
                    break;
            }
        }

        return orientation;
    }
}
