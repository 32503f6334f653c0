// Stand-in for the server API: an item lying on the ground, with its pickup delay.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack;
    private int pickupDelay;

    public ItemStack getItemStack() { return stack; }
    public void setItemStack(ItemStack s) { stack = s; }
    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int d) { pickupDelay = d; }

    @Override
    protected double gravityPerTick() { return 0.04; }

    @Override
    public void tick() {
        if (pickupDelay > 0) pickupDelay--;
        super.tick();
    }
}
