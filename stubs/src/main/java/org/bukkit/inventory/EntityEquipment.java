// Stand-in for the server API: what an entity wears and holds, and the chance that each piece
// drops when it dies.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class EntityEquipment {
    // helmet, chestplate, leggings, boots, main hand, off hand
    private final ItemStack[] items = new ItemStack[6];
    private final float[] dropChances = { 0.085f, 0.085f, 0.085f, 0.085f, 0.085f, 0.085f };

    public ItemStack getHelmet() { return items[0]; }
    public ItemStack getChestplate() { return items[1]; }
    public ItemStack getLeggings() { return items[2]; }
    public ItemStack getBoots() { return items[3]; }
    public ItemStack getItemInMainHand() { return items[4]; }
    public ItemStack getItemInOffHand() { return items[5]; }
    public void setHelmet(ItemStack it) { items[0] = it; }
    public void setChestplate(ItemStack it) { items[1] = it; }
    public void setLeggings(ItemStack it) { items[2] = it; }
    public void setBoots(ItemStack it) { items[3] = it; }
    public void setItemInMainHand(ItemStack it) { items[4] = it; }
    public void setItemInOffHand(ItemStack it) { items[5] = it; }
    public void setHelmetDropChance(float c) { dropChances[0] = c; }
    public void setChestplateDropChance(float c) { dropChances[1] = c; }
    public void setLeggingsDropChance(float c) { dropChances[2] = c; }
    public void setBootsDropChance(float c) { dropChances[3] = c; }
    public void setItemInMainHandDropChance(float c) { dropChances[4] = c; }
    public void setItemInOffHandDropChance(float c) { dropChances[5] = c; }

    public void clear() { java.util.Arrays.fill(items, null); }

    /** The pieces that drop on death, each by its drop chance. */
    public List<ItemStack> rollDrops() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < items.length; i++)
            if (items[i] != null && items[i].getAmount() > 0 && Math.random() < dropChances[i]) out.add(items[i]);
        return out;
    }
}
