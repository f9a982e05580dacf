/*
 * Runs the mod end to end against stubbed hosts. Each test writes a properties file into a fresh
 * game folder, starts a DesktopApp WebSocket server on a free port and runs the mod's initializer.
 * It then drives the mod by firing server lifecycle and tick events and broadcasting JSON frames.
 * Results are read from the frames the mod sends, queued in DesktopApp.frames, and from the stub
 * server's ran list and the players' boss bars. Waiting for a frame takes every earlier frame off
 * the queue, so each test waits in the order the mod sends.
 */
package com.raltator.minecraft;

import static net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.*;
import static net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import org.java_websocket.WebSocket;
import org.junit.jupiter.api.Test;
import stub.DesktopApp;

final class RaltaTorMinecraftTest {
    /**
     * Game folder of the latest start, which status compares with the gamePath the mod reports.
     */
    private Path game;

    // Starts a desktop stand-in on a free port with its own token, and a mod as the host does.
    private DesktopApp start(String properties) throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port, which is closed again before
        // DesktopApp binds it.
        try (var socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The token is t plus the port, for example t50123, so each start has its own.
        var app = new DesktopApp(port, "t" + port);
        app.start();
        game = Files.createTempDirectory("game");
        Files.createDirectory(game.resolve("config"));
        // Extra properties come after the Port and Token lines, so rejection's Token=wrong depends
        // on a later line of the same key winning.
        Files.writeString(game.resolve("config/raltator-minecraft.properties"),
                "Port=" + port + "\nToken=t" + port + "\n" + properties);
        // Set before onInitialize so the mod finds this config folder.
        FabricLoader.getInstance().gameDir = game;
        new RaltaTorMinecraft().onInitialize();
        return app;
    }

