// Stand-in for the host (Forge), not part of the mod: which way a packet travels.
package net.minecraftforge.network;

public enum NetworkDirection {
    /** PLAY_TO_CLIENT: from the server to a player's client. */
    PLAY_TO_CLIENT,
    /** PLAY_TO_SERVER: from the client to the server. */
    PLAY_TO_SERVER
}
