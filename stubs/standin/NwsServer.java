// Stand-in for the NWS radar image service (unreachable here): draws real images for /exportImage.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class NwsServer {
    public volatile int failStatus = 0;
    public final AtomicInteger requests = new AtomicInteger();

    private final ExecutorService myPool = Executors.newFixedThreadPool(4);
    private final HttpServer myServer = create(myPool);

    public NwsServer() {
        myServer.createContext("/", this::handle);
    }

    public void start() {
        myServer.start();
    }

    public void stop() {
        myServer.stop(0);
        myPool.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + myServer.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        boolean image = ex.getRequestURI().getPath().endsWith("exportImage");
        int status = image ? failStatus : 404;
        byte[] png = null;
        if (image) {
            requests.incrementAndGet();
        }
        try {
            Map<String, String> q = query(ex);
            String[] b = q.get("bbox").split(",", -1);
            String[] t = q.get("time").split(",", -1);
            Long.parseLong(t[0]);
            if (status == 0 && b.length == 4 && t.length == 2) {
                png = RadarImage.png(Double.parseDouble(b[0]), Double.parseDouble(b[3]), Double.parseDouble(b[2]),
                        Double.parseDouble(b[1]), Long.parseLong(t[1]), 0);
            }
        } catch (RuntimeException e) {
            // malformed: 400
        }
        if (png == null) {
            send(ex, status != 0 ? status : 400, "text/plain", "no image".getBytes());
        } else {
            send(ex, 200, "image/png", png);
        }
    }

    static HttpServer create(ExecutorService pool) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(pool);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
