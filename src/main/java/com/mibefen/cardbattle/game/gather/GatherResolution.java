/*
 * Carries the outcome of one gather attempt: a status, the biome pool family used, the resource
 * drawn if there was one, and the attempt count left.
 */
package com.mibefen.cardbattle.game.gather;

import java.util.Objects;
import java.util.Optional;

/** Result metadata for a gather attempt. */
public record GatherResolution(
        GatherResolution.Status status,
        GatherPoolType poolType,
        Optional<String> resourceId,
        int attemptsRemaining) {
    /**
     * resourceId must be an Optional, never null; attemptsRemaining is not range-checked, and
     * GatherRules sets -1 when the count is unknown.
     */
    public GatherResolution {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(poolType, "poolType");
        Objects.requireNonNull(resourceId, "resourceId");
    }

    public enum Status {
        RESOURCE_AVAILABLE,
        CONSUMED_WITHOUT_RESOURCE,
        ATTEMPT_LIMIT_REACHED,
        ATTEMPTS_UNKNOWN,
        ACTION_INTERRUPTED,
        TORCH_REQUIRED_FOR_MINING
    }
}
