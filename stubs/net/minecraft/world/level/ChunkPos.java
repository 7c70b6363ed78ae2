// Stand-in for the host (Minecraft), not part of the mod: the position of a 16x16 chunk column.
package net.minecraft.world.level;

public class ChunkPos {
    /** x */
    public final int f_45578_;
    /** z */
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    /** getMiddleBlockX */
    public int m_151390_() {
        return m_45604_() + 8;
    }

    /** getMiddleBlockZ */
    public int m_151393_() {
        return m_45605_() + 8;
    }

    /** getMinBlockX */
    public int m_45604_() {
        return f_45578_ << 4;
    }

    /** getMinBlockZ */
    public int m_45605_() {
        return f_45579_ << 4;
    }

    /** getMaxBlockX */
    public int m_45608_() {
        return m_45604_() + 15;
    }

    /** getMaxBlockZ */
    public int m_45609_() {
        return m_45605_() + 15;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && f_45578_ == pos.f_45578_ && f_45579_ == pos.f_45579_;
    }

    @Override
    public int hashCode() {
        return 31 * f_45578_ + f_45579_;
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
