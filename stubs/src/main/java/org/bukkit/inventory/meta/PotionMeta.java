// Stand-in for the server API: item meta of a potion.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    PotionType getBasePotionType();
    void setBasePotionType(PotionType type);
    List<PotionEffect> getCustomEffects();
}
