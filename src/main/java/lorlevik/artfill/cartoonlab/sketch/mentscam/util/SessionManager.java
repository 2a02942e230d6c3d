/*
 * Requests a session id from ApiClient.fetchSession and stores it in a static field that every
 * instance shares. The result goes to a SessionCallback with true only when the response body
 * parses and contains data.sessionId. getSessionId returns null until such a response has arrived.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class SessionManager {

    public interface SessionCallback {
        void onResult(boolean success);
    }

    /**
     * Static, so each new SessionManager replaces the preferences for all instances.
     */
    private static SharedPreferences prefs;
    /**
     * Assigned only after getString succeeds, so a failed parse keeps the previous id.
     */
    private static String sessionId = null;

    public SessionManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void requestSession(final SessionCallback sessionCallback) {
        // The onSuccess override parses the body and reports success. The onFailure
        // override always reports false.
        ApiClient.fetchSession(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                boolean success = false;
                try {
                    // The body is decoded with the platform default charset and must have the
                    // shape {"data":{"sessionId":...}}; any parse error is swallowed and leaves
                    // success false.
                    JSONObject json = new JSONObject(new String(response));
                    sessionId = json.getJSONObject("data").getString("sessionId");
                    success = true;
                } catch (Exception e) {
                }
                sessionCallback.onResult(success);
            }

            @Override
            public void onFailure(int responseCode, Header[] headers, byte[] body, Throwable error) {
                sessionCallback.onResult(false);
            }
        });
    }
}
