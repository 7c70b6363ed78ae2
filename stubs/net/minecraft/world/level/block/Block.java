// Stand-in for the host (Minecraft), not part of the mod: a block type with its one default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String id;
    private final BlockState defaultState;

    /** A block named by its id (stand-in only; Blocks makes the few the world needs). */
    Block(String id) {
        this.id = id;
        this.defaultState = new BlockState(this);
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
