/*
 * Defines a crafting input message for a match, with validation in the record constructor and a
 * byte encoding. Decoding reads fields in the same order encoding writes them and rebuilds the
 * record through that constructor, so out-of-range wire data raises IllegalArgumentException
 * instead of yielding an Input.
 */
package com.mibefen.cardbattle.network;

import com.mibefen.cardbattle.game.craft.CraftingPointer;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public final class CraftingPackets {
    private CraftingPackets() {
    }

    public record Input(
            UUID matchId,
            long sequence,
            CraftingPointer.Kind kind,
            int slot,
            int button,
            int mask,
            UUID handInstance
    ) {
        /**
         * Rejects sequence below 1 or equal to Long.MAX_VALUE, slot outside 0–8, button other than
         * 0 or 1, and mask beyond nine bits (0x1FF); only PICK_HAND requires a hand instance.
         */
        public Input {
            matchId = Objects.requireNonNull(matchId);
            kind = Objects.requireNonNull(kind);
            if (sequence < 1L || sequence == Long.MAX_VALUE || slot < 0 || slot >= 9
                    || button < 0 || button > 1 || mask < 0 || mask > 0x1FF) {
                throw new IllegalArgumentException("Invalid crafting input");
            }
            if (kind == CraftingPointer.Kind.PICK_HAND && handInstance == null) {
                throw new IllegalArgumentException("Missing hand instance");
            }
        }

        public static void encode(Input input, FriendlyByteBuf buf) {
            buf.m_130077_(input.matchId);
            buf.m_130103_(input.sequence);
            buf.m_130068_(input.kind);
            // Slot and button fit in one byte because the constructor caps them at 8 and 1.
            buf.writeByte(input.slot);
            buf.writeByte(input.button);
            buf.m_130130_(input.mask);
            // This presence flag tells decode whether a hand instance follows.
            buf.writeBoolean(input.handInstance != null);
            if (input.handInstance != null) {
                buf.m_130077_(input.handInstance);
            }
        }

        public static Input decode(FriendlyByteBuf buf) {
            return new Input(
                    buf.m_130259_(),
                    buf.m_130258_(),
                    buf.m_130066_(CraftingPointer.Kind.class),
                    buf.readUnsignedByte(),
                    buf.readUnsignedByte(),
                    buf.m_130242_(),
                    buf.readBoolean() ? buf.m_130259_() : null
            );
        }
    }
}
