package me.brirerio.randomcrafting.listener;

import me.brirerio.randomcrafting.game.GameManager;

import org.bukkit.entity.EnderDragon;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Ends the challenge when the Ender Dragon dies.
 */
public final class DragonListener implements Listener {
    private final GameManager game;

    public DragonListener(GameManager game) {
        this.game = game;
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // Any Ender Dragon death is passed on, whether a challenge runs or not; other entities are
        // ignored.
        if (event.getEntity() instanceof EnderDragon dragon) {
            // The killer is null when no player dealt the final blow.
            game.complete(dragon.getKiller());
        }
    }
}
