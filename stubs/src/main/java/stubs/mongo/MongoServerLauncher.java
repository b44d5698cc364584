// Stands in for a MongoDB server (GridFS attachments): the served in-memory mongo-java-server, listening on
// 127.0.0.1:27017 (or host/port from the arguments). Data lives only as long as the process.
package stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;

public final class MongoServerLauncher {

    private MongoServerLauncher() {
    }

    /** starts a server on host:port; close it with {@link MongoServer#shutdownNow()} */
    public static MongoServer start(String host, int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(host, port);
        return server;
    }

    /** java stubs.mongo.MongoServerLauncher [host] [port]; runs until killed */
    public static void main(String[] args) {
        String host = 0 < args.length ? args[0] : "127.0.0.1";
        int port = 1 < args.length ? Integer.parseInt(args[1]) : 27017;
        MongoServer server = start(host, port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        InetSocketAddress address = server.getLocalAddress();
        System.out.println("MongoDB stand-in listening on " + address.getHostString() + ":" + address.getPort());
    }
}
