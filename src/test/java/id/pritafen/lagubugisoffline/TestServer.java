package id.pritafen.lagubugisoffline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A test's local HTTP server (a JUnit rule): started on 127.0.0.1 at a free port before the test,
 * stopped after its @After methods; it records the paths it is asked for.
 */
final class TestServer extends ExternalResource {
    /** The paths the server was asked for, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @Override
    protected void after() {
        // Delay 0 stops at once, without waiting for exchanges still open.
        server.stop(0);
    }

    /** Lets the handler answer the requests under the path; returns the server's base url. */
    String handle(String path, HttpHandler handler) {
        // Paths are recorded by the server's own thread, hence the synchronized list; a request is
        // recorded even if the handler then throws.
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            handler.handle(exchange);
        });
        // No trailing slash: callers append a path starting with "/".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers the requests under the path with the status, content type and body; returns the base url. */
    String serve(String path, int status, String type, String body) {
        return handle(path, exchange -> reply(exchange, status, type, body));
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // Length in UTF-8 bytes, not chars. An empty body gives 0, which HttpExchange takes as a
        // chunked body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
