package lorlevik.artfill.cartoonlab.sketch.mentscam.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * sessionId and prefs are static and shared by all instances. Each construction replaces prefs.
 */
public class SessionManager {

    public interface SessionCallback {
        void onResult(boolean success);
    }

    private static SharedPreferences prefs;
    private static String sessionId = null;

    public SessionManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void requestSession(final SessionCallback sessionCallback) {
        // The three-argument a override parses the body and reports success. The four-argument a
        // override always reports false.
        ApiClient.fetchSession(new com.a.a.a.c() {
            @Override
            public void a(int statusCode, Header[] headers, byte[] response) {
                boolean success = false;
                try {
                    // Uses the platform default charset. A parse failure or a missing
                    // data.sessionId leaves the previous sessionId unchanged and reports false.
                    JSONObject json = new JSONObject(new String(response));
                    sessionId = json.getJSONObject("data").getString("sessionId");
                    success = true;
                } catch (Exception e) {
                }
                sessionCallback.onResult(success);
            }

            @Override
            public void a(int responseCode, Header[] headers, byte[] body, Throwable error) {
                sessionCallback.onResult(false);
            }
        });
    }
}
