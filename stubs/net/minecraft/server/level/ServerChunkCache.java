// Stand-in for the host (Minecraft), not part of the mod: a server level's chunks, generated on
// request from a fixed function of their coordinates and kept once generated.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ServerChunkCache {
    /** The statuses in generation order. */
    private static final List<ChunkStatus> STATUS_ORDER = List.of(ChunkStatus.f_62315_, ChunkStatus.f_62326_);
    /** About one chunk in this many holds a treasure structure, and as many a structure without a chest. */
    private static final int STRUCTURE_ODDS = 12;

    private final ServerLevel level;
    private final Map<ChunkPos, ChunkAccess> chunks = new HashMap<>();
    private final Map<ChunkPos, ChunkStatus> reached = new HashMap<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /**
     * getChunk: the chunk at (x, z) generated to at least this status. With load false, only a
     * chunk already generated that far is returned, else null.
     */
    public synchronized ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) {
        ChunkPos pos = new ChunkPos(x, z);
        ChunkAccess chunk = chunks.get(pos);
        if (chunk != null && STATUS_ORDER.indexOf(reached.get(pos)) >= STATUS_ORDER.indexOf(status)) {
            return chunk;
        }
        if (!load) {
            return null;
        }
        if (chunk == null) {
            chunk = generate(pos);
            chunks.put(pos, chunk);
        }
        reached.put(pos, status);
        return chunk;
    }

    /** Places, from the chunk's coordinates and biome, at most one structure start in the chunk. */
    private ChunkAccess generate(ChunkPos pos) {
        SplittableRandom random = new SplittableRandom(((long) pos.f_45578_ << 32)
                ^ (pos.f_45579_ & 0xFFFFFFFFL) ^ 0x5DEECE66DL);
        int roll = random.nextInt(STRUCTURE_ODDS);
        boolean variant = random.nextBoolean();
        String biome = level.m_204166_(new BlockPos(pos.m_151390_(), level.m_5736_(), pos.m_151393_()))
                .m_203543_().map(key -> key.m_135782_().m_135815_()).orElse("plains");
        if (roll > 1) {
            return new ChunkAccess(pos, Map.of(), Set.of());
        }
        boolean treasure = roll == 0 && !biome.equals("nether_wastes");
        String structureId = treasure ? treasureStructure(biome, variant)
                : biome.equals("nether_wastes") ? "fortress" : variant && biome.equals("swamp") ? "swamp_hut" : "mineshaft";
        // Water structures lie on the sea floor, buried treasure just under the sand, the rest on
        // the surface.
        int floor = biome.equals("ocean") ? 40 : structureId.equals("buried_treasure") ? 60 : level.m_5736_() + 1;
        BoundingBox box = new BoundingBox(pos.m_45604_(), floor - 16, pos.m_45605_(), pos.m_45608_(), floor + 16, pos.m_45609_());
        Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
        Structure structure = structures.m_7745_(new ResourceLocation(structureId));
        Set<BlockPos> chests = treasure
                ? Set.of(new BlockPos(pos.m_45604_() + 2 + random.nextInt(12), floor, pos.m_45605_() + 2 + random.nextInt(12)))
                : Set.of();
        return new ChunkAccess(pos, Map.of(structure, new StructureStart(structure, box)), chests);
    }

    /** A treasure structure that fits the biome; the variant picks one of two. */
    private static String treasureStructure(String biome, boolean variant) {
        return switch (biome) {
            case "plains" -> variant ? "village_plains" : "pillager_outpost";
            case "forest" -> variant ? "ruined_portal" : "pillager_outpost";
            case "taiga" -> variant ? "village_taiga" : "ruined_portal";
            case "swamp" -> "ruined_portal_swamp";
            case "desert" -> variant ? "desert_pyramid" : "village_desert";
            case "windswept_hills" -> variant ? "ruined_portal_mountain" : "stronghold";
            case "river" -> variant ? "shipwreck_beached" : "buried_treasure";
            case "ocean" -> variant ? "shipwreck" : "ocean_ruin_cold";
            default -> "ruined_portal";
        };
    }
}
