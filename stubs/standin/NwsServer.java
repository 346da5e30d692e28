// Stand-in for the NWS radar image service (unreachable here): draws real images for /exportImage.
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class NwsServer extends LocalServer {
    /**
     * A nonzero failStatus makes every exportImage reply fail with that status, a hook the real
     * service lacks; requests counts those calls.
     */
    public volatile int failStatus = 0;
    public final AtomicInteger requests = new AtomicInteger();

    @Override
    protected void handle(HttpExchange ex) throws IOException {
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
                // Only bbox and the end of the time range are used. The size, format and
                // spatial-reference parameters that the real exportImage honours are ignored, so
                // the reply is always a 256x256 PNG.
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
}
