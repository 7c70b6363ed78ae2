// Stand-in for the host (Minecraft), not part of the mod: the chat colours a Style can carry.
package net.minecraft;

public enum ChatFormatting {
    GREEN,
    RED
}
