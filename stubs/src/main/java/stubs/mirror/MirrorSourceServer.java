/*
 * Stand-in for the mirror sources that the mirror module syncs from and that can't be reached here:
 * GitHub's releases API and release downloads, the TUNA mirror's Adoptium directory pages and the
 * FabricMC Maven metadata. It serves the small files of a folder (default stubs/mirror-source), with
 * "{base}" in a served text replaced by this server's own address, and answers a path that ends in "/"
 * with a directory page in the mirror's layout (#list .link a).
 * Run: java -cp stubs/target/classes stubs.mirror.MirrorSourceServer [port] [folder]
 */
package stubs.mirror;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class MirrorSourceServer {

    private final HttpServer server;
    private final Path root;

    public MirrorSourceServer(int port, Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        MirrorSourceServer server = new MirrorSourceServer(args.length > 0 ? Integer.parseInt(args[0]) : 18090,
                Path.of(args.length > 1 ? args[1] : "stubs/mirror-source")).start();
        System.out.println("mirror source stand-in on " + server.base());
    }

    public MirrorSourceServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // a leading "//" would read as a host name, so slashes are folded before the path is parsed
        String path = URI.create(exchange.getRequestURI().toString().replaceAll("/{2,}", "/")).getPath();
        Path file = root.resolve(path.substring(1)).normalize();
        byte[] body;
        String type;
        if (!file.startsWith(root)) {
            body = null;
            type = null;
        } else if (path.endsWith("/")) {
            StringBuilder html = new StringBuilder("<html><body><table id=\"list\"><tbody>");
            if (Files.isDirectory(file)) {
                try (Stream<Path> list = Files.list(file)) {
                    list.map(item -> item.getFileName().toString()).sorted().forEach(name ->
                            html.append("<tr><td class=\"link\"><a href=\"").append(name).append("\">")
                                    .append(name).append("</a></td></tr>"));
                }
            }
            body = html.append("</tbody></table></body></html>").toString().getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            type = name.endsWith(".xml") ? "application/xml" : name.contains(".") ? "application/octet-stream" : "application/json";
            if (!type.equals("application/octet-stream")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{base}", base()).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            body = null;
            type = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
