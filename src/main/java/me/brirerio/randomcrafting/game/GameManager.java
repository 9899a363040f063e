/*
 * Owns the challenge state and drives every change to it. Start, shuffle, stop and completion each
 * build a new GameState, persist it through commit, and only then refresh crafting through the
 * registered callback and broadcast. Commands are refused until initialize sets ready and again
 * after shutdown sets shuttingDown, and in both periods mapping() returns an empty map. A
 * repeating action-bar timer runs while a challenge is active and is cancelled on stop, completion
 * and shutdown.
 */
package me.brirerio.randomcrafting.game;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.logging.Level;
import java.util.random.RandomGenerator;

import me.brirerio.randomcrafting.crafting.Derangement;
import me.brirerio.randomcrafting.crafting.RecipeCatalog;
import me.brirerio.randomcrafting.storage.GameStorage;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class GameManager {
    private final JavaPlugin plugin;
    private final RecipeCatalog catalog;
    private final GameStorage storage;
    private final RandomGenerator random = RandomGenerator.getDefault();
    private GameState state = GameState.inactive();
    /**
     * No-op until the plugin installs the listener's refresh.
     */
    private Runnable refreshCrafting = () -> {};
    /**
     * Null whenever no timer is scheduled; startTimer and stopTimer maintain this.
     */
    private BukkitTask timerTask;
    private boolean ready;
    /**
     * Set by shutdown and never cleared.
     */
    private boolean shuttingDown;

    public GameManager(JavaPlugin plugin, RecipeCatalog catalog, GameStorage storage) {
        this.plugin = plugin;
        this.catalog = catalog;
        this.storage = storage;
    }

    public void setCraftingRefresh(Runnable refreshCrafting) {
        this.refreshCrafting = refreshCrafting;
    }

    public void initialize() {
        catalog.discover();
        state = storage.load(catalog.eligibleMaterials());
        ready = true;
        if (state.active()) {
            // The resumed timer measures from the stored start time, so elapsed time includes the
            // time the server was down.
            startTimer();
            plugin.getLogger().info("Resumed challenge at " + elapsed()
                    + (state.shuffled() ? " with the saved shuffle." : " with vanilla crafting."));
        }
        // Runs even when nothing was resumed, so inventories opened before readiness get
        // refreshed.
        refreshCrafting.run();
        plugin.getLogger().info("Discovered " + catalog.eligibleMaterials().size()
                + " eligible crafting output materials.");
    }

    public boolean isActive() {
        // All three conditions are needed; during shutdown the state is still active but the
        // mapping must stop applying.
        return ready && !shuttingDown && state.active();
    }

    public Map<Material, Material> mapping() {
        return isActive() ? state.mapping() : Map.of();
    }

    public void start(CommandSender sender) {
        if (!checkReady(sender)) {
            return;
        }
        if (state.active()) {
            tell(sender, "A challenge is already running. Use /rc stop before starting a new one.",
                    NamedTextColor.YELLOW);
            return;
        }
        // Start time is wall-clock milliseconds, and the empty mapping keeps crafting vanilla
        // until a shuffle.
        if (!commit(new GameState(true, System.currentTimeMillis(), Map.of()), sender)) {
            return;
        }
        startTimer();
        refreshCrafting.run();
        announce("Challenge started! Crafting is vanilla until /rc shuffle.", NamedTextColor.GREEN);
    }

    public void shuffle(CommandSender sender) {
        if (!checkReady(sender)) {
            return;
        }
        if (!state.active()) {
            tell(sender, "No challenge is currently running. Use /rc start first.", NamedTextColor.YELLOW);
            return;
        }
        ArrayList<Material> pool = new ArrayList<>(catalog.eligibleMaterials());
        // Sorting by name makes the pool order reproducible, so the result depends only on the
        // random draws.
        pool.sort(Comparator.comparing(Enum::name)); // sets have no guaranteed order
        if (pool.size() < 2) {
            tell(sender, "There are fewer than two eligible items. Crafting was left unchanged.",
                    NamedTextColor.RED);
            return;
        }
        Map<Material, Material> shuffled = Derangement.shuffle(pool, random, state.mapping());
        // With exactly two materials, Derangement always returns the swap. The first shuffle from
        // an empty mapping is accepted, but a repeat equals the current mapping and is refused
        // here.
        if (shuffled.equals(state.mapping())) {
            tell(sender, "This pool has only one possible shuffle. The current mapping was kept.",
                    NamedTextColor.YELLOW);
            return;
        }
        // Keeps the original start time, so reshuffling does not reset the clock.
        if (!commit(new GameState(true, state.startTime(), shuffled), sender)) {
            return;
        }
        refreshCrafting.run();
        announce("Crafting recipes have been shuffled!", NamedTextColor.GREEN);
    }

    public void stop(CommandSender sender) {
        if (!checkReady(sender)) {
            return;
        }
        if (!state.active()) {
            tell(sender, "No challenge is currently running.", NamedTextColor.YELLOW);
            return;
        }
        if (!commit(GameState.inactive(), sender)) {
            return;
        }
        stopTimer();
        refreshCrafting.run();
        announce("Challenge stopped. Vanilla crafting restored.", NamedTextColor.YELLOW);
    }

    public void complete(Player killer) {
        // A repeat call after completion finds the game inactive and does nothing.
        if (!isActive()) {
            return;
        }
        // Captured before the state is cleared, because the inactive state has start time 0 and
        // elapsed would then count from the epoch.
        String finalTime = elapsed();
        if (!commit(GameState.inactive(), plugin.getServer().getConsoleSender())) {
            // Never allow a save failure after the victory to leave players in an active challenge.
            state = GameState.inactive();
            plugin.getLogger().severe("Challenge ended in memory, but data.yml could not be cleared. "
                    + "Fix data-folder permissions/disk space before restarting; stale state may remain on disk.");
        }
        stopTimer();
        refreshCrafting.run();

        Component message = Component.text("================================\n", NamedTextColor.GOLD)
                .append(Component.text("RANDOM CRAFTING COMPLETE!\n", NamedTextColor.GREEN))
                .append(Component.text("Time: " + finalTime, NamedTextColor.YELLOW));
        if (killer != null) {
            message = message.append(Component.text("\nDragon defeated by: " + killer.getName(),
                    NamedTextColor.WHITE));
        }
        plugin.getServer().broadcast(message.append(Component.text("\n================================", NamedTextColor.GOLD)));
    }

    public void showTimer(Player player) {
        if (isActive()) {
            player.sendActionBar(timerMessage());
        }
    }

    private boolean checkReady(CommandSender sender) {
        if (ready && !shuttingDown) {
            return true;
        }
        tell(sender, "RandomCrafting is still loading. Please try again in a moment.", NamedTextColor.YELLOW);
        return false;
    }

    /**
     * Saves before assigning, so a failed write leaves memory on the previous state and the caller
     * skips its follow-up steps.
     */
    private boolean commit(GameState nextState, CommandSender sender) {
        try {
            storage.save(nextState);
            state = nextState;
            return true;
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save RandomCrafting data.yml.", ex);
            tell(sender, "Could not save game data. Check the server console; the requested change was not saved.",
                    NamedTextColor.RED);
            return false;
        }
    }

    private void startTimer() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        // Delay 0 and period 20 ticks: the first update is immediate, then about once a second at
        // the normal 20 ticks per second.
        timerTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            Component message = timerMessage();
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                player.sendActionBar(message);
            }
        }, 0L, 20L);
    }

    private String elapsed() {
        return Stopwatch.format(state.startTime(), System.currentTimeMillis());
    }

    private Component timerMessage() {
        return Component.text("RandomCrafting", NamedTextColor.GOLD)
                .append(Component.text(" \u2022 " + elapsed(), NamedTextColor.YELLOW));
    }

    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // Blanks every action bar so the last timer text does not linger.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            player.sendActionBar(Component.empty());
        }
    }

    public void shutdown() {
        // Saves only when ready, so a failed initialize never overwrites the stored file with the
        // default inactive state.
        if (ready) {
            try {
                storage.save(state);
            } catch (IOException ex) {
                plugin.getLogger().log(Level.SEVERE, "Could not save game state during shutdown.", ex);
            }
        }
        // Set after the save but before the refresh, so the refresh sees isActive false and
        // restores vanilla crafting.
        shuttingDown = true;
        stopTimer();
        if (ready) {
            refreshCrafting.run();
        }
    }

    public static void tell(CommandSender sender, String message, NamedTextColor color) {
        sender.sendMessage(Component.text("[RandomCrafting] ", NamedTextColor.GOLD)
                .append(Component.text(message, color)));
    }

    private void announce(String message, NamedTextColor color) {
        plugin.getServer().broadcast(Component.text("[RandomCrafting] ", NamedTextColor.GOLD)
                .append(Component.text(message, color)));
    }
}
