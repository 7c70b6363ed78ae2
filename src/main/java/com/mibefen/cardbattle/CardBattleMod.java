/*
 * Sets up the mod when the loader constructs it: it registers items on the mod event bus, loads a
 * text config, adds the common-setup and creative-tab listeners, and installs client packet
 * handlers only on the client side. Common setup then queues a one-line log of the stack limits
 * CardStacks resolves for a fixed list of vanilla item ids.
 */
package com.mibefen.cardbattle;

import com.mibefen.cardbattle.client.ClientPacketHandlers;
import com.mibefen.cardbattle.config.GameConfig;
import com.mibefen.cardbattle.game.card.CardStacks;
import com.mibefen.cardbattle.registry.ModItems;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod(CardBattleMod.MOD_ID)
public final class CardBattleMod {

    public static final String MOD_ID = "cardbattle";
    public static final Logger LOGGER = LogUtils.getLogger();

    public CardBattleMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItems.register(modBus);

        // Resolves to cardbattle/config.txt under the loader's config directory; loading runs here
        // in the constructor, before the setup listeners registered below can fire.
        GameConfig.load(FMLPaths.CONFIGDIR.get().resolve(MOD_ID + "/config.txt"));

        modBus.addListener(this::commonSetup);
        modBus.addListener(ModItems::addToCreativeTab);

        // Client-only packet handlers; the method-ref keeps them off dedicated servers.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientPacketHandlers::install);

        LOGGER.info("Tabletop Card Battle mod initialized.");
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers the probe to the main thread after the parallel setup dispatch
        // instead of running it on the setup worker thread.
        event.enqueueWork(CardBattleMod::logResolvedStackLimits);
        LOGGER.info("Common setup complete.");
    }

    // Logs the stack limit resolved through [CardStacks.limitOf] for a few vanilla items,
    // looked up by registry id.
    private static void logResolvedStackLimits() {
        // Produces a single log line, e.g. "Resolved card stack limits: iron_ingot=N oak_planks=N
        // ...", with one entry per id in this order.
        String[] probe = {
            "minecraft:iron_ingot",
            "minecraft:oak_planks",
            "minecraft:torch",
            "minecraft:ender_pearl",
            "minecraft:snowball",
            "minecraft:egg",
            "minecraft:bucket",
            "minecraft:water_bucket",
            "minecraft:lava_bucket",
            "minecraft:oak_boat",
            "minecraft:shield",
            "minecraft:iron_sword",
            "minecraft:bow",
            "minecraft:iron_helmet",
        };
        StringBuilder line = new StringBuilder("Resolved card stack limits:");
        for (String itemId : probe) {
            // The namespace prefix is stripped only from the label; the lookup below still uses
            // the full id.
            line.append(' ')
                .append(itemId.replace("minecraft:", ""))
                .append('=')
                .append(CardStacks.limitOf(new ResourceLocation(itemId)));
        }
        LOGGER.info(line.toString());
    }
}
