/*
 * Resolves one gather attempt on a chunk without side effects, returning a new snapshot and a
 * GatherResolution. Control first settles the attempt count, using the configured value only when
 * the chunk does not yet know its own. It then returns early if no attempts remain, and otherwise
 * spends one attempt before drawing. Desert or badlands chunks with a torch draw from the mining
 * pool, and every other case draws from the ordinary pool.
 */
package com.mibefen.cardbattle.game.gather;

import com.mibefen.cardbattle.game.map.ChunkSnapshot;

import java.util.Objects;
import java.util.Optional;
import java.util.random.RandomGenerator;

/** Pure transition resolver for a single chunk gathering request. */
public final class GatherRules {
    private GatherRules() {
    }

    /** @param configuredInitialAttempts -1 when the attempt count is unknown, otherwise 0..5. */
    public static Result gather(
            ChunkSnapshot original,
            boolean hasTorch,
            int configuredInitialAttempts,
            GatherResourcePool<String> ordinaryPool,
            GatherResourcePool<String> miningPool,
            RandomGenerator random) {
        Objects.requireNonNull(original, "original");
        Objects.requireNonNull(ordinaryPool, "ordinaryPool");
        Objects.requireNonNull(miningPool, "miningPool");
        Objects.requireNonNull(random, "random");
        // Values outside -1..5 are caller errors and throw before any state is built.
        if (configuredInitialAttempts < -1 || configuredInitialAttempts > 5) {
            throw new IllegalArgumentException("configuredInitialAttempts must be -1 (unknown) or 0..5");
        }
        // With no known count and none configured, the original snapshot is returned unchanged and
        // attemptsRemaining is reported as -1.
        if (!original.gatherInfoKnown() && configuredInitialAttempts == -1) {
            return new Result(original, new GatherResolution(
                    GatherResolution.Status.ATTEMPTS_UNKNOWN,
                    GatherPoolType.fromBiomeId(original.biomeId()),
                    Optional.empty(), -1));
        }
        // A chunk that already knows its count ignores the configured value.
        ChunkSnapshot initialized = original.gatherInfoKnown() ? original
                : original.initializeGatherAttempts(configuredInitialAttempts);
        // The returned snapshot is the initialized one, so configuring 0 still records the count
        // as known, with no attempt spent.
        if (initialized.remainingGatherAttempts() == 0) {
            return new Result(initialized, new GatherResolution(
                    GatherResolution.Status.ATTEMPT_LIMIT_REACHED,
                    GatherPoolType.fromBiomeId(original.biomeId()),
                    Optional.empty(), 0));
        }
        // The attempt is spent before any draw, so it is used up even when nothing is found.
        ChunkSnapshot consumed = initialized.consumeGatherAttempt();
        GatherPoolType poolType = GatherPoolType.fromBiomeId(original.biomeId());
        // A torch changes the pool only for desert or badlands; elsewhere it is ignored and the
        // ordinary pool is used.
        if (poolType == GatherPoolType.DESERT_BADLANDS_EMPTY && hasTorch) {
            // An empty mining pool reports TORCH_REQUIRED_FOR_MINING while still returning the
            // snapshot with the attempt spent.
            if (miningPool.isEmpty()) {
                return new Result(consumed, new GatherResolution(
                        GatherResolution.Status.TORCH_REQUIRED_FOR_MINING, poolType,
                        Optional.empty(), consumed.remainingGatherAttempts()));
            }
            Optional<String> mined = miningPool.draw(random);
            return new Result(consumed, new GatherResolution(
                    mined.isPresent() ? GatherResolution.Status.RESOURCE_AVAILABLE
                            : GatherResolution.Status.CONSUMED_WITHOUT_RESOURCE,
                    poolType, mined, consumed.remainingGatherAttempts()));
        }
        // Desert or badlands without a torch also lands here; if the ordinary pool is empty the
        // status is CONSUMED_WITHOUT_RESOURCE.
        Optional<String> resource = ordinaryPool.draw(random);
        return new Result(consumed, new GatherResolution(
                resource.isPresent() ? GatherResolution.Status.RESOURCE_AVAILABLE
                        : GatherResolution.Status.CONSUMED_WITHOUT_RESOURCE,
                poolType, resource, consumed.remainingGatherAttempts()));
    }

    public record Result(ChunkSnapshot updatedSnapshot, GatherResolution resolution) {
        public Result {
            Objects.requireNonNull(updatedSnapshot, "updatedSnapshot");
            Objects.requireNonNull(resolution, "resolution");
        }
    }
}
