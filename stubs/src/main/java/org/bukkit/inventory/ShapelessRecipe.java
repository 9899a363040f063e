// Stand-in for the Paper API.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class ShapelessRecipe extends CraftingRecipe {
    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        super(key, result);
    }
}
