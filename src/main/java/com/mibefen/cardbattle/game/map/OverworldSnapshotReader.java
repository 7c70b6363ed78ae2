package com.mibefen.cardbattle.game.map;

import com.mibefen.cardbattle.config.GameConfig;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Reads one Overworld chunk and converts it to an immutable {@link ChunkSnapshot}.
 * An empty result means the level is not the Overworld or the chunk could not be loaded.
 *
 * @implNote Light chunk reads run when {@code map.light_chunk_read > 0} AND
 *           {@code map.treasure_full_read <= 0}; the full chunk is then only loaded
 *           when a treasure structure starts in the chunk.
 */
public final class OverworldSnapshotReader implements TerrainSnapshotReader<ServerLevel, Optional<ChunkSnapshot>> {
    /** Structure IDs that count as treasure structures. */
    private static final Set<String> TREASURE_STRUCTURE_IDS = Set.of(
            "minecraft:shipwreck", "minecraft:shipwreck_beached", "minecraft:mansion",
            "minecraft:ancient_city", "minecraft:stronghold",
            "minecraft:ruined_portal", "minecraft:ruined_portal_desert", "minecraft:ruined_portal_jungle",
            "minecraft:ruined_portal_mountain", "minecraft:ruined_portal_ocean", "minecraft:ruined_portal_swamp",
            "minecraft:village_plains", "minecraft:village_desert", "minecraft:village_savanna",
            "minecraft:village_snowy", "minecraft:village_taiga",
            "minecraft:desert_pyramid", "minecraft:jungle_pyramid", "minecraft:igloo",
            "minecraft:pillager_outpost", "minecraft:ocean_ruin_cold", "minecraft:ocean_ruin_warm",
            "minecraft:buried_treasure");

    /** The treasure-structure ID set. */
    static Set<String> treasureStructureIds() {
        // Built with Set.of, so callers cannot modify the returned set.
        return TREASURE_STRUCTURE_IDS;
    }

    @Override
    public Optional<ChunkSnapshot> readChunk(ServerLevel level, int chunkX, int chunkZ) {
        // Null or non-matching levels give empty, as the class contract states.
        if (level == null || !level.m_46472_().equals(ServerLevel.f_46428_)) {
            return Optional.empty();
        }
        // map.treasure_full_read forces full reads even when light reads are enabled.
        boolean lightRead = GameConfig.integer("map.light_chunk_read") > 0
                && GameConfig.integer("map.treasure_full_read") <= 0;
        ChunkAccess chunk = level.m_7726_().m_7587_(chunkX, chunkZ, lightRead ? ChunkStatus.f_62315_ : ChunkStatus.f_62326_, true);
        // When the light-status request returns null, the full status is tried once before giving
        // up.
        if (chunk == null && lightRead) {
            chunk = level.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
        }
        if (chunk == null) {
            return Optional.empty();
        }
        ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
        // This reader never samples the surface, so every snapshot carries UNKNOWN.
        SurfaceSample surface = surfaceSample();
        boolean treasureWithChest = false;
        if (!lightRead) {
            BlockPos biomePosition = new BlockPos(chunkPos.m_151390_(), level.m_5736_(), chunkPos.m_151393_());
            Holder<Biome> biome = level.m_204166_(biomePosition);
            // Biome holders without a registry key fall back to minecraft:plains.
            String biomeId = biome.m_203543_().map(key -> key.m_135782_().toString()).orElse("minecraft:plains");
            treasureWithChest = containsTreasureStructureWithChest(level, chunk);
            // Every snapshot starts with gather.initial_attempts known, no walls or lava, and
            // undiscovered treasure. The ChunkSnapshot constructor throws if
            // gather.initial_attempts exceeds gather.max_attempts_per_chunk.
            return Optional.of(new ChunkSnapshot(biomeId, GameConfig.integer("gather.initial_attempts"), 0, treasureWithChest, false, true, true, true, 0, surface));
        }
        // Light path: the chest scan only runs where a treasure structure starts.
        String biomeId = level.m_204166_(new BlockPos(chunkPos.m_151390_(), level.m_5736_(), chunkPos.m_151393_()))
                .m_203543_().map(key -> key.m_135782_().toString()).orElse("minecraft:plains");
        // The second, full-status request is only made when a treasure structure starts here.
        if (startsATreasureStructure(level, chunk)) {
            // A treasure structure starts here: load the full chunk to look for its chest.
            ChunkAccess full = level.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
            // A null full chunk counts as no treasure rather than failing the whole read.
            treasureWithChest = full != null && containsTreasureStructureWithChest(level, full);
        }
        return Optional.of(new ChunkSnapshot(biomeId, GameConfig.integer("gather.initial_attempts"), 0, treasureWithChest, false, true, true, true, 0, surface));
    }

    /** The surface is not sampled here; always unknown. */
    private static SurfaceSample surfaceSample() {
        return SurfaceSample.UNKNOWN;
    }

    /** True when a treasure structure's start lies in this chunk (start info only, no block scan). */
    private static boolean startsATreasureStructure(ServerLevel level, ChunkAccess chunk) {
        if (chunk.m_6633_().isEmpty()) {
            return false;
        }
        for (Map.Entry<Structure, StructureStart> entry : chunk.m_6633_().entrySet()) {
            StructureStart start = entry.getValue();
            if (start == null || !start.m_73603_()) {
                continue;
            }
            if (isTreasureStructure(() -> registeredStructureId(level, start))) {
                return true;
            }
        }
        return false;
    }

    /** The registry ID of a structure start's structure, or {@code null} when unregistered. */
    private static String registeredStructureId(ServerLevel level, StructureStart start) {
        ResourceLocation key = level.m_9598_().m_175515_(Registries.f_256944_).m_7981_(start.m_226861_());
        // Unregistered structures yield null, which isTreasureStructure treats as not treasure.
        return key == null ? null : key.toString();
    }

    /** True when the ID supplied by {@code structureIdLookup} is a known treasure structure. */
    static boolean isTreasureStructure(Supplier<String> structureIdLookup) {
        String structureId = structureIdLookup.get();
        return structureId != null && TREASURE_STRUCTURE_IDS.contains(structureId);
    }

    private static boolean containsTreasureStructureWithChest(ServerLevel level, ChunkAccess chunk) {
        // If either the structure starts or the m_5928_ positions are empty, no scan runs.
        if (chunk.m_6633_().isEmpty() || chunk.m_5928_().isEmpty()) {
            return false;
        }
        for (Map.Entry<Structure, StructureStart> entry : chunk.m_6633_().entrySet()) {
            StructureStart start = entry.getValue();
            if (start == null || !start.m_73603_()) {
                continue;
            }
            if (!isTreasureStructure(() -> registeredStructureId(level, start))) {
                continue;
            }
            BoundingBox box = start.m_73601_();
            for (BlockPos position : chunk.m_5928_()) {
                // A position counts only when it lies inside both this chunk's m_7697_ bounds and
                // the structure's bounding box. All bounds are inclusive.
                if (position.m_123341_() >= chunk.m_7697_().m_45604_()
                        && position.m_123341_() <= chunk.m_7697_().m_45608_()
                        && position.m_123343_() >= chunk.m_7697_().m_45605_()
                        && position.m_123343_() <= chunk.m_7697_().m_45609_()
                        && box.m_71051_(position)) {
                    Block block = chunk.m_8055_(position).m_60734_();
                    // Either of the two block types inside a treasure structure's box marks the
                    // chunk. The first hit returns.
                    if (block == Blocks.f_50087_ || block == Blocks.f_50325_) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
