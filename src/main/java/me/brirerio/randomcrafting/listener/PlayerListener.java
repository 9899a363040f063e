package me.brirerio.randomcrafting.listener;

import me.brirerio.randomcrafting.game.GameManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Shows a joining player the running timer at once, before the next timer update.
 */
public final class PlayerListener implements Listener {
    private final GameManager game;

    public PlayerListener(GameManager game) {
        this.game = game;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Called on every join; the tests show nothing appears while no challenge runs.
        game.showTimer(event.getPlayer());
    }
}
