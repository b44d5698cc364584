// Stands in for the ViewPower UPS monitoring web app that 001_api's UpsStatusClient posts to (ups.status-url =
// http://127.0.0.1:PORT/ViewPower/workstatus/reqMonitorData, form field portName). It answers the page's JSON: hostName,
// customer, version and the workInfo of the UPS on the posted port, with currentTime.time from this machine's clock.
// The UPS readings per port come from a JSON file (default: the bundled stubs/ups/ups-monitor.json); a port that is not
// in the file gets workInfo null.
// Run: java -cp <classpath of stubs> stubs.ups.UpsMonitorServer [port=15178] [ups-monitor.json]
package stubs.ups;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpsMonitorServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final JsonNode monitor;

    private UpsMonitorServer(JsonNode monitor) {
        this.monitor = monitor;
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     *
     * @param port 0 picks a free port
     * @param file UPS description file, null for the bundled one
     */
    public static HttpServer start(int port, Path file) throws IOException {
        try (InputStream is = file == null ? UpsMonitorServer.class.getResourceAsStream("ups-monitor.json") : Files.newInputStream(file)) {
            UpsMonitorServer app = new UpsMonitorServer(JSON.readTree(is));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/ViewPower/workstatus/reqMonitorData", app::handle);
            server.start();
            return server;
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 15178, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("UPS monitor stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ViewPower/workstatus/reqMonitorData");
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String portName = null;
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && "portName".equals(URLDecoder.decode(kv[0], StandardCharsets.UTF_8))) {
                portName = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        ObjectNode body = JSON.createObjectNode();
        body.put("hostName", monitor.path("hostName").asText());
        body.put("customer", monitor.path("customer").asText());
        body.put("version", monitor.path("version").asText());
        JsonNode ups = portName == null ? null : monitor.path("ports").get(portName);
        if (ups == null) {
            body.putNull("workInfo");
        } else {
            ObjectNode workInfo = ups.deepCopy();
            workInfo.putObject("currentTime").put("time", System.currentTimeMillis());
            body.set("workInfo", workInfo);
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
