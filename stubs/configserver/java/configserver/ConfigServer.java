// Stand-in for the game's config server and web site, which can't be had here: a loopback HTTP
// server that serves the files of a folder (stubs/configserver/site for the start, or a test's own).
package configserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ConfigServer {
    /** The port that the files in stubs/configserver/site name. */
    public static final int PORT = 8642;

    private ConfigServer() {
    }

    /** Serves the files under root on 127.0.0.1 at the port (0: any free one); anything else is 404. */
    public static HttpServer start(final Path root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
