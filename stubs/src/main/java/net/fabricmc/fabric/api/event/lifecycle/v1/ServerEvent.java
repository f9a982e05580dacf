// Stand-in for the host's (Fabric API's) server events: mods register callbacks, the host fires them.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

public final class ServerEvent {
    private final List<Consumer<MinecraftServer>> callbacks = new CopyOnWriteArrayList<>();

    public void register(Consumer<MinecraftServer> callback) {
        callbacks.add(callback);
    }

    public void fire(MinecraftServer server) {
        callbacks.forEach(callback -> callback.accept(server));
    }
}
