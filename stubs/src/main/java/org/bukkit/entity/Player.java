// Stand-in for the Paper API.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.InventoryView;

public interface Player extends CommandSender {
    InventoryView getOpenInventory();
}
