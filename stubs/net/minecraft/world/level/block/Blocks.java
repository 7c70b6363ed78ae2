// Stand-in for the host (Minecraft), not part of the mod: the vanilla blocks the world is built from.
package net.minecraft.world.level.block;

public final class Blocks {
    /** Stand-in only: empty space. */
    public static final Block AIR = new Block("minecraft:air");
    /** Stand-in only: solid ground. */
    public static final Block STONE = new Block("minecraft:stone");
    /** CHEST */
    public static final Block f_50087_ = new Block("minecraft:chest");
    /** TRAPPED_CHEST */
    public static final Block f_50325_ = new Block("minecraft:trapped_chest");

    private Blocks() {
    }
}
