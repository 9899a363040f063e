// Stand-in for the Paper API.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    Recipe getRecipe();

    void setResult(ItemStack result);
}
