// Stand-in for the host's (Fabric API's) ServerTickEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

public final class ServerTickEvents {
    public static final ServerEvent END_SERVER_TICK = new ServerEvent();
}
