/*
 * Connects the bridge to the Fabric mod lifecycle. It loads the config from the config directory
 * and starts the connection when the mod loads. It also keeps the running server in a shared
 * reference, which the bridge reads to report sceneReady. Server start and stop each push a fresh
 * status, and the end of every server tick lets the bridge run queued commands on the server
 * thread.
 */
package com.raltator.minecraft;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RaltaTorMinecraft implements ModInitializer {
    public static final String MOD_ID = "raltator_minecraft";
    public static final String MOD_VERSION = "0.1.1";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    private final AtomicReference<MinecraftServer> server = new AtomicReference<>();
    private MinecraftBridge bridge;

    @Override
    public void onInitialize() {
        Path configFile = FabricLoader.getInstance().getConfigDir().resolve("raltator-minecraft.properties");
        BridgeConfig config = BridgeConfig.load(configFile, LOGGER);
        bridge = new MinecraftBridge(config, MOD_VERSION, server::get, LOGGER);
        bridge.start();
        ServerLifecycleEvents.SERVER_STARTED.register(currentServer -> {
            server.set(currentServer);
            bridge.sendStatus();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(currentServer -> {
            bridge.clearBanner();
            // Cleared only if the reference still holds this server, and before the status is
            // sent, so the app sees sceneReady false.
            server.compareAndSet(currentServer, null);
            bridge.sendStatus();
        });
        ServerTickEvents.END_SERVER_TICK.register(currentServer -> bridge.flush(currentServer));
        LOGGER.info("RaltaTor Minecraft Integration {} initialized", MOD_VERSION);
    }
}
