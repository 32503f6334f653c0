// Stand-in for the server API: a player right-clicks an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/**
 * Unlike Bukkit's event, this one records no hand, so it has no getHand.
 */
public class PlayerInteractEntityEvent extends CancellableEvent {
    private final Player player;
    private final Entity clicked;

    public PlayerInteractEntityEvent(Player player, Entity clicked) {
        this.player = player;
        this.clicked = clicked;
    }

    public Player getPlayer() { return player; }
    public Entity getRightClicked() { return clicked; }
}
