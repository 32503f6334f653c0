// Stand-in for the server API: an end crystal; it stays where it is placed.
package org.bukkit.entity;

public class EnderCrystal extends Entity {
    public EnderCrystal() { gravity = false; }

    public void setShowingBottom(boolean showing) {}
}
