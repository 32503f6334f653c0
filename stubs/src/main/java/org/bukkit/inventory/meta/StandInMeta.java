// Stand-in for the server API: the one meta class of every item (as on a real server, every
// item's meta can carry damage); potions get StandInPotionMeta.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

public class StandInMeta implements Damageable, Cloneable {
    private int damage;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public static StandInMeta forType(Material m) {
        return m == Material.SPLASH_POTION ? new StandInPotionMeta() : new StandInMeta();
    }

    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int damage) { this.damage = damage; }
    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    /**
     * Unlike Bukkit's meta, this ignores the level-restriction flag and returns true even when the
     * same level was already set.
     */
    @Override
    public boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction) {
        enchants.put(e, level);
        return true;
    }

    @Override
    public StandInMeta clone() {
        try {
            StandInMeta c = (StandInMeta) super.clone();
            c.enchants = new LinkedHashMap<>(enchants);
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInMeta m && m.getClass() == getClass() && m.damage == damage && m.enchants.equals(enchants);
    }

    @Override
    public int hashCode() { return Objects.hash(damage, enchants); }

    @Override
    public String toString() { return (damage > 0 ? " damage " + damage : "") + (enchants.isEmpty() ? "" : " " + enchants.keySet()); }
}
