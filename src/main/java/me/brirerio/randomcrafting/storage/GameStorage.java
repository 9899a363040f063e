package me.brirerio.randomcrafting.storage;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import me.brirerio.randomcrafting.game.GameState;

import org.bukkit.Material;
import org.yaml.snakeyaml.Yaml;

/**
 * Keeps the challenge state in data.yml: whether it is active, its start time and the mapping as
 * material names.
 */
public final class GameStorage {
    private final Path file;
    private final Logger logger;

    public GameStorage(Path file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    /**
     * Throws a RuntimeException when the file cannot be read or holds values GameState rejects; a
     * mapping that no longer fits the eligible materials is dropped with a warning.
     */
    public GameState load(Set<Material> eligibleMaterials) {
        // No file yet means nothing was ever saved, so the state starts inactive.
        if (!Files.exists(file)) {
            return GameState.inactive();
        }
        Map<String, Object> data;
        try (Reader reader = Files.newBufferedReader(file)) {
            data = new Yaml().load(reader);
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not read " + file, ex);
        }
        // A missing key or a value of the wrong type throws here as NullPointerException or
        // ClassCastException, as the method doc allows.
        boolean active = (Boolean) data.get("active");
        long startTime = ((Number) data.get("startTime")).longValue();
        Map<?, ?> saved = (Map<?, ?>) data.get("mapping");

        Map<String, Material> eligible = new HashMap<>();
        // Names are looked up only among eligible materials, so a real Material that lost its
        // recipe also gives null.
        eligibleMaterials.forEach(material -> eligible.put(material.name(), material));
        // A name that is no longer eligible, or no Material at all, becomes null and fails the check.
        Map<Material, Material> mapping = new HashMap<>();
        saved.forEach((source, destination) -> mapping.put(eligible.get(String.valueOf(source)),
                eligible.get(String.valueOf(destination))));
        // Keys and values must both equal the eligible set, so the mapping is a permutation of it;
        // unknown names collapse onto one null key and still fail. An empty saved mapping is kept
        // as it is.
        if (!mapping.isEmpty() && !(mapping.keySet().equals(eligibleMaterials)
                && new HashSet<>(mapping.values()).equals(eligibleMaterials))) {
            logger.warning("The saved shuffle no longer matches the crafting recipes; "
                    + "crafting stays vanilla until /rc shuffle.");
            // Only the mapping is dropped; active and startTime are kept, so a running challenge
            // resumes with vanilla crafting.
            return new GameState(active, startTime, Map.of());
        }
        return new GameState(active, startTime, mapping);
    }

    public void save(GameState state) throws IOException {
        // Sorted names keep the file the same between saves of the same mapping.
        Map<String, String> mapping = new TreeMap<>();
        state.mapping().forEach((source, destination) -> mapping.put(source.name(), destination.name()));
        // Insertion order fixes the key order in the file: active, startTime, mapping.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("active", state.active());
        data.put("startTime", state.startTime());
        data.put("mapping", mapping);
        // Creates the plug-in folder on the first save.
        Files.createDirectories(file.getParent());
        Files.writeString(file, new Yaml().dump(data));
    }
}
