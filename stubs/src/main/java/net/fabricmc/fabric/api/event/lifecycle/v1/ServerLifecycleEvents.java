// Stand-in for the host's (Fabric API's) ServerLifecycleEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

public final class ServerLifecycleEvents {
    public static final ServerEvent SERVER_STARTED = new ServerEvent(), SERVER_STOPPING = new ServerEvent();
}
