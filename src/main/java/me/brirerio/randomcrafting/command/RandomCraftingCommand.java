/*
 * Handles /randomcrafting, where one optional argument picks a subcommand. Help needs the help
 * permission, while start, shuffle and stop need the admin permission before they are passed to
 * the game manager. Tab completion offers only the subcommands the sender may use, filtered by the
 * typed prefix. Every path through onCommand returns true, so Bukkit never falls back to printing
 * the plugin.yml usage text.
 */
package me.brirerio.randomcrafting.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.brirerio.randomcrafting.game.GameManager;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

public final class RandomCraftingCommand implements TabExecutor {
    private static final String ADMIN = "randomcrafting.admin";
    private static final String HELP = "randomcrafting.help";
    private final GameManager game;

    public RandomCraftingCommand(GameManager game) {
        this.game = game;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Extra arguments are rejected with the usage hint instead of being silently ignored.
        if (args.length > 1) {
            GameManager.tell(sender, "Use /" + label + " <start|shuffle|stop|help>.", NamedTextColor.YELLOW);
            return true;
        }
        // No argument means help. Lower-casing with Locale.ROOT makes "START" match regardless of
        // the server's default locale.
        String subcommand = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        if (subcommand.equals("help")) {
            if (!permitted(sender, HELP)) {
                return true;
            }
            GameManager.tell(sender, "Commands (start/shuffle/stop require administrator permission):", NamedTextColor.YELLOW);
            GameManager.tell(sender, "/rc start - Starts a new challenge with vanilla recipes.", NamedTextColor.WHITE);
            GameManager.tell(sender, "/rc shuffle - Shuffles all eligible crafting recipes.", NamedTextColor.WHITE);
            GameManager.tell(sender, "/rc stop - Stops the challenge and restores normal crafting.", NamedTextColor.WHITE);
            GameManager.tell(sender, "/rc help - Shows the command list.", NamedTextColor.WHITE);
            return true;
        }
        // Unknown names are answered before the permission check, so a sender without admin rights
        // sees the unknown-subcommand message rather than a permission error.
        if (!List.of("start", "shuffle", "stop").contains(subcommand)) {
            GameManager.tell(sender, "Unknown subcommand. Use /rc help for the command list.", NamedTextColor.YELLOW);
            return true;
        }
        if (!permitted(sender, ADMIN)) {
            return true;
        }

        switch (subcommand) {
            case "start" -> game.start(sender);
            case "shuffle" -> game.shuffle(sender);
            case "stop" -> game.stop(sender);
            // The list check above means only the three named cases are ever reached.
            default -> {}
        }
        return true;
    }

    /**
     * Sends the denial message itself, so callers only need to return when this gives false.
     */
    private boolean permitted(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        GameManager.tell(sender, "You do not have permission to use this command.", NamedTextColor.RED);
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completions are offered only for the first argument; any later position gets an empty
        // list.
        if (args.length != 1) {
            return List.of();
        }
        List<String> options = new ArrayList<>();
        if (sender.hasPermission(ADMIN)) {
            options.addAll(List.of("start", "shuffle", "stop"));
        }
        if (sender.hasPermission(HELP)) {
            options.add("help");
        }
        // Example: an admin with only the admin permission who types "S" gets "s" as the prefix
        // and sees start, shuffle and stop.
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.startsWith(prefix)).toList();
    }
}
