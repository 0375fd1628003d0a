/*
 * A test HTTP server on a loopback port. One handler maps the request path to a resource under
 * /feeds and records the request. It answers 500 for "fail", 404 when the resource is missing, 304
 * when If-None-Match matches the body's ETag, 206 for a byte range, and 200 otherwise. Tests build
 * addresses with url and must close the server, which stops it and its thread pool.
 */
package com.melrolin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Serves the files under src/test/resources/feeds on this machine (a free port on 127.0.0.1).
 * "{server}" in an .xml file reads as this server's address; a Range request "bytes=N-" gets the
 * rest of the file as 206; "slow/name" serves name 1 KB at a time, 400 ms apart.
 */
public class FeedServer implements AutoCloseable {
    private final HttpServer server;
    private final java.util.concurrent.ExecutorService threads = Executors.newCachedThreadPool();
    /** Each request as "path" or "path Range-header". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public FeedServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(threads);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            String range = exchange.getRequestHeaders().getFirst("Range");
            // The request is recorded before any checks, so failed and not-found requests appear
            // in the list too.
            requests.add(range == null ? name : name + " " + range);
            boolean slow = name.startsWith("slow/");
            if (slow) name = name.substring(5);
            InputStream in = FeedServer.class.getResourceAsStream("/feeds/" + name);
            // The name "fail" answers 500 even when a resource of that name exists.
            if (name.equals("fail")) {
                exchange.sendResponseHeaders(500, -1);
            } else if (in == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = in.readAllBytes();
                if (name.endsWith(".xml")) {
                    // url("") ends with a slash, which is trimmed so "{server}/x.xml" becomes an
                    // address with a single slash.
                    body = new String(body, StandardCharsets.UTF_8).replace("{server}", url("").replaceAll("/$", ""))
                            .getBytes(StandardCharsets.UTF_8);
                }
                // The ETag is the hash of the body after substitution, so it stays the same across
                // requests for the same file on the same port.
                String etag = "\"" + java.util.Arrays.hashCode(body) + "\"";
                exchange.getResponseHeaders().add("ETag", etag);
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().add("Content-Type",
                        name.endsWith(".html") ? "text/html" : name.endsWith(".mp3") ? "audio/mpeg" : "application/xml");
                // Only the open-ended form bytes=N- is honoured: bytes=100- gives a start of 100,
                // and any other form gives 0.
                int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
                // A start of 0, or one at or past the end, falls back to a full 200 reply. For a
                // 1000-byte file, bytes=100- sends 900 bytes with Content-Range bytes
                // 100-999/1000.
                if (from > 0 && from < body.length) {
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                    exchange.sendResponseHeaders(206, body.length - from);
                } else {
                    from = 0;
                    exchange.sendResponseHeaders(200, body.length);
                }
                try (OutputStream out = exchange.getResponseBody()) {
                    // Fast replies write the rest in one step; slow ones write 1024-byte chunks,
                    // with a flush and a 400 ms pause after each.
                    for (int i = from; i < body.length; i += slow ? 1024 : body.length) {
                        out.write(body, i, Math.min(slow ? 1024 : body.length, body.length - i));
                        out.flush();
                        if (slow) Thread.sleep(400);
                    }
                } catch (InterruptedException | IOException e) {
                    // the client went away (a stopped download)
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }
}
