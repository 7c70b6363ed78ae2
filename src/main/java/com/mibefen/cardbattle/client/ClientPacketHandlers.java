/*
 * Routes server battle packets to the client screens. install registers the single shared instance
 * with BattleNetwork; from then on, battle views and bearings refresh ClientBattleScreen and a
 * match end opens ClientMatchEndScreen.
 */
package com.mibefen.cardbattle.client;

import com.mibefen.cardbattle.network.BattleNetwork;

import net.minecraft.network.chat.Component;

/** Installs the client-only battle view handlers into server→client networking. */
public final class ClientPacketHandlers implements BattleNetwork.ClientViewHandlers {

    private static final ClientPacketHandlers INSTANCE = new ClientPacketHandlers();

    private ClientPacketHandlers() {
    }

    public static void install() {
        BattleNetwork.setClientViewHandlers(INSTANCE);
    }

    @Override
    public void showBattleView(BattleNetwork.BattleViewPacket packet) {
        ClientBattleScreen.refresh(packet);
    }

    @Override
    public void showBearing(BattleNetwork.BearingPacket packet) {
        ClientBattleScreen.updateBearing(packet);
    }

    @Override
    public void showMatchEnd(BattleNetwork.MatchEndPacket packet) {
        // The raw title key goes in alongside its translation so that the end screen can pick its
        // background from the key; the detail args fill the detail translation's placeholders.
        ClientMatchEndScreen.open(packet.titleKey(), Component.m_237115_(packet.titleKey()),
            Component.m_237110_(packet.detailKey(), packet.detailArgs().toArray()));
    }
}
