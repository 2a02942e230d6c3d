// Stand-in for the app's dashboard server: GET answers {"earnmoney":[{"url":…}, …]}, the links that
// Start.linkList holds. Positions 2 and 10 are the style service's bases of processed images and
// style thumbnails, 3 to 6 its session, styles, upload and result endpoints; the others lead to the
// style service's root and are read by no code.
package standin;

import com.sun.net.httpserver.HttpExchange;

public class DashboardServer extends StandInServer {
    private final String styleBase;

    public DashboardServer(String styleBase) {
        this.styleBase = styleBase;
    }

    /** The dashboard's own URL. */
    public String dashboardUrl() {
        return baseUrl() + "dashboard";
    }

    @Override
    void handle(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestURI().getPath().equals("/dashboard")) {
            sendJson(exchange, 404, "{}");
            return;
        }
        String[] paths = {"", "", "", "session", "styles", "upload", "result", "", "", "", ""};
        StringBuilder json = new StringBuilder("{\"earnmoney\":[");
        for (int i = 0; i < paths.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"url\":\"").append(styleBase).append(paths[i]).append("\"}");
        }
        sendJson(exchange, 200, json.append("]}").toString());
    }
}
