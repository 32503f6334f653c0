// Stand-in for the server API: the attributes the plug-in sets on its bots.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH, MOVEMENT_SPEED, ATTACK_DAMAGE }
