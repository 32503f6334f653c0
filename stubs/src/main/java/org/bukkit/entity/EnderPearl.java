// Stand-in for the server API: a thrown ender pearl.
package org.bukkit.entity;

public class EnderPearl extends Projectile {
}
