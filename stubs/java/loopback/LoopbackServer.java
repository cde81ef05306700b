package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the internet that the app reaches: a small static HTTP server on this machine's
 * loopback address, port 18765, serving the files under stubs/files (the podcast's feed and
 * episodes, a remote audio file, a live stream and its SHOUTcast status page /7.html). The app's
 * resource arrays name these files at http://localhost:18765/. A missing file answers 404.
 */
public final class LoopbackServer {

    public static final int PORT = 18765;

    private static HttpServer server;
    /** The folder served; tests may point it at a copy they change. */
    public static volatile File root = new File("stubs/files");
    /** A pause after each 1 KiB sent, so a test can act while a transfer runs. */
    public static volatile long chunkDelayMillis;

    /** Starts the server once for this process. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", LoopbackServer::serve);
        server.start();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".html") ? "text/html" : "audio/wav");
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
                if (chunkDelayMillis > 0) {
                    Thread.sleep(chunkDelayMillis);
                }
            }
        } catch (InterruptedException | IOException e) {
            // The client went away, or the server is stopping.
        }
        exchange.close();
    }
}
