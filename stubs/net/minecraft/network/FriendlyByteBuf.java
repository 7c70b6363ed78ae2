// Stand-in for the host (Minecraft), not part of the mod: a packet buffer with the game's wire formats.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads and writes over a netty ByteBuf: VarInts (7 bits a byte, low bits first, the top bit
 * set while more follow), UTF-8 strings behind a VarInt byte length, UUIDs as two longs and
 * enums by ordinal. Writing too much throws IllegalArgumentException, bad data read throws
 * IllegalStateException.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** readEnum: the constant with the VarInt ordinal. */
    public <T extends Enum<T>> T m_130066_(Class<T> enumClass) {
        T[] constants = enumClass.getEnumConstants();
        int ordinal = m_130242_();
        if (ordinal < 0 || ordinal >= constants.length) {
            throw new IllegalStateException("No " + enumClass.getSimpleName() + " with ordinal " + ordinal);
        }
        return constants[ordinal];
    }

    /** writeEnum: the ordinal as a VarInt. */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /** writeUtf: at most maxLength characters (and 3 bytes per character), behind its byte length. */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String of " + text.length() + " characters is over the limit of " + maxLength);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String of " + bytes.length + " bytes is over the limit of " + maxLength * 3);
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** writeUUID: the most, then the least significant bits. */
    public FriendlyByteBuf m_130077_(UUID uuid) {
        source.writeLong(uuid.getMostSignificantBits());
        source.writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    /** writeVarLong: up to 10 bytes. */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            source.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    /** writeVarInt: up to 5 bytes. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readUtf: refuses more than maxLength characters (or 3 bytes per character). */
    public String m_130136_(int maxLength) {
        int byteLength = m_130242_();
        if (byteLength < 0 || byteLength > maxLength * 3) {
            throw new IllegalStateException("String of " + byteLength + " bytes is over the limit of " + maxLength * 3);
        }
        if (byteLength > source.readableBytes()) {
            throw new IllegalStateException("String of " + byteLength + " bytes runs past the end of the packet");
        }
        String text = source.toString(source.readerIndex(), byteLength, StandardCharsets.UTF_8);
        source.skipBytes(byteLength);
        if (text.length() > maxLength) {
            throw new IllegalStateException("String of " + text.length() + " characters is over the limit of " + maxLength);
        }
        return text;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt longer than 5 bytes");
            }
            byte next = source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
    }

    /** readVarLong */
    public long m_130258_() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new IllegalStateException("VarLong longer than 10 bytes");
            }
            byte next = source.readByte();
            value |= (long) (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public byte readByte() {
        return source.readByte();
    }

    public double readDouble() {
        return source.readDouble();
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    /** Writes the low 8 bits. */
    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }
}
