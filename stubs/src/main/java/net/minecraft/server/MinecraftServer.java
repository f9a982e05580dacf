// Stand-in for the host's (Minecraft's) dedicated server: prints and keeps each command it is asked to run.
package net.minecraft.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;

public class MinecraftServer {
    public final List<String> ran = new CopyOnWriteArrayList<>();
    private final List<ServerPlayer> players;

    public MinecraftServer(ServerPlayer... players) {
        this.players = List.of(players);
    }

    public Commands getCommands() {
        return new Commands();
    }

    public Source createCommandSourceStack() {
        return new Source(null);
    }

    /**
     * Returns the server itself in this stub, unlike Minecraft, which returns a separate
     * PlayerList.
     */
    public MinecraftServer getPlayerList() {
        return this;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    protected void run(String command, LevelBasedPermissionSet permission) {
        String line = command + " as " + permission;
        System.out.println("[server] running: " + line);
        ran.add(line);
    }

    public record Source(LevelBasedPermissionSet permission) {
        public Source withPermission(LevelBasedPermissionSet permission) {
            return new Source(permission);
        }
    }

    public final class Commands {
        public void performPrefixedCommand(Source source, String command) {
            run(command, source.permission());
        }
    }
}
