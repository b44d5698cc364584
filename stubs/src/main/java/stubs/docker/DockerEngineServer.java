// Stands in for the Docker Engine API (dockerd over TCP) that 001_api's DockerEngineClient reads, on a local port that
// docker.engine.host points at (http://127.0.0.1:PORT). It answers the three calls the client makes:
// GET /{version}/containers/json?all=, /{version}/containers/{id}/json (inspect), /{version}/containers/{id}/stats?stream=false.
// The containers are those described in a JSON file (default: the bundled stubs/docker/containers.json). Their CPU,
// network and uptime counters run on this stand-in's clock: a running container uses the "cpus" the file gives it, so
// the Engine's CPU formula (cpu_delta / system_delta x online_cpus x 100) gives cpus x 100 %.
// Run: java -cp <classpath of stubs> stubs.docker.DockerEngineServer [port=2375] [containers.json]
package stubs.docker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DockerEngineServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern CONTAINER = Pattern.compile("^(?:/v[0-9.]+)?/containers/([^/]+)/(json|stats)$");
    private static final String NO_TIME = "0001-01-01T00:00:00Z";

    private final ArrayNode containers;
    private final long startNanos = System.nanoTime();
    private final int onlineCpus = Runtime.getRuntime().availableProcessors();

    private DockerEngineServer(ArrayNode containers) {
        this.containers = containers;
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     *
     * @param port 0 picks a free port
     * @param file container description file, null for the bundled one
     */
    public static HttpServer start(int port, Path file) throws IOException {
        try (InputStream is = file == null ? DockerEngineServer.class.getResourceAsStream("containers.json") : Files.newInputStream(file)) {
            DockerEngineServer engine = new DockerEngineServer((ArrayNode) JSON.readTree(is));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", engine::handle);
            server.start();
            return server;
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 2375, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("Docker Engine stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        JsonNode body;
        int code = 200;
        Matcher matcher = CONTAINER.matcher(path);
        // Any method other than GET gets 405 here, so Docker's POST and DELETE routes, such as
        // starting or removing a container, are not served.
        if (!"GET".equals(exchange.getRequestMethod())) {
            code = 405;
            body = message("method not allowed");
        } else if (path.matches("^(?:/v[0-9.]+)?/containers/json$")) {
            // Only the all flag is read here. Docker's filters, limit and size parameters are
            // ignored, so the list is never filtered.
            boolean all = query.matches("(.*&)?all=(1|true)(&.*)?");
            ArrayNode list = JSON.createArrayNode();
            for (JsonNode c : containers) {
                if (all || isRunning(c)) {
                    list.add(summary(c));
                }
            }
            body = list;
        } else if (matcher.matches()) {
            JsonNode c = find(matcher.group(1));
            if (c == null) {
                code = 404;
                body = message("No such container: " + matcher.group(1));
            } else {
                body = "json".equals(matcher.group(2)) ? inspect(c) : stats(c);
            }
        } else {
            code = 404;
            body = message("page not found");
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The header is fixed at 1.41 whatever version prefix the path carries, while Docker sends
        // its own API version.
        exchange.getResponseHeaders().set("Api-Version", "1.41");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Docker accepts a full id, an id prefix or a name. */
    private JsonNode find(String idOrName) {
        for (JsonNode c : containers) {
            // The first container whose id starts with the text is returned, whereas Docker
            // refuses a prefix that matches several containers.
            if (c.path("id").asText().startsWith(idOrName) || c.path("name").asText().equals(idOrName)) {
                return c;
            }
        }
        return null;
    }

    private ObjectNode summary(JsonNode c) {
        // Only these fields are filled in, while Docker's list entries also carry Command, Ports,
        // Labels, Mounts and more.
        ObjectNode node = JSON.createObjectNode();
        node.put("Id", c.path("id").asText());
        node.putArray("Names").add("/" + c.path("name").asText());
        node.put("Image", c.path("image").asText());
        node.put("ImageID", c.path("imageId").asText());
        node.put("Created", Instant.parse(c.path("createdAt").asText()).getEpochSecond());
        node.put("State", c.path("state").asText());
        node.put("Status", statusText(c));
        return node;
    }

    private ObjectNode inspect(JsonNode c) {
        ObjectNode node = JSON.createObjectNode();
        node.put("Id", c.path("id").asText());
        node.put("Name", "/" + c.path("name").asText());
        node.put("Created", c.path("createdAt").asText());
        node.put("Image", c.path("imageId").asText());
        node.put("RestartCount", c.path("restartCount").asInt(0));
        ObjectNode state = node.putObject("State");
        state.put("Status", c.path("state").asText());
        state.put("Running", isRunning(c));
        state.put("Paused", "paused".equals(c.path("state").asText()));
        state.put("OOMKilled", c.path("oomKilled").asBoolean(false));
        state.put("ExitCode", c.path("exitCode").asInt(0));
        state.put("StartedAt", c.path("startedAt").asText(NO_TIME));
        state.put("FinishedAt", c.path("finishedAt").asText(NO_TIME));
        if (c.hasNonNull("health")) {
            state.putObject("Health").put("Status", c.path("health").asText());
        }
        node.putObject("Config").put("Image", c.path("image").asText());
        return node;
    }

    /** One sample now and the one-second-earlier sample as precpu, as dockerd gives with stream=false. */
    private ObjectNode stats(JsonNode c) {
        // The stream parameter is ignored and one object is always returned, while Docker keeps
        // streaming samples unless stream=false is given.
        long now = System.nanoTime() - startNanos;
        long before = Math.max(0, now - 1_000_000_000L);
        boolean running = isRunning(c);
        double cpus = running ? c.path("cpus").asDouble(0) : 0;
        ObjectNode node = JSON.createObjectNode();
        node.put("id", c.path("id").asText());
        node.put("name", "/" + c.path("name").asText());
        node.put("read", Instant.now().toString());
        node.put("preread", Instant.now().minusNanos(now - before).toString());
        cpuStats(node.putObject("cpu_stats"), cpus, now);
        cpuStats(node.putObject("precpu_stats"), cpus, before);
        ObjectNode memory = node.putObject("memory_stats");
        ObjectNode pids = node.putObject("pids_stats");
        if (running) {
            memory.put("usage", c.path("memoryUsage").asLong());
            memory.put("limit", c.path("memoryLimit").asLong());
            pids.put("current", c.path("pids").asInt());
            ObjectNode eth0 = node.putObject("networks").putObject("eth0");
            eth0.put("rx_bytes", (long) (c.path("rxBytesPerSecond").asDouble() * now / 1e9));
            eth0.put("tx_bytes", (long) (c.path("txBytesPerSecond").asDouble() * now / 1e9));
        }
        ArrayNode io = node.putObject("blkio_stats").putArray("io_service_bytes_recursive");
        io.addObject().put("major", 8).put("minor", 0).put("op", "read").put("value", c.path("blockReadBytes").asLong());
        io.addObject().put("major", 8).put("minor", 0).put("op", "write").put("value", c.path("blockWriteBytes").asLong());
        return node;
    }

    /** Counters in nanoseconds since this stand-in started: the host's over all its CPUs, the container's over its share. */
    private void cpuStats(ObjectNode node, double cpus, long nanos) {
        node.putObject("cpu_usage").put("total_usage", (long) (cpus * nanos));
        node.put("system_cpu_usage", onlineCpus * nanos);
        node.put("online_cpus", onlineCpus);
    }

    private String statusText(JsonNode c) {
        if (isRunning(c)) {
            String health = c.hasNonNull("health") ? " (" + c.path("health").asText() + ")" : "";
            return "Up " + ago(c.path("startedAt").asText()) + health;
        }
        if ("exited".equals(c.path("state").asText())) {
            return "Exited (" + c.path("exitCode").asInt(0) + ") " + ago(c.path("finishedAt").asText()) + " ago";
        }
        return c.path("state").asText();
    }

    private static String ago(String at) {
        long s = Duration.between(Instant.parse(at), Instant.now()).toSeconds();
        // Counts read as plain plurals, e.g. "1 seconds", where Docker words them as "Less than a
        // second", "About a minute" and the like.
        if (s < 60) return s + " seconds";
        if (s < 3600) return s / 60 + " minutes";
        if (s < 86400) return s / 3600 + " hours";
        return s / 86400 + " days";
    }

    private static boolean isRunning(JsonNode c) {
        return "running".equals(c.path("state").asText());
    }

    private static ObjectNode message(String message) {
        return JSON.createObjectNode().put("message", message);
    }
}
