// Stand-in for the server API: an enchantment, named by its key.
package org.bukkit.enchantments;

public class Enchantment {
    public static final Enchantment MENDING = new Enchantment("mending");
    public static final Enchantment WIND_BURST = new Enchantment("wind_burst");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");

    private final String key;

    private Enchantment(String key) { this.key = key; }

    @Override
    public String toString() { return "Enchantment[minecraft:" + key + "]"; }
}
