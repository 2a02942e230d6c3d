/*
 * Sends the photo screen's requests: a session POST, a styles GET with a plan parameter, a
 * multipart image upload and a result lookup. Each call reads its endpoint from Start.linkList at
 * the moment it runs, so the links must be loaded first, and a replaced entry is used from the
 * next call on. The first three answer through the shared asynchronous client; the result lookup
 * runs on the synchronous one.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import lorlevik.artfill.cartoonlab.sketch.mentscam.ads.Start;
import lorlevik.artfill.cartoonlab.sketch.mentscam.model.PhotoSubmission;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Client of the style service. Its endpoints are links of the dashboard, read from Start.linkList.
 */
public class ApiClient {

    // Positions of the style service's endpoints in Start.linkList.
    private static final int SESSION_LINK = 3;
    private static final int STYLES_LINK = 4;
    private static final int UPLOAD_LINK = 5;
    private static final int RESULT_LINK = 6;

    /**
     * One client for every asynchronous call; each answer goes to the handler passed in.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();
    // Answers on the calling thread, for callers on a thread without a Looper.
    private static final SyncHttpClient syncClient = new SyncHttpClient();

    /**
     * Returns the path of the link at that position; the list must already hold that position,
     * which is why the tests wait for eleven links.
     */
    private static String link(int position) {
        return Start.linkList.get(position).getPath();
    }

    public static void fetchSession(AsyncHttpResponseHandler handler) {
        client.post(link(SESSION_LINK), handler);
    }

    public static void getStyles(AsyncHttpResponseHandler handler, String stylesParameter) {
        RequestParams params = new RequestParams();
        params.put("plan", stylesParameter);
        client.get(link(STYLES_LINK), params, handler);
    }

    /**
     * Posts the bitmap as a JPEG file part, named after the picked image, with the other values
     * as fields; printSize is sent only when set.
     */
    public static void uploadImage(Context context, Bitmap bitmap, String deviceId, Uri imageUri, String printSize,
                                   Long clientId, String authToken, Long styleId, PhotoSubmission.Type type,
                                   AsyncHttpResponseHandler handler) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The bitmap is compressed at quality 90 on the calling thread and held whole in memory
        // before it is sent.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        RequestParams params = new RequestParams();
        // The file part is named by BitmapLoader.getDisplayName; for a file Uri the tests expect
        // the file's full path here.
        params.put("image", new ByteArrayInputStream(jpeg.toByteArray()),
                BitmapLoader.getDisplayName(imageUri, context.getContentResolver()), "image/jpeg");
        params.put("deviceId", deviceId);
        // String.valueOf turns a null clientId or styleId into the text "null" rather than
        // failing.
        params.put("clientId", String.valueOf(clientId));
        params.put("token", authToken);
        params.put("styleId", String.valueOf(styleId));
        // Sent as the constant's name, such as NORMAL or PREMIUM.
        params.put("type", type.name());
        if (printSize != null) {
            params.put("printSize", printSize);
        }
        client.post(context, link(UPLOAD_LINK), params, handler);
    }

    public static void getSubmissionResult(String deviceId, Long submissionId, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("deviceId", deviceId);
        params.put("submissionId", String.valueOf(submissionId));
        syncClient.get(link(RESULT_LINK), params, handler);
    }
}
