// Stand-in for the server API: a player closes an inventory screen.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class InventoryCloseEvent extends Event {
    private final Player player;

    public InventoryCloseEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
