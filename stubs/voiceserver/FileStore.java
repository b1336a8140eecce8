// Stand-in for the ArcVoice voice service (TCP control, UDP voice relay, HTTP storage), written for local runs
// and tests. This file is its HTTP storage: upload slots handed out by the control side, PUT keeps, GET returns.
package voiceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Storage under /files/&lt;name&gt;: only names issued as upload slots accept a PUT. */
final class FileStore implements HttpHandler {
    static final String PREFIX = "/files/";

    private final Set<String> slots = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    String issue() {
        String name = UUID.randomUUID().toString().replace("-", "") + ".ilbc";
        slots.add(name);
        return name;
    }

    byte[] get(String name) {
        byte[] data = files.get(name);
        return data == null ? null : data.clone();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
            String method = exchange.getRequestMethod();
            if (name.isEmpty() || name.contains("/")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (method.equals("PUT")) {
                if (!slots.contains(name)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                try (InputStream in = exchange.getRequestBody()) {
                    files.put(name, in.readAllBytes());
                }
                exchange.sendResponseHeaders(200, -1);
            } else if (method.equals("GET")) {
                byte[] data = files.get(name);
                if (data == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        }
    }
}
