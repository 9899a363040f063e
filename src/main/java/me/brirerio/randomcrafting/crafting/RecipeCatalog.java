/*
 * Scans the server's recipes and records, for each vanilla shaped or shapeless crafting recipe,
 * the material it produces; the set of those materials becomes the shuffle pool. Complex recipes,
 * other namespaces, crafting tables, planks and results with item meta are excluded.
 * originalOutput later checks a live recipe against the recorded output, so a recipe whose result
 * has changed is no longer treated as eligible. Each discover call replaces both collections with
 * new immutable copies.
 */
package me.brirerio.randomcrafting.crafting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.inventory.ComplexRecipe;
import org.bukkit.inventory.CraftingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

public final class RecipeCatalog {
    private final Server server;
    /**
     * Starts empty, so lookups made before discover find nothing and return null.
     */
    private Map<NamespacedKey, Material> recipeOutputs = Map.of();
    private Set<Material> eligibleMaterials = Set.of();

    public RecipeCatalog(Server server) {
        this.server = server;
    }

    public void discover() {
        Map<NamespacedKey, Material> discovered = new HashMap<>();
        Set<Material> materials = new HashSet<>();
        Iterator<Recipe> iterator = server.recipeIterator();
        while (iterator.hasNext()) {
            Recipe recipe = iterator.next();
            Material output = eligibleOutput(recipe);
            // eligibleOutput has already rejected non-crafting recipes; the pattern here only
            // binds the key.
            if (output != null && recipe instanceof CraftingRecipe crafting) {
                discovered.put(crafting.getKey(), output);
                materials.add(output);
            }
        }
        // Several recipes with the same output keep separate keys but add that material to the set
        // only once.
        recipeOutputs = Map.copyOf(discovered);
        eligibleMaterials = Set.copyOf(materials);
    }

    public Set<Material> eligibleMaterials() {
        return eligibleMaterials;
    }

    /**
     * Counts recipes, not materials, so two recipes producing the same material count twice.
     */
    public int eligibleRecipeCount() {
        return recipeOutputs.size();
    }

    /**
     * Returns the discovered output of this recipe, or null if the recipe was not discovered
     * or its current output no longer matches the discovered one.
     */
    public Material originalOutput(Recipe recipe) {
        if (recipe instanceof CraftingRecipe crafting) {
            Material discovered = recipeOutputs.get(crafting.getKey());
            return discovered != null && discovered == eligibleOutput(recipe) ? discovered : null;
        }
        return null;
    }

    public static boolean isProtectedOutput(Material material) {
        // Crafting tables and planks are never shuffled.
        return material == Material.CRAFTING_TABLE || material.name().endsWith("_PLANKS");
    }

    private static Material eligibleOutput(Recipe recipe) {
        // The shaped-or-shapeless test excludes other crafting recipe kinds, and the
        // CraftingRecipe pattern binds the key for the namespace test.
        if (recipe instanceof ComplexRecipe
                || !(recipe instanceof ShapedRecipe || recipe instanceof ShapelessRecipe)
                || !(recipe instanceof CraftingRecipe crafting)
                || !"minecraft".equals(crafting.getKey().getNamespace())) {
            return null;
        }
        ItemStack result = recipe.getResult();
        Material material = result.getType();
        // Only plain item results qualify; an empty result, a non-item material, a protected
        // output or any meta excludes the recipe.
        if (result.isEmpty() || !material.isItem() || isProtectedOutput(material) || result.hasItemMeta()) {
            return null;
        }
        return material;
    }
}
