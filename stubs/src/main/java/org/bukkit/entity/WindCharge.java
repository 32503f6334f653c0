// Stand-in for the server API: a wind charge; it flies straight, without gravity.
package org.bukkit.entity;

public class WindCharge extends Projectile {
    public WindCharge() { gravity = false; }
}
