// Stand-in for the host (Minecraft), not part of the mod: a block as it stands in the world.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    /** The state of this block (stand-in only; made once per block by Block). */
    public BlockState(Block block) {
        this.block = block;
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
