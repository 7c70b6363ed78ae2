/*
 * Remembers the last view sent to each viewer of each match, so an unchanged view can be skipped;
 * matches are held weakly, so their entries can be dropped once nothing else references them.
 */
package com.mibefen.cardbattle.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

final class ViewPushCache<M, V> {
    private final Map<M, Map<UUID, V>> sent = new WeakHashMap<>();

    boolean push(M match, UUID viewer, V view, boolean onlyIfChanged, Consumer<V> sender) {
        Map<UUID, V> viewers = sent.get(match);
        // A viewer with no recorded view compares against null, so its first view is always sent.
        if (onlyIfChanged && viewers != null && view.equals(viewers.get(viewer))) {
            return false;
        }
        sender.accept(view);
        sent.computeIfAbsent(match, ignored -> new HashMap<>()).put(viewer, view);
        return true;
    }
}
