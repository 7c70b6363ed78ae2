/*
 * Declares the mod's items through a deferred register, which register must attach to the mod
 * event bus, and adds the card box to one vanilla creative tab when that tab's contents are built.
 */
package com.mibefen.cardbattle.registry;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "cardbattle");

    public static final RegistryObject<Item> CARD_BOX =
            ITEMS.register("card_box", () -> new CardBoxItem(new Item.Properties().m_41487_(1)));

    private ModItems() {
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }

    public static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the tab matching f_256869_ receives the card box; events for other tabs add
        // nothing.
        if (event.getTabKey().equals(CreativeModeTabs.f_256869_)) {
            event.accept(CARD_BOX);
        }
    }
}
