// Stand-in for the server API: a zombie, the mob that the plug-in disguises as a player.
package org.bukkit.entity;

public class Zombie extends Mob {
    public Zombie() { super(20, 0.23, 3); }

    public void setBaby(boolean baby) {}
    public void setShouldBurnInDay(boolean burn) {}
}
