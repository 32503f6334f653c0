// Stand-in for the server API: the extra data of an item.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public interface ItemMeta {
    Map<Enchantment, Integer> getEnchants();
    boolean addEnchant(Enchantment e, int level, boolean ignoreLevelRestriction);
}
