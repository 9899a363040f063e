// Stand-in for the Paper API.
package org.bukkit.entity;

public interface LivingEntity {
    Player getKiller();
}
