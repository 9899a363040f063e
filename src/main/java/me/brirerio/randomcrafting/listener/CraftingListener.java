package me.brirerio.randomcrafting.listener;

import java.util.Map;
import java.util.function.Supplier;

import me.brirerio.randomcrafting.crafting.RecipeCatalog;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Swaps the result of an eligible recipe for its mapped material, keeping the recipe's amount.
 */
public final class CraftingListener implements Listener {
    private final JavaPlugin plugin;
    private final RecipeCatalog catalog;
    private final Supplier<Map<Material, Material>> mapping;

    public CraftingListener(JavaPlugin plugin, RecipeCatalog catalog, Supplier<Map<Material, Material>> mapping) {
        this.plugin = plugin;
        this.catalog = catalog;
        this.mapping = mapping;
    }

    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        Material mapped = mappedOutput(event.getRecipe());
        // Unmapped recipes keep the vanilla result the server already placed.
        if (mapped != null) {
            event.getInventory().setResult(result(event.getRecipe(), mapped));
        }
    }

    /**
     * Sets the result of every open crafting grid by the current mapping, so a change shows without
     * crafting again; an empty mapping puts the vanilla result back.
     */
    public void refreshOpenInventories() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Only open crafting grids that match a recipe are touched; a grid whose contents
            // match no recipe is skipped.
            if (player.getOpenInventory().getTopInventory() instanceof CraftingInventory inventory
                    && inventory.getRecipe() != null) {
                // Unlike onPrepareCraft, a null mapping still sets the result here, which puts the
                // recipe's vanilla result back.
                inventory.setResult(result(inventory.getRecipe(), mappedOutput(inventory.getRecipe())));
            }
        }
    }

    private Material mappedOutput(Recipe recipe) {
        Material original = catalog.originalOutput(recipe);
        // A recipe the catalog gives no original output for is never mapped. The supplier is read
        // on every call, so a new shuffle applies at once.
        return original == null ? null : mapping.get().get(original);
    }

    private static ItemStack result(Recipe recipe, Material mapped) {
        // Starts from the recipe's own result, so the amount stays and only the type changes; a
        // mapped stick recipe still gives 4.
        ItemStack result = recipe.getResult();
        if (mapped != null) {
            result.setType(mapped);
        }
        return result;
    }
}
