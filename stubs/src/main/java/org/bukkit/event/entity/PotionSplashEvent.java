// Stand-in for the server API: a thrown potion breaks over the living entities near it.
package org.bukkit.event.entity;

import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;

public class PotionSplashEvent extends ProjectileHitEvent {
    private final Map<LivingEntity, Double> affected;

    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> affected) {
        super(potion);
        this.affected = affected;
    }

    public ThrownPotion getPotion() { return (ThrownPotion) entity; }
    public Collection<LivingEntity> getAffectedEntities() { return affected.keySet(); }
}
