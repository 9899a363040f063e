/*
 * Immutable snapshot of a challenge: whether it runs, its start time in epoch milliseconds, and
 * the material mapping. The constructor requires an active state to have a positive start and an
 * inactive one to have neither a start time nor a mapping.
 */
package me.brirerio.randomcrafting.game;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;

public record GameState(boolean active, long startTime, Map<Material, Material> mapping) {
    public GameState {
        // Copying makes the stored map immutable and rejects null keys or values.
        mapping = Map.copyOf(Objects.requireNonNull(mapping, "mapping"));
        if (active && startTime <= 0L) {
            throw new IllegalArgumentException("An active challenge needs a positive start timestamp.");
        }
        if (!active && (startTime != 0L || !mapping.isEmpty())) {
            throw new IllegalArgumentException("An inactive challenge must have no timer or mapping.");
        }
    }

    public static GameState inactive() {
        return new GameState(false, 0L, Map.of());
    }

    public boolean shuffled() {
        return !mapping.isEmpty();
    }
}
