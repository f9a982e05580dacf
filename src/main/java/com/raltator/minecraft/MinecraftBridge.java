/*
 * Keeps a WebSocket link to a desktop app on localhost, receives command frames from it and runs
 * them on the Minecraft server with owner permission. Network callbacks parse each frame and push
 * valid commands onto a bounded queue. The server thread drains that queue in flush, runs each
 * command, acks the result and shows a boss-bar banner for a few seconds. Outgoing frames go
 * through one chain of futures, and until the app answers hello with welcome only the hello frame
 * is sent. A failed or closed connection is retried with growing delays unless the app rejected
 * the mod.
 */
package com.raltator.minecraft;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.BossEvent;

import org.slf4j.Logger;

final class MinecraftBridge implements WebSocket.Listener {
    private static final Gson GSON = new Gson();
    /**
     * Only these action ids are accepted; any other is acked as unknown_action before its command
     * is checked.
     */
    private static final Set<String> ACTION_IDS = Set.of(
            "summon_mob", "summon_boss", "summon_lightning", "kill_nearby_mobs",
            "give_item", "clear_inventory", "drop_held_item", "apply_effect", "clear_effects",
            "heal_player", "set_gamemode", "teleport_random",
            "set_weather", "set_time", "explosion", "announce");
    private static final int MAX_COMMAND_LENGTH = 512;
    private static final int MAX_QUEUE = 128;
    // Server ticks the action banner stays visible (~5 s).
    private static final int BANNER_TICKS = 100;

    private final BridgeConfig config;
    private final String modVersion;
    private final Supplier<MinecraftServer> server;
    private final Logger logger;
    private final ScheduledExecutorService executor;
    private final HttpClient client;
    /**
     * WebSocket callback threads fill this queue and the server thread drains it in flush, so
     * every access locks on the queue itself.
     */
    private final Queue<QueuedCommand> commands = new ArrayDeque<>();
    /**
     * Set while a reconnect is scheduled, so an error and a close on the same connection arm only
     * one retry.
     */
    private final AtomicBoolean reconnectPending = new AtomicBoolean();
    /**
     * Holds the pieces of a text message split across several onText calls until the last piece
     * arrives.
     */
    private final StringBuilder incoming = new StringBuilder();
    /**
     * One boss bar is reused for every banner; it is null while no banner is shown.
     */
    private ServerBossEvent actionBanner;
    private int bannerTicksRemaining;
    private volatile WebSocket socket;
    // Last pending send: the socket takes one at a time, so each waits for the one before.
    private CompletableFuture<WebSocket> sending = CompletableFuture.completedFuture(null);
    /**
     * Set once the app answers with welcome; until then send drops every frame except hello.
     */
    private volatile boolean welcomed;
    /**
     * Once a rejecting close code sets this, connect and scheduleReconnect do nothing for the rest
     * of the run.
     */
    private volatile boolean fatal;
    /**
     * Counts failed tries for the backoff in scheduleReconnect and is reset to zero on welcome.
     */
    private int attempt;

