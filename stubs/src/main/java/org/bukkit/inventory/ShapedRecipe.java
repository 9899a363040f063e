// Stand-in for the Paper API.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class ShapedRecipe extends CraftingRecipe {
    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        super(key, result);
    }
}
