/*
 * Wires the plugin together on enable. It builds the recipe catalog and the file-backed storage,
 * hands both to the game manager, and registers the crafting, dragon and player listeners and the
 * command executor. The crafting listener reads the mapping through the manager, and the manager
 * calls back into the listener to refresh open inventories. Game initialization is deferred to a
 * scheduled task, and until it finishes the manager answers commands as still loading.
 */
package me.brirerio.randomcrafting;

import java.util.Objects;
import java.util.logging.Level;

import me.brirerio.randomcrafting.command.RandomCraftingCommand;
import me.brirerio.randomcrafting.crafting.RecipeCatalog;
import me.brirerio.randomcrafting.game.GameManager;
import me.brirerio.randomcrafting.listener.CraftingListener;
import me.brirerio.randomcrafting.listener.DragonListener;
import me.brirerio.randomcrafting.listener.PlayerListener;
import me.brirerio.randomcrafting.storage.GameStorage;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class RandomCraftingPlugin extends JavaPlugin {
    private GameManager game;

    @Override
    public void onEnable() {
        RecipeCatalog catalog = new RecipeCatalog(getServer());
        GameStorage storage = new GameStorage(getDataFolder().toPath().resolve("data.yml"), getLogger());
        game = new GameManager(this, catalog, storage);

        // Passing a method reference lets the listener ask the manager for its mapping on each use
        // instead of holding a copy.
        CraftingListener crafting = new CraftingListener(this, catalog, game::mapping);
        // Closes the loop between the two objects: the manager can only be given the listener's
        // refresh after the listener exists.
        game.setCraftingRefresh(crafting::refreshOpenInventories);

        PluginManager plugins = getServer().getPluginManager();
        plugins.registerEvents(crafting, this);
        plugins.registerEvents(new DragonListener(game), this);
        plugins.registerEvents(new PlayerListener(game), this);

        RandomCraftingCommand command = new RandomCraftingCommand(game);
        // Fails enable with a clear message if plugin.yml does not declare the command.
        PluginCommand randomCrafting = Objects.requireNonNull(getCommand("randomcrafting"), "Missing plugin.yml command");
        randomCrafting.setExecutor(command);
        randomCrafting.setTabCompleter(command);

        // Recipes are discovered on the first tick, once the server has loaded them.
        getServer().getScheduler().runTask(this, () -> {
            try {
                game.initialize();
            } catch (RuntimeException ex) {
                getLogger().log(Level.SEVERE, "Could not initialize RandomCrafting. Crafting remains vanilla.", ex);
                // disablePlugin runs onDisable, where shutdown saves only if initialize got far
                // enough to mark the manager ready.
                getServer().getPluginManager().disablePlugin(this);
            }
        });
    }

    @Override
    public void onDisable() {
        // game is null only if onEnable threw before constructing it.
        if (game != null) {
            game.shutdown();
        }
        // Also cancels the initialization task if the plugin is disabled before the first tick.
        getServer().getScheduler().cancelTasks(this);
    }
}