    MinecraftBridge(BridgeConfig config, String modVersion, Supplier<MinecraftServer> server, Logger logger) {
        this.config = config;
        this.modVersion = modVersion;
        this.server = server;
        this.logger = logger;
        // The threads are daemons, so this pool never keeps the JVM alive. It runs the HTTP
        // client's callbacks as well as the scheduled tasks.
        this.executor = Executors.newScheduledThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "raltator-minecraft-bridge");
            thread.setDaemon(true);
            return thread;
        });
        this.client = HttpClient.newBuilder()
                .executor(executor)
                .connectTimeout(Duration.ofSeconds(3))
                .build();
    }

    void start() {
        if (!config.provisioned()) {
            logger.warn("RaltaTor bridge is not provisioned. Install the mod from the desktop app: {}", config.configFile());
            return;
        }
        connect();
        // Status goes out every two seconds as a heartbeat; send drops it until welcome arrives.
        executor.scheduleAtFixedRate(this::sendStatus, 2, 2, TimeUnit.SECONDS);
    }

    private void connect() {
        if (fatal) {
            return;
        }
        // Cleared first so that a failure on this try can schedule the next one.
        reconnectPending.set(false);
        welcomed = false;
        var uri = URI.create("ws://127.0.0.1:" + config.port() + "/mod");
        client.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(3))
                .buildAsync(uri, this)
                .whenComplete((webSocket, error) -> {
                    if (error != null) {
                        logger.debug("RaltaTor bridge unavailable: {}", error.getMessage());
                        scheduleReconnect();
                    }
                });
    }

    private void scheduleReconnect() {
        if (fatal || !reconnectPending.compareAndSet(false, true)) {
            return;
        }
        // The delay doubles with each failed try and stops growing at 30 seconds. Tries 0 to 4
        // wait 1, 2, 4, 8 and 16 s. From try 5 on, 1<<5 = 32 is capped to 30.
        long delay = Math.min(30L, 1L << Math.min(attempt++, 5));
        executor.schedule(this::connect, delay, TimeUnit.SECONDS);
    }

    @Override
    public void onOpen(WebSocket webSocket) {
        socket = webSocket;
        // The socket delivers nothing until asked; each call requests one more message.
        webSocket.request(1);
        send(Map.of(
                "t", "hello",
                "protocol", 1,
                "token", config.token(),
                "gameId", config.gameId(),
                "modVersion", modVersion));
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        synchronized (incoming) {
            incoming.append(data);
            if (last) {
                String payload = incoming.toString();
                // Cleared before handling so the next message starts from an empty buffer.
                incoming.setLength(0);
                handle(payload);
            }
        }
        // Asks for the next fragment or message; without this call the listener receives nothing
        // further.
        webSocket.request(1);
        return null;
    }

    private void handle(String payload) {
        JsonObject frame;
        try {
            frame = JsonParser.parseString(payload).getAsJsonObject();
        } catch (RuntimeException ignored) {
            return;
        }
        if (!frame.has("t") || !frame.get("t").isJsonPrimitive()) {
            return;
        }
        switch (frame.get("t").getAsString()) {
            case "welcome" -> {
                welcomed = true;
                // Resets the backoff so that a later drop starts again at one second.
                attempt = 0;
                logger.info("Connected to the RaltaTor desktop app");
                sendStatus();
            }
            case "ping" -> send(Map.of("t", "pong"));
            case "cmd" -> queue(frame);
            default -> {
            }
        }
    }

    private void queue(JsonObject frame) {
        String cmdId = string(frame, "cmdId");
        String actionId = string(frame, "actionId");
        String command = string(frame, "command");
        // If cmdId is missing, ack returns without sending, so the frame gets no reply at all.
        if (cmdId == null || actionId == null || !ACTION_IDS.contains(actionId)) {
            ack(cmdId, false, "unknown_action");
            return;
        }
        // Rejects commands that are blank, longer than 512 chars, or contain CR, LF or NUL, so
        // each frame carries exactly one single-line command.
        if (command == null || command.isBlank() || command.length() > MAX_COMMAND_LENGTH
                || command.indexOf('\n') >= 0 || command.indexOf('\r') >= 0 || command.indexOf('\0') >= 0) {
            ack(cmdId, false, "invalid_params");
            return;
        }
        synchronized (commands) {
            // A full queue of 128 refuses new commands with game_state instead of growing.
            if (commands.size() >= MAX_QUEUE) {
                ack(cmdId, false, "game_state");
                return;
            }
            JsonObject meta = frame.has("meta") && frame.get("meta").isJsonObject()
                    ? frame.getAsJsonObject("meta") : null;
            String viewer = meta == null ? null : string(meta, "nickname");
            // Falls back to username when nickname is missing or blank. If both are absent, the
            // viewer is empty after sanitizing.
            if (viewer == null || viewer.isBlank()) {
                viewer = meta == null ? null : string(meta, "username");
            }
            commands.add(new QueuedCommand(cmdId, command, actionId,
                    sanitizeLabel(string(frame, "actionLabel"), 64), sanitizeLabel(viewer, 32)));
        }
    }

    void flush(MinecraftServer currentServer) {
        // Counts the banner down once per call. The call that takes the count from 1 to 0 removes
        // the banner, and 0 means no banner is shown.
        if (bannerTicksRemaining > 0 && --bannerTicksRemaining == 0) {
            clearBanner();
        }
        QueuedCommand queued;
        while (true) {
            // Only the poll holds the lock, so command threads can keep queueing while a command
            // runs.
            synchronized (commands) {
                queued = commands.poll();
            }
            if (queued == null) {
                return;
            }
            try {
                currentServer.getCommands().performPrefixedCommand(
                        currentServer.createCommandSourceStack().withPermission(LevelBasedPermissionSet.OWNER),
                        queued.command());
                // A command is acked as dispatched once the call returns without throwing, and
                // only these commands get a banner.
                ack(queued.cmdId(), true, null);
                showBanner(currentServer, queued);
            } catch (RuntimeException error) {
                logger.warn("Minecraft action failed: {}", error.getMessage());
                // Any runtime failure is reported as game_state, and the loop goes on to the next
                // command.
                ack(queued.cmdId(), false, "game_state");
            }
        }
    }

    void clearBanner() {
        bannerTicksRemaining = 0;
        if (actionBanner != null) {
            actionBanner.removeAllPlayers();
            actionBanner = null;
        }
    }

    private void showBanner(MinecraftServer currentServer, QueuedCommand command) {
        // An empty viewer or label falls back to fixed text or to the raw action id.
        String viewer = command.viewer().isEmpty() ? "TikTok" : command.viewer();
        String action = command.actionLabel().isEmpty() ? command.actionId() : command.actionLabel();
        Component text = Component.literal("KINGSTREAM  |  " + viewer + "  \u00b7  " + action);
        if (actionBanner == null) {
            actionBanner = new ServerBossEvent(UUID.randomUUID(), text,
                    BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
            actionBanner.setProgress(1F);
        } else {
            actionBanner.setName(text);
        }
        // Adds every current player each time, so players who joined since the last banner see it
        // too.
        for (ServerPlayer player : currentServer.getPlayerList().getPlayers()) {
            actionBanner.addPlayer(player);
        }
        // Each new action restarts the full countdown; banners are not queued.
        bannerTicksRemaining = BANNER_TICKS;
    }

    private static String sanitizeLabel(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        // Control and format characters become spaces, runs of whitespace collapse to one space,
        // and the ends are trimmed. For example, a tab and two spaces between two words end up as
        // a single space.
        String clean = value.replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").replaceAll("\\s+", " ").trim();
        // Cuts by code points rather than chars, so a surrogate pair is never split. With a limit
        // of 32, the cut falls after the 32nd code point.
        return clean.codePointCount(0, clean.length()) <= maxLength
                ? clean : clean.substring(0, clean.offsetByCodePoints(0, maxLength));
    }

    void sendStatus() {
        send(Map.of(
                "t", "status",
                "isHost", true,
                "sceneReady", server.get() != null,
                "gamePath", FabricLoader.getInstance().getGameDir().toAbsolutePath().toString()));
    }

    private void ack(String cmdId, boolean ok, String error) {
        if (cmdId == null) {
            return;
        }
        if (ok) {
            send(Map.of("t", "ack", "cmdId", cmdId, "ok", true, "outcome", "dispatched"));
        } else {
            send(Map.of("t", "ack", "cmdId", cmdId, "ok", false, "error", error));
        }
    }

    /**
     * Synchronized so two threads cannot both read and replace the sending chain, which would let
     * two sends overlap.
     */
    private synchronized void send(Object frame) {
        WebSocket current = socket;
        if (current == null || (!welcomed && !isHello(frame))) {
            return;
        }
        String text = GSON.toJson(frame);
        // exceptionally turns a failed earlier send into success, so one error does not block
        // every later frame; each send still waits for the one before.
        sending = sending.exceptionally(error -> null).thenCompose(value -> current.sendText(text, true));
    }

    private static boolean isHello(Object frame) {
        return frame instanceof Map<?, ?> map && "hello".equals(map.get("t"));
    }

    private static String string(JsonObject frame, String name) {
        return frame.has(name) && frame.get(name).isJsonPrimitive()
                ? frame.get(name).getAsString() : null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        socket = null;
        welcomed = false;
        // These three close codes count as a rejection, and the bridge stops retrying for the rest
        // of this run.
        if (statusCode == 4401 || statusCode == 4409 || statusCode == 4410) {
            fatal = true;
            logger.error("RaltaTor bridge rejected the mod ({}: {}). Reinstall it from the desktop app.", statusCode, reason);
        } else {
            scheduleReconnect();
        }
        return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        // Clearing the socket makes send drop frames until the next onOpen.
        socket = null;
        welcomed = false;
        logger.debug("RaltaTor bridge socket error: {}", error.getMessage());
        scheduleReconnect();
    }

    private record QueuedCommand(String cmdId, String command, String actionId,
                                 String actionLabel, String viewer) {}
}
