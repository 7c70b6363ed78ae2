// Stand-in for the host (Minecraft), not part of the mod: finds a player's skin. There is no skin
// server here, so every player wears one of the default skins, picked from the UUID.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    private static final List<String> DEFAULT_SKINS =
            List.of("steve", "alex", "ari", "efe", "kai", "makena", "noor", "sunny", "zuri");

    /**
     * getInsecureSkinLocation: a default skin such as minecraft:textures/entity/player/wide/steve.png;
     * the same UUID always gets the same skin and arm model.
     */
    public ResourceLocation m_240306_(GameProfile profile) {
        int pick = Math.floorMod(profile.getId().hashCode(), DEFAULT_SKINS.size() * 2);
        String model = pick % 2 == 0 ? "wide" : "slim";
        return new ResourceLocation("minecraft",
                "textures/entity/player/" + model + "/" + DEFAULT_SKINS.get(pick / 2) + ".png");
    }
}
