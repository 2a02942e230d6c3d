/*
 * Downloads a URL with a blocking GET and parses the whole body as one JSON object; any exception,
 * from connecting to parsing, becomes a null result.
 */
package lorlevik.artfill.cartoonlab.sketch.mentscam;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a JSON object with a GET request. Blocking, so it runs off the UI thread.
 */
public class JsonFetcher {

    /**
     * Returns null when the request fails or the body is not a JSON object.
     */
    public JSONObject getJsonFromUrl(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // For an HTTP error status getInputStream throws, so such answers also end in null.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // A body that is a JSON array or plain text throws here and is caught below.
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
