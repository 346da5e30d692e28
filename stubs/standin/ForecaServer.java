// Stand-in for the Foreca map-tile API (unreachable here): real tokens, capabilities and drawn tiles.
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ForecaServer extends LocalServer {
    private static final double ourHalf = Math.PI * 6378137;
    // id, west, south, east, north (degrees)
    private static final double[][] ourLayers = {
        {1, -180, -85.05, 180, 85.05}, {5, -25, 34, 45, 72}, {10, -170, 15, -50, 75}};

    /**
     * These knobs have no counterpart in the real service. A layer id set here is left out of
     * capabilities and refused for tiles, and noCurrent reports the current index of every layer
     * as -1.
     */
    public volatile int missingLayer = 0;
    public volatile boolean noCurrent = false;
    /**
     * The real service does not expose counters of issued tokens or of tile requests.
     */
    public final AtomicInteger tokensIssued = new AtomicInteger();
    public final AtomicInteger tileRequests = new AtomicInteger();

    private final String myUser;
    private final String myPassword;
    private final int myTokenSeconds;
    private final Map<String, Long> myTokens = new ConcurrentHashMap<>();

    public ForecaServer(String user, String password, int tokenSeconds) {
        myUser = user;
        myPassword = password;
        myTokenSeconds = tokenSeconds;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            long now = System.currentTimeMillis();
            Long expiry = myTokens.get(String.valueOf(q.get("token")));
            if (path.equals("/authorize/token")) {
                if (!myUser.equals(q.get("user")) || !myPassword.equals(q.get("password"))) {
                    json(ex, 401, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                String token = UUID.randomUUID().toString();
                myTokens.put(token, now + myTokenSeconds * 1000L);
                tokensIssued.incrementAndGet();
                json(ex, 200, "{\"token_type\":\"bearer\",\"access_token\":\"" + token
                        + "\",\"expires_in\":" + myTokenSeconds + "}");
            } else if (expiry == null || expiry <= now) {
                json(ex, 401, "{\"error\":\"invalid_token\"}");
            } else if (path.equals("/api/v1/capabilities")) {
                StringBuilder s = new StringBuilder();
                for (double[] a : ourLayers) {
                    int id = (int) a[0];
                    if (id != missingLayer) {
                        s.append(s.length() > 0 ? "," : "").append("{\"id\":").append(id)
                                .append(",\"name\":\"").append(id == 1 ? "Precipitation" : "Radar")
                                .append("\",\"times\":{\"available\":[\"").append(String.join("\",\"", times(id, now)))
                                .append("\"],\"current\":").append(noCurrent ? -1 : 8)
                                .append("},\"extent\":{\"minZoom\":3,\"maxZoom\":10}}");
                    }
                }
                json(ex, 200, "{\"images\":[" + s + "]}");
            } else if (path.startsWith("/api/v1/image/tile/")) {
                tileRequests.incrementAndGet();
                String[] p = path.substring(19).split("/");
                int id = Integer.parseInt(p[4]);
                double size = 2 * ourHalf / (1L << Integer.parseInt(p[0]));
                double w = Integer.parseInt(p[1]) * size - ourHalf;
                double n = ourHalf - Integer.parseInt(p[2]) * size;
                for (double[] a : ourLayers) {
                    if (a[0] == id && id != missingLayer
                            && Arrays.asList(times(id, now)).contains(p[3])
                            && w < a[3] * ourHalf / 180 && w + size > a[1] * ourHalf / 180
                            && n - size < y(a[4]) && n > y(a[2])) {
                        long t = Instant.parse(p[3]).toEpochMilli();
                        send(ex, 200, "image/png", RadarImage.png(w, n, w + size, n - size, t, id));
                        return;
                    }
                }
                json(ex, 400, "{\"error\":\"no data\"}");
            } else {
                json(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            json(ex, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static String[] times(int id, long now) {
        long step = id == 1 ? 3600000 : 900000;
        String[] t = new String[17];
        for (int i = 0; i < 17; i++) {
            t[i] = Instant.ofEpochMilli(now - now % step + (i - 8) * step).toString();
        }
        return t;
    }

    private static double y(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * 6378137;
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json", body.getBytes("UTF-8"));
    }
}
