// Stand-in for the host's (Minecraft's) BossEvent.
package net.minecraft.world;

public class BossEvent {
    public enum BossBarColor { YELLOW }

    public enum BossBarOverlay { PROGRESS }
}
