// Stand-in for the server API: the meta of a potion item.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

/**
 * Unlike Bukkit's PotionMeta, there is no addCustomEffect, so getCustomEffects always gives an
 * empty list.
 */
public class StandInPotionMeta extends StandInMeta implements PotionMeta {
    private PotionType base;
    private List<PotionEffect> custom = new ArrayList<>();

    @Override public PotionType getBasePotionType() { return base; }
    @Override public void setBasePotionType(PotionType type) { base = type; }
    @Override public List<PotionEffect> getCustomEffects() { return new ArrayList<>(custom); }

    @Override
    public StandInPotionMeta clone() {
        StandInPotionMeta c = (StandInPotionMeta) super.clone();
        c.custom = new ArrayList<>(custom);
        return c;
    }

    @Override
    public boolean equals(Object o) { return super.equals(o) && ((StandInPotionMeta) o).base == base; }

    @Override
    public int hashCode() { return Objects.hash(super.hashCode(), base); }

    @Override
    public String toString() { return (base != null ? " " + base : "") + super.toString(); }
}
