package com.quameria.api.modules.music;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.ApiTestBase;
import com.quameria.api.modules.music.runner.ControllerBootstrapRunner;
import com.quameria.api.modules.music.runner.PlayerBootstrapRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A player (TCP, length-prefixed JSON) and a controller (WebSocket) on one channel exchange a command
 * and a status through the Middleware. The servers are restarted on free ports set in the MUSIC settings.
 */
class MusicMiddlewareTest extends ApiTestBase {

    @Autowired
    private PlayerBootstrapRunner playerRunner;

    @Autowired
    private ControllerBootstrapRunner controllerRunner;

    @Autowired
    private ConfigurableApplicationContext context;

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void send(DataOutputStream out, Object pkg) throws Exception {
        byte[] bytes = JSON.writeValueAsBytes(pkg);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    @Test
    void controllerCommandReachesPlayerAndPlayerStatusReachesController() throws Exception {
        int playerPort = freePort();
        int controllerPort = freePort();
        String setting = "UPDATE `setting` SET `value` = ? WHERE `biz_type` = 'MUSIC' AND `code` = ?";
        jdbc.update(setting, String.valueOf(playerPort), "PLAYER_PORT");
        jdbc.update(setting, String.valueOf(controllerPort), "CONTROLLER_PORT");
        playerRunner.onApplicationEvent(new ContextClosedEvent(context));
        controllerRunner.onApplicationEvent(new ContextClosedEvent(context));
        playerRunner.run(null);
        controllerRunner.run(null);

        try (Socket player = new Socket("127.0.0.1", playerPort)) {
            player.setSoTimeout(10000);
            DataOutputStream playerOut = new DataOutputStream(player.getOutputStream());
            DataInputStream playerIn = new DataInputStream(player.getInputStream());
            send(playerOut, Map.of("channelID", "room-1", "nowPlaying", "song-a"));

            CompletableFuture<String> status = new CompletableFuture<>();
            WebSocket controller = HttpClient.newHttpClient().newWebSocketBuilder()
                    .header("Origin", "http://127.0.0.1")
                    .buildAsync(URI.create("ws://127.0.0.1:" + controllerPort + "/music/controller"), new WebSocket.Listener() {
                        @Override
                        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                            status.complete(data.toString());
                            return null;
                        }
                    }).get(10, TimeUnit.SECONDS);
            controller.sendText(JSON.writeValueAsString(Map.of("channelID", "room-1", "action", "NEXT")), true).get(10, TimeUnit.SECONDS);

            byte[] command = new byte[playerIn.readInt()];
            playerIn.readFully(command);
            JsonNode commandPkg = JSON.readTree(new String(command, StandardCharsets.UTF_8));
            assertEquals("NEXT", commandPkg.get("action").asText());
            assertEquals("room-1", commandPkg.get("channelID").asText());

            send(playerOut, Map.of("channelID", "room-1", "nowPlaying", "song-b"));
            assertEquals("song-b", JSON.readTree(status.get(10, TimeUnit.SECONDS)).get("nowPlaying").asText());
            controller.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
        }
    }
}
