/*
 * Builds a random one-to-one mapping of a pool of distinct values onto itself in which no value
 * maps to itself, using Sattolo's single-cycle shuffle. The result is unmodifiable. For pools
 * larger than two, a draw equal to the previous mapping is replaced by its inverse, which is a
 * different cycle.
 */
package me.brirerio.randomcrafting.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.random.RandomGenerator;

public final class Derangement {
    private Derangement() {}

    public static <T> Map<T, T> shuffle(List<T> pool, RandomGenerator random, Map<T, T> previous) {
        Objects.requireNonNull(pool, "pool");
        Objects.requireNonNull(random, "random");
        Objects.requireNonNull(previous, "previous");
        if (pool.size() < 2) {
            throw new IllegalArgumentException("At least two eligible materials are required to shuffle.");
        }
        // A duplicate would collapse two map entries into one and break the permutation; comparing
        // the HashSet size with the list size detects it.
        if (pool.stream().anyMatch(Objects::isNull) || new HashSet<>(pool).size() != pool.size()) {
            throw new IllegalArgumentException("The shuffle pool must contain unique, non-null materials.");
        }

        // Sattolo's algorithm: a single cycle, so no material maps to itself.
        List<T> destinations = new ArrayList<>(pool);
        for (int i = destinations.size() - 1; i > 0; i--) {
            // nextInt(i) draws from 0 to i-1 and never i, which forces a single cycle. Example
            // with [A,B,C]: i=2 swaps with 0 to give [C,B,A], then i=1 swaps with 0 to give
            // [B,C,A], so A→B, B→C and C→A.
            Collections.swap(destinations, i, random.nextInt(i));
        }

        Map<T, T> result = new LinkedHashMap<>();
        for (int i = 0; i < pool.size(); i++) {
            result.put(pool.get(i), destinations.get(i));
        }

        // With two elements the only derangement is the swap, so an equal repeat is returned as-is
        // and left for the caller to detect.
        if (pool.size() > 2 && result.equals(previous)) {
            Map<T, T> inverse = new LinkedHashMap<>();
            result.forEach((source, destination) -> inverse.put(destination, source));
            result = inverse;
        }
        return Collections.unmodifiableMap(result);
    }
}
