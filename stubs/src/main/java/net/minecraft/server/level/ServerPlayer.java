// Stand-in for the host's (Minecraft's) ServerPlayer: keeps the boss bars it is shown.
package net.minecraft.server.level;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public record ServerPlayer(String name, Set<ServerBossEvent> bossBars) {
    public ServerPlayer(String name) {
        this(name, ConcurrentHashMap.newKeySet());
    }
}
