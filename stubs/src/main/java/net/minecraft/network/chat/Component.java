// Stand-in for the host's (Minecraft's) chat Component.
package net.minecraft.network.chat;

public record Component(String text) {
    public static Component literal(String text) {
        return new Component(text);
    }
}
