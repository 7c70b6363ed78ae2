/*
 * Registers the mod's battle network during common setup on the mod event bus.
 */
package com.mibefen.cardbattle.network;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "cardbattle", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NetworkBootstrap {
    private NetworkBootstrap() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers registration to the main thread instead of the parallel setup thread.
        event.enqueueWork(BattleNetwork::register);
    }
}
