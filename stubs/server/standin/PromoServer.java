// Stand-in for the promo-apps server (it cannot be had here): GET apps answers {"Variable":[…]},
// a POST of {"Category":…} answers {"result":[…]}, a POST of a click report is recorded and
// answered, and GET img/NAME serves a plain logo. The entries come from stubs/apps.json.
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class PromoServer extends StandInServer {
    /** How many app lists GET has answered. */
    public final AtomicInteger listsSent = new AtomicInteger();
    /** The click reports received, as JSON objects. */
    public final List<JSONObject> clicks = new CopyOnWriteArrayList<>();

    /** The entries' file. */
    public volatile Path data = Paths.get("stubs/apps.json");
    private volatile CountDownLatch paused = new CountDownLatch(0);

    /** Holds the app-list answers back, as a slow network does, until resume. */
    public void pause() {
        paused = new CountDownLatch(1);
    }

    public void resume() {
        paused.countDown();
    }

    public String appListUrl() {
        return baseUrl() + "apps";
    }

    public String imageBaseUrl() {
        return baseUrl() + "img/";
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/apps")) {
            paused.await(20, TimeUnit.SECONDS);
            JSONArray apps = new JSONArray(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
            if (exchange.getRequestMethod().equals("GET")) {
                sendJson(exchange, 200, new JSONObject().put("Variable", apps).toString());
                listsSent.incrementAndGet();
                return;
            }
            JSONObject request = new JSONObject(new String(readBody(exchange), StandardCharsets.UTF_8));
            if (request.has("Category")) {
                sendJson(exchange, 200, new JSONObject().put("result", apps).toString());
            } else if ("click".equals(request.optString("Status"))) {
                clicks.add(request);
                sendJson(exchange, 200, "{\"status\":\"recorded\"}");
            } else {
                sendJson(exchange, 400, "{}");
            }
        } else if (path.startsWith("/img/")) {
            BufferedImage logo = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            int color = path.hashCode() & 0x7F7F7F;
            for (int i = 0; i < 96 * 96; i++) {
                logo.setRGB(i % 96, i / 96, color);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(logo, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else {
            sendJson(exchange, 404, "{}");
        }
    }
}
