// Stand-in for the Paper API.
package org.bukkit;

public enum Material {
    OAK_PLANKS, CRAFTING_TABLE, STICK, TORCH, CHEST, FURNACE, LADDER, BOWL, MUSHROOM_STEW, WRITTEN_BOOK, SADDLE,
    FIREWORK_ROCKET;

    public boolean isItem() {
        return true;
    }
}
