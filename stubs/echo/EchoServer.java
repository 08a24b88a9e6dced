/*
 * Stand-in for the remote server that the network.api services talk to: it answers every request
 * with what it received, so a caller can see what was sent (see README).
 */
package echo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP server on the loopback address at a free port. Its answer is text/plain: the request
 * method, a line "Name: value" per request header, an empty line, then the request body.
 */
public final class EchoServer implements AutoCloseable {

    private final HttpServer server;

    public EchoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", EchoServer::echo);
        server.start();
    }

    /**
     * @return the address of the given path on this server
     */
    public String url(String path) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
    }

    private static void echo(HttpExchange exchange) throws IOException {
        StringBuilder head = new StringBuilder(exchange.getRequestMethod()).append('\n');
        for (Map.Entry<String, List<String>> header : new TreeMap<>(exchange.getRequestHeaders()).entrySet()) {
            head.append(header.getKey()).append(": ").append(String.join(", ", header.getValue())).append('\n');
        }
        head.append('\n');
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] body = exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, headBytes.length + body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(headBytes);
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
