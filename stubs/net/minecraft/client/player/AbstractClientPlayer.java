// Stand-in for the host (Minecraft), not part of the mod: a player as the client draws it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** getSkinTextureLocation: the skin the skin manager finds for this player's profile. */
    public ResourceLocation m_108560_() {
        return Minecraft.m_91087_().m_91109_().m_240306_(m_36316_());
    }
}
