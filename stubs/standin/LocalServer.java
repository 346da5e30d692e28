// Base of the local stand-in servers: an HTTP server on 127.0.0.1 at a free port.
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

public abstract class LocalServer {
    private final ExecutorService myPool = Executors.newFixedThreadPool(4);
    private final HttpServer myServer;

    protected LocalServer() {
        try {
            myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        myServer.setExecutor(myPool);
        myServer.createContext("/", this::handle);
    }

    protected abstract void handle(HttpExchange ex) throws IOException;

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
