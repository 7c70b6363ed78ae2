// Stand-in for the host (Minecraft), not part of the mod: a fixed-size list that never holds null.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> items;

    private NonNullList(List<E> items) {
        this.items = items;
    }

    /** withSize: size copies of the filler; the size never changes afterwards. */
    public static <E> NonNullList<E> m_122780_(int size, E filler) {
        Objects.requireNonNull(filler);
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, filler)));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, Objects.requireNonNull(element));
    }

    @Override
    public int size() {
        return items.size();
    }
}
