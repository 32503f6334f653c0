// Stand-in for the server API: a stack of items with its meta (damage, enchantments, potion).
package org.bukkit.inventory;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StandInMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        meta = StandInMeta.forType(type);
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public ItemMeta getItemMeta() { return meta.clone(); }

    /**
     * Unlike Bukkit's, this casts to StandInMeta, so null or any other meta class throws instead
     * of clearing or taking the meta.
     */
    public boolean setItemMeta(ItemMeta m) {
        meta = ((StandInMeta) m).clone();
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() { return meta.getEnchants(); }
    public void addUnsafeEnchantment(Enchantment e, int level) { meta.addEnchant(e, level, true); }

    public boolean isSimilar(ItemStack o) { return o != null && o.type == type && o.meta.equals(meta); }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta.clone();
        return c;
    }

    @Override
    public String toString() { return type + (amount != 1 ? " x" + amount : "") + meta; }
}
