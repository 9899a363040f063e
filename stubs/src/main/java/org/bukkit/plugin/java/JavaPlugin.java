// Stand-in for the Paper API.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/**
 * Receives its server, folder, logger and commands through init, where Bukkit's plug-in loader
 * sets them up; getCommand here returns any command in the shared map, not only the ones this
 * plug-in owns.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;

    /** The stand-in server's way in, before onEnable. */
    public final void init(Server server, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() {}

    public void onDisable() {}

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }
}
