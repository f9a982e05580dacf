// Stand-in for the host's (Minecraft's) LevelBasedPermissionSet.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet {
    OWNER
}
