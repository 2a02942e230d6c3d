// Stand-in for the style service that ApiClient calls (it cannot be had here, and its renderer is
// not rebuilt): sessions, the list of styles with a thumbnail each, photo uploads, result polls and
// the processed images. A style is a plain per-pixel transform of the uploaded photo, ready on the
// second poll.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntUnaryOperator;

import javax.imageio.ImageIO;

public class StyleServer extends StandInServer {
    /** What one upload carried. */
    public static class Submission {
        public long id;
        public long styleId;
        public String type;
        public String fileName;
        public BufferedImage photo;
        int polls;
    }

    /** The styles by id: each maps an RGB pixel to its styled value. */
    private static final Map<Long, IntUnaryOperator> STYLES = Map.of(
            1L, rgb -> gray(rgb) * 0x010101,
            2L, rgb -> ~rgb & 0xFFFFFF,
            3L, rgb -> {
                int g = gray(rgb);
                return Math.min(255, g + 40) << 16 | Math.min(255, g + 20) << 8 | g;
            },
            4L, rgb -> rgb & 0xC0C0C0);

    public final List<Submission> submissions = new CopyOnWriteArrayList<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private static int gray(int rgb) {
        return ((rgb >> 16 & 255) * 30 + (rgb >> 8 & 255) * 59 + (rgb & 255) * 11) / 100;
    }

    static BufferedImage apply(BufferedImage photo, long styleId) {
        IntUnaryOperator style = STYLES.get(styleId);
        BufferedImage out = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < photo.getHeight(); y++) {
            for (int x = 0; x < photo.getWidth(); x++) {
                out.setRGB(x, y, style.applyAsInt(photo.getRGB(x, y) & 0xFFFFFF));
            }
        }
        return out;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.equals("/session")) {
            String sessionId = "session-" + (sessions.size() + 1);
            sessions.add(sessionId);
            sendJson(exchange, 200, "{\"data\":{\"sessionId\":\"" + sessionId + "\"}}");
        } else if (path.equals("/styles")) {
            StringBuilder json = new StringBuilder("{\"data\":[");
            for (long id = 1; id <= STYLES.size(); id++) {
                json.append(id == 1 ? "" : ",").append("{\"id\":").append(id).append(",\"filePath\":\"thumbs/").append(id).append(".png\"}");
            }
            sendJson(exchange, 200, json.append("]}").toString());
        } else if (path.startsWith("/thumbs/")) {
            BufferedImage sample = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64 * 64; i++) {
                sample.setRGB(i % 64, i / 64, (i % 64) * 4 << 16 | (i / 64) * 4 << 8 | 0x80);
            }
            long id = Long.parseLong(path.replaceAll("\\D", ""));
            send(exchange, 200, "image/png", png(apply(sample, id)));
        } else if (path.equals("/upload")) {
            upload(exchange);
        } else if (path.equals("/result")) {
            result(exchange, query);
        } else if (files.containsKey(path)) {
            send(exchange, 200, "image/png", files.get(path));
        } else {
            sendJson(exchange, 404, "{}");
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> fileParts = new HashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        readMultipart(readBody(exchange), contentType.substring(contentType.indexOf("boundary=") + 9), fields, fileParts);
        Submission submission = new Submission();
        byte[] image = fileParts.get("image");
        if (!sessions.contains(fields.get("deviceId")) || image == null || fields.get("styleId") == null
                || !STYLES.containsKey(submission.styleId = Long.parseLong(fields.get("styleId")))) {
            sendJson(exchange, 400, "{\"error\":\"bad upload\"}");
            return;
        }
        submission.photo = ImageIO.read(new ByteArrayInputStream(image));
        submission.type = fields.get("type");
        submission.fileName = fields.get("image.filename");
        submission.id = submissions.size() + 1;
        submissions.add(submission);
        sendJson(exchange, 200, "{\"data\":" + submission.id + "}");
    }

    private void result(HttpExchange exchange, Map<String, String> query) throws IOException {
        int index = Integer.parseInt(query.getOrDefault("submissionId", "0")) - 1;
        if (index < 0 || index >= submissions.size() || !sessions.contains(query.get("deviceId"))) {
            sendJson(exchange, 404, "{}");
            return;
        }
        Submission submission = submissions.get(index);
        if (++submission.polls < 2) {
            sendJson(exchange, 200, "{\"data\":{\"imageId\":null}}");
            return;
        }
        String name = "processed/" + submission.id;
        BufferedImage result = apply(submission.photo, submission.styleId);
        files.put("/" + name + ".png", png(result));
        for (int y = result.getHeight() * 9 / 10; y < result.getHeight(); y++) {
            for (int x = 0; x < result.getWidth(); x++) {
                result.setRGB(x, y, 0xFFFFFF);
            }
        }
        files.put("/" + name + "_wm.png", png(result));
        sendJson(exchange, 200, "{\"data\":{\"imageId\":" + submission.id + ",\"filepath\":\"" + name
                + ".png\",\"filePathWaterMark\":\"" + name + "_wm.png\"}}");
    }

    /** Splits a multipart/form-data body into its fields and file parts; a file's name goes under "NAME.filename". */
    static void readMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> fileParts) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                fileParts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                fields.put(name + ".filename", headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            } else {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
