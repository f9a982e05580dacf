// Stand-in for the host's (Minecraft's) ServerBossEvent: prints what its players see.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public final class ServerBossEvent extends BossEvent {
    public volatile Component name;
    private final Set<ServerPlayer> players = new HashSet<>();

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
    }

    /**
     * Progress is ignored in this stub, unlike Minecraft, which stores it and updates the bar for
     * its players.
     */
    public void setProgress(float progress) {
    }

    public void setName(Component name) {
        this.name = name;
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        player.bossBars().add(this);
        System.out.println("[boss bar] " + player.name() + " sees: " + name.text());
    }

    public void removeAllPlayers() {
        players.forEach(player -> player.bossBars().remove(this));
        players.clear();
        System.out.println("[boss bar] removed: " + name.text());
    }
}
