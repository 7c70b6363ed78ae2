// Stand-in for the host (Minecraft), not part of the mod: one generated chunk column of stone, with
// the structures that start in it and the chests those hold.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ChunkAccess {
    private final ChunkPos pos;
    private final Map<Structure, StructureStart> starts;
    private final Set<BlockPos> chests;

    /** A chunk with these structure starts and chest blocks (stand-in only; made by ServerChunkCache). */
    public ChunkAccess(ChunkPos pos, Map<Structure, StructureStart> starts, Set<BlockPos> chests) {
        this.pos = pos;
        this.starts = Map.copyOf(starts);
        this.chests = Set.copyOf(chests);
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return pos;
    }

    /** getAllStarts: the structures that start in this chunk. */
    public Map<Structure, StructureStart> m_6633_() {
        return starts;
    }

    /** getBlockEntitiesPos: the positions of the chunk's block entities (its chests). */
    public Set<BlockPos> m_5928_() {
        return chests;
    }

    /** getBlockState: a chest where one stands, stone everywhere else. */
    public BlockState m_8055_(BlockPos position) {
        return chests.contains(position) ? Blocks.f_50087_.m_49966_() : Blocks.STONE.m_49966_();
    }
}
