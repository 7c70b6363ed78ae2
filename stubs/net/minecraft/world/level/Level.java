// Stand-in for the host (Minecraft), not part of the mod: a dimension of the world, with its
// recipes, its registries and the biome of every block column.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

public abstract class Level {
    private static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(new ResourceLocation("dimension"));
    private static final ResourceKey<Registry<Biome>> BIOME =
            ResourceKey.createRegistryKey(new ResourceLocation("worldgen/biome"));

    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.create(DIMENSION, new ResourceLocation("overworld"));
    /** Stand-in only: the nether's key (vanilla's Level.NETHER). */
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, new ResourceLocation("the_nether"));

    /** The structure types every level knows: the treasure ones and a few without chests. */
    private static final MappedRegistry<Structure> STRUCTURES = new MappedRegistry<>();

    static {
        for (String id : List.of("shipwreck", "shipwreck_beached", "mansion", "ancient_city", "stronghold",
                "ruined_portal", "ruined_portal_desert", "ruined_portal_jungle", "ruined_portal_mountain",
                "ruined_portal_ocean", "ruined_portal_swamp", "village_plains", "village_desert",
                "village_savanna", "village_snowy", "village_taiga", "desert_pyramid", "jungle_pyramid",
                "igloo", "pillager_outpost", "ocean_ruin_cold", "ocean_ruin_warm", "buried_treasure",
                "mineshaft", "swamp_hut", "trail_ruins", "fortress")) {
            STRUCTURES.register(new ResourceLocation(id), new Structure());
        }
    }

    /** Land biomes, one per patch of 4x4 chunks. */
    private static final List<String> LAND_BIOMES =
            List.of("plains", "forest", "taiga", "swamp", "desert", "windswept_hills");
    /** One Biome per id, so every holder of an id carries the same value. */
    private static final Map<ResourceLocation, Biome> BIOMES = new HashMap<>();

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RecipeManager recipeManager = new RecipeManager();
    private final RegistryAccess registryAccess = new RegistryAccess().put(Registries.f_256944_, STRUCTURES);

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** isClientSide */
    public boolean m_5776_() {
        return clientSide;
    }

    /** getRecipeManager */
    public RecipeManager m_7465_() {
        return recipeManager;
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    /** getSeaLevel */
    public int m_5736_() {
        return 63;
    }

    /** getBiome: the biome of the chunk that holds this block. */
    public Holder<Biome> m_204166_(BlockPos pos) {
        ResourceLocation id = new ResourceLocation(biomeOfChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        Biome biome;
        synchronized (BIOMES) {
            biome = BIOMES.computeIfAbsent(id, unused -> new Biome());
        }
        return Holder.of(ResourceKey.create(BIOME, id), biome);
    }

    /** The biome path of a chunk: a fixed function of the dimension and the chunk coordinates. */
    private String biomeOfChunk(int chunkX, int chunkZ) {
        if (dimension.equals(NETHER)) {
            return "nether_wastes";
        }
        // Oceans fill whole patches of 8x8 chunks, about one patch in seven.
        if (cell(chunkX >> 3, chunkZ >> 3, 1).nextInt(7) == 0) {
            return "ocean";
        }
        // Rivers are bands one chunk wide: one running north-south every 24 chunks and one
        // running east-west every 29, each shifted by a chunk here and there so it winds.
        if (Math.floorMod(chunkX + cell(0, chunkZ >> 2, 2).nextInt(2), 24) == 0
                || Math.floorMod(chunkZ + cell(chunkX >> 2, 0, 3).nextInt(2), 29) == 0) {
            return "river";
        }
        return LAND_BIOMES.get(cell(chunkX >> 2, chunkZ >> 2, 4).nextInt(LAND_BIOMES.size()));
    }

    /** A generator seeded from a cell of the grid and a salt, so each answer is repeatable. */
    private static SplittableRandom cell(int x, int z, int salt) {
        return new SplittableRandom(((long) x << 32) ^ (z & 0xFFFFFFFFL) ^ ((long) salt * 0x9E3779B97F4A7C15L));
    }
}
