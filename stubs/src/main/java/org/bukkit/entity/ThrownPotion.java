// Stand-in for the server API: a thrown splash potion; it breaks with PotionSplashEvent over the
// living entities within 4 blocks and, unless cancelled, gives them its effects.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ThrownPotion extends Projectile {
    private ItemStack item;

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item.clone(); }

    @Override
    protected double gravityPerTick() { return 0.05; }

    public Collection<PotionEffect> getEffects() {
        List<PotionEffect> out = new ArrayList<>();
        if (item != null && item.getItemMeta() instanceof PotionMeta pm) {
            out.addAll(pm.getCustomEffects());
            if (pm.getBasePotionType() != null) out.addAll(pm.getBasePotionType().getPotionEffects());
        }
        return out;
    }

    @Override
    protected ProjectileHitEvent hitEvent() {
        Map<LivingEntity, Double> affected = new HashMap<>();
        Location here = getLocation();
        // Each entity reached gets intensity 1.0, whereas a real splash lowers it with distance.
        for (Entity e : getWorld().getNearbyEntities(here, 4, 4, 4))
            if (e instanceof LivingEntity le && e.getLocation().distance(here) <= 4) affected.put(le, 1.0);
        return new PotionSplashEvent(this, affected);
    }

    /** Gives the splash's effects to the entities it reached. */
    @Override
    protected void afterHit(ProjectileHitEvent hit) {
        PotionSplashEvent event = (PotionSplashEvent) hit;
        if (event.isCancelled()) return;
        for (LivingEntity le : event.getAffectedEntities()) {
            for (PotionEffect pe : getEffects()) {
                // Instant health and instant damage ignore intensity and are not reversed for
                // undead, so a zombie is healed here, unlike on a real server.
                if (pe.getType() == PotionEffectType.INSTANT_HEALTH) {
                    double max = le.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue();
                    le.setHealth(Math.min(max, le.getHealth() + (4 << pe.getAmplifier())));
                } else if (pe.getType() == PotionEffectType.INSTANT_DAMAGE) {
                    le.damage(6 << pe.getAmplifier());
                } else le.addPotionEffect(pe);
            }
        }
    }
}
