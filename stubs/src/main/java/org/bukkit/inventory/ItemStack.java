// Stand-in for the Paper API.
package org.bukkit.inventory;

import org.bukkit.Material;

public class ItemStack implements Cloneable {
    private Material type;
    private final int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    /**
     * Checks only the amount; Paper also counts air as empty.
     */
    public boolean isEmpty() {
        return amount <= 0;
    }

    /**
     * Fixed, unlike Bukkit's, which reports real meta.
     */
    public boolean hasItemMeta() {
        return false;
    }

    public void setType(Material type) {
        this.type = type;
    }

    @Override
    public ItemStack clone() {
        try {
            return (ItemStack) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
