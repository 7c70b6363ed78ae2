// Stand-in for the host (Minecraft), not part of the mod: a registry value together with its key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    /** unwrapKey */
    Optional<ResourceKey<T>> m_203543_();

    T value();

    static <T> Holder<T> of(ResourceKey<T> key, T value) {
        return new Holder<>() {
            @Override
            public Optional<ResourceKey<T>> m_203543_() {
                return Optional.ofNullable(key);
            }

            @Override
            public T value() {
                return value;
            }
        };
    }
}
