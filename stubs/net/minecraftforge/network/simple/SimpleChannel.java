// Stand-in for the host (Forge), not part of the mod: a network channel of indexed messages.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single player holds the server and the one local client in this JVM. Every packet is still
 * written to the wire (its discriminator byte, then the message's encoder) and read back through
 * the registered decoder before the receiving side handles it. Packets to another player (who has
 * no client here) are printed and decoded, but not handled.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private final ResourceLocation name;
    private final Supplier<String> networkProtocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    // The registered messages by class, for sending, and by discriminator, for receiving.
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new TreeMap<>();

    private record Message<MSG>(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    /** A channel as NetworkRegistry creates it (stand-in only). */
    public SimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.networkProtocolVersion = networkProtocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    /**
     * registerMessage: the discriminator (0 to 255) names the message on the wire; a direction,
     * when given, is the only way the message may travel (the receiver drops it otherwise).
     */
    public synchronized <MSG> void registerMessage(int index, Class<MSG> messageType,
            BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder,
            BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Discriminator " + index + " is not a byte (0 to 255)");
        }
        if (byIndex.containsKey(index)) {
            throw new IllegalArgumentException("Discriminator " + index + " of channel " + name
                    + " is already taken by " + byIndex.get(index).type().getName());
        }
        if (byClass.containsKey(messageType)) {
            throw new IllegalArgumentException(messageType.getName() + " is already registered on channel " + name);
        }
        Message<MSG> message = new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byClass.put(messageType, message);
        byIndex.put(index, message);
    }

    /** send: from the server to the target's players; only the local client handles it. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        UUID local = localPlayerId();
        for (ServerPlayer player : target.players()) {
            transfer(message, NetworkDirection.PLAY_TO_CLIENT, player.m_7755_().getString(), null,
                    player.m_20148_().equals(local));
        }
    }

    /** sendToServer: from the local client; the server handles it with that client's player as sender. */
    public <MSG> void sendToServer(MSG message) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        UUID local = localPlayerId();
        ServerPlayer sender = local == null ? null : server.m_6846_().m_11259_(local);
        transfer(message, NetworkDirection.PLAY_TO_SERVER, "server", sender, true);
    }

    /** The registered message classes by discriminator, in order (stand-in only, for tests). */
    public synchronized Map<Integer, Class<?>> registeredMessages() {
        Map<Integer, Class<?>> classes = new TreeMap<>();
        byIndex.forEach((index, message) -> classes.put(index, message.type()));
        return Collections.unmodifiableMap(classes);
    }

    private void transfer(Object message, NetworkDirection direction, String receiver, ServerPlayer sender,
            boolean handle) {
        Message<?> sent;
        synchronized (this) {
            sent = byClass.get(message.getClass());
        }
        if (sent == null) {
            throw new IllegalArgumentException(message.getClass().getName() + " is not registered on channel " + name);
        }
        // The receiving side checks the sending side's protocol version (both are this channel).
        String version = networkProtocolVersion.get();
        boolean toClient = direction == NetworkDirection.PLAY_TO_CLIENT;
        if (!(toClient ? clientAcceptedVersions : serverAcceptedVersions).test(version)) {
            throw new IllegalStateException("The " + (toClient ? "client" : "server") + " refuses version "
                    + version + " of channel " + name);
        }
        ByteBuf wire = Unpooled.buffer();
        try {
            FriendlyByteBuf out = new FriendlyByteBuf(wire);
            out.writeByte(sent.index());
            encode(sent, message, out);
            System.out.println("[packet -> " + receiver + "] " + message.getClass().getSimpleName());

            FriendlyByteBuf in = new FriendlyByteBuf(wire);
            Message<?> received;
            synchronized (this) {
                received = byIndex.get((int) in.readUnsignedByte());
            }
            receive(received, in, wire, direction, sender, handle);
        } finally {
            wire.release();
        }
    }

    private static <MSG> void encode(Message<MSG> codec, Object message, FriendlyByteBuf out) {
        codec.encoder().accept(codec.type().cast(message), out);
    }

    private <MSG> void receive(Message<MSG> codec, FriendlyByteBuf in, ByteBuf wire, NetworkDirection direction,
            ServerPlayer sender, boolean handle) {
        MSG decoded = codec.decoder().apply(in);
        if (wire.isReadable()) {
            throw new IllegalStateException(codec.type().getSimpleName() + " on channel " + name + " left "
                    + wire.readableBytes() + " bytes unread");
        }
        if (codec.direction().isPresent() && codec.direction().get() != direction) {
            LOGGER.warn("Dropped {} on channel {}: it may only travel {}", codec.type().getSimpleName(), name,
                    codec.direction().get());
            return;
        }
        if (!handle) {
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        codec.handler().accept(decoded, () -> context);
        if (!context.getPacketHandled()) {
            LOGGER.warn("{} on channel {} was not marked handled", codec.type().getSimpleName(), name);
        }
    }

    // The UUID of the local client's player, or null when there is no client.
    private static UUID localPlayerId() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft == null || minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20148_();
    }
}
