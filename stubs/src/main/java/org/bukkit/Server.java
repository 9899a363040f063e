// Stand-in for the Paper API.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;

import net.kyori.adventure.text.Component;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a few of the methods Paper's Server has.
 */
public interface Server {
    Iterator<Recipe> recipeIterator();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    ConsoleCommandSender getConsoleSender();

    int broadcast(Component message);
}