    // The first frame holding part within the given seconds, or null.
    private static JsonObject await(DesktopApp app, String part, int seconds) throws Exception {
        // Polls in 100 ms steps until the nanoTime deadline; a frame without part is removed and
        // lost, so later waits see only what comes after the match.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds); System.nanoTime() < end; ) {
            String text = app.frames.poll(100, TimeUnit.MILLISECONDS);
            if (text != null && text.contains(part)) {
                return JsonParser.parseString(text).getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject await(DesktopApp app, String part) throws Exception {
        // Waits 15 seconds and fails the test, with part as the message, when nothing matches.
        JsonObject frame = await(app, part, 15);
        assertNotNull(frame, part);
        return frame;
    }

    // Sends the cmds, then waits until the mod has read them all, dropping the frames before.
    private static void send(DesktopApp app, String... cmds) throws Exception {
        for (String cmd : cmds) {
            app.broadcast(cmd);
        }
        // The mod reads frames in order, so its pong proves every cmd before it was read; frames
        // sent before the pong, acks included, are dropped.
        app.broadcast("{\"t\":\"ping\"}");
        await(app, "\"pong\"");
    }

    /**
     * Plain concatenation without escaping, so values must already be valid inside JSON strings
     * and a non-empty rest must start with a comma; cmd("3", "announce", "say hi", "") gives
     * {"t":"cmd","cmdId":"3","actionId":"announce","command":"say hi"}.
     */
    private static String cmd(String id, String actionId, String command, String rest) {
        return "{\"t\":\"cmd\",\"cmdId\":\"" + id + "\",\"actionId\":\"" + actionId
                + "\",\"command\":\"" + command + "\"" + rest + "}";
    }

    private static String error(DesktopApp app, String id) throws Exception {
        // The closing quote in the pattern keeps id 1 from matching cmdId 12 or 129.
        JsonObject ack = await(app, "\"cmdId\":\"" + id + "\"");
        assertFalse(ack.get("ok").getAsBoolean());
        return ack.get("error").getAsString();
    }

    private static String banner(ServerPlayer player) {
        // Gives the name of whichever bar the set yields first, which is definite only while the
        // player has one bar.
        return player.bossBars().isEmpty() ? null : player.bossBars().iterator().next().name.text();
    }

    private static void tick(MinecraftServer server, int times) {
        for (int i = 0; i < times; i++) {
            END_SERVER_TICK.fire(server);
        }
    }

    @Test
    void configRules() throws Exception {
        Path file = Files.createTempDirectory("config").resolve("p");
        // Each case is file content, a bar, then the expected port and provisioned flag; empty
        // content writes nothing, so the first case reads a missing file and gets 21377, as do
        // Port=x, 0 and 65536, while a blank token or another GameId leaves it unprovisioned.
        for (String c : List.of("|21377 false", "Port=x\nToken=a|21377 true", "Port=0\nToken=a|21377 true",
                "Port=65536\nToken=a|21377 true", "Port= 80 \nToken=a|80 true", "Port=80\nToken= |80 false",
                "Port=80\nToken=a\nGameId=other|80 false")) {
            String[] parts = c.split("\\|");
            if (!parts[0].isEmpty()) {
                Files.writeString(file, parts[0]);
            }
            BridgeConfig config = BridgeConfig.load(file, RaltaTorMinecraft.LOGGER);
            assertEquals(parts[1], config.port() + " " + config.provisioned(), c);
        }
        assertNull(await(start("GameId=other"), "hello", 3));
    }

    @Test
    void handshake() throws Exception {
        var app = start("");
        JsonObject hello = await(app, "\"hello\"");
        assertEquals(1, hello.get("protocol").getAsInt());
        assertEquals("t" + app.getPort(), hello.get("token").getAsString());
        assertEquals("minecraft", hello.get("gameId").getAsString());
        assertEquals("0.1.1", hello.get("modVersion").getAsString());
        await(app, "\"status\"");
        // An empty send still makes a ping round trip, showing the mod answers after the welcome.
        send(app);
    }

    @Test
    void status() throws Exception {
        var app = start("");
        assertFalse(await(app, "\"status\"").get("sceneReady").getAsBoolean());
        var server = new MinecraftServer();
        // Starting the server makes the mod send a new status with sceneReady true and the
        // absolute game folder.
        SERVER_STARTED.fire(server);
        JsonObject status = await(app, "\"sceneReady\":true");
        assertEquals(game.toAbsolutePath().toString(), status.get("gamePath").getAsString());
        SERVER_STOPPING.fire(server);
        await(app, "\"sceneReady\":false");
    }

    @Test
    void commandAndBanner() throws Exception {
        var app = start("");
        await(app, "\"status\"");
        var steve = new ServerPlayer("Steve");
        var alex = new ServerPlayer("Alex");
        var server = new MinecraftServer(steve, alex);
        SERVER_STARTED.fire(server);
        send(app, cmd("1", "summon_mob", "summon zombie ~ ~ ~", ",\"actionLabel\":\"Zombie\",\"meta\":{\"nickname\":\"alice\",\"username\":\"al\"}"));
        // One tick dispatches the queued command through the server's command dispatcher at OWNER
        // permission.
        tick(server, 1);
        assertEquals(List.of("summon zombie ~ ~ ~ as " + LevelBasedPermissionSet.OWNER), server.ran);
        JsonObject ack = await(app, "\"cmdId\":\"1\"");
        assertTrue(ack.get("ok").getAsBoolean());
        assertEquals("dispatched", ack.get("outcome").getAsString());
        // The nickname wins over the username, actionLabel wins over actionId, and every player
        // gets the same bar.
        assertEquals("KINGSTREAM  |  alice  \u00b7  Zombie", banner(steve));
        assertEquals(banner(steve), banner(alex));
        // A new command replaces the banner text: only username gives bob, and with no actionLabel
        // the actionId is shown.
        send(app, cmd("2", "set_time", "time set day", ",\"meta\":{\"username\":\"bob\"}"));
        tick(server, 1);
        assertEquals("KINGSTREAM  |  bob  \u00b7  set_time", banner(steve));
        send(app, cmd("3", "announce", "say hi", ""));
        // Without meta the name falls back to TikTok; the banner is still up 100 ticks after the
        // send and gone on the 101st.
        tick(server, 100);
        assertEquals("KINGSTREAM  |  TikTok  \u00b7  announce", banner(steve));
        tick(server, 1);
        assertNull(banner(steve));
        send(app, cmd("4", "announce", "say hi", ""));
        tick(server, 2);
        assertNotNull(banner(alex));
        // Stopping the server removes a banner that has not yet expired.
        SERVER_STOPPING.fire(server);
        assertNull(banner(alex));
    }

    @Test
    void refusedCommands() throws Exception {
        var app = start("");
        await(app, "\"status\"");
        // These are refused on receipt, with no tick: an unknown action, a blank command, 513
        // characters and a newline given by the JSON escape.
        for (String cmd : List.of(cmd("a", "op_me", "op x", ""), cmd("b", "announce", " ", ""),
                cmd("c", "announce", "x".repeat(513), ""), cmd("d", "announce", "say a\\nop x", ""))) {
            app.broadcast(cmd);
        }
        assertEquals("unknown_action", error(app, "a"));
        assertEquals("invalid_params", error(app, "b"));
        assertEquals("invalid_params", error(app, "c"));
        assertEquals("invalid_params", error(app, "d"));
        for (int i = 1; i <= 129; i++) {
            app.broadcast(cmd("" + i, "announce", "say " + i, ""));
        }
        // The 129th command is refused at once with game_state, so the queue holds 128.
        assertEquals("game_state", error(app, "129"));
        for (int i = 0; i < 100; i++) {
            app.broadcast("{\"t\":\"ping\"}");
        }
        // This server's run always throws; one tick drains all 128 queued commands and acks each
        // with game_state.
        tick(new MinecraftServer() {
            @Override
            protected void run(String command, LevelBasedPermissionSet permission) {
                throw new IllegalStateException("unknown command");
            }
        }, 1);
        // Acks must arrive in cmdId order, because each wait drops the frames before its match.
        for (int i = 1; i <= 128; i++) {
            assertEquals("game_state", error(app, "" + i));
        }
    }

    @Test
    void rejection() throws Exception {
        var app = start("Token=wrong");
        await(app, "\"hello\"");
        // The wrong token gets the hello closed with 4401, and no second hello comes within 4
        // seconds.
        assertNull(await(app, "\"hello\"", 4));
        app = start("");
        await(app, "\"status\"");
        // An ordinary close from the app side makes the mod connect and say hello again.
        app.getConnections().forEach(WebSocket::close);
        await(app, "\"hello\"");
    }
}
