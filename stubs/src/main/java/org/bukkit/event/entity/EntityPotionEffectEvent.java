// Stand-in for the server API: a potion effect is about to be added to or changed on an entity.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;

public class EntityPotionEffectEvent extends EntityEvent {
    public enum Action { ADDED, CHANGED, CLEARED, REMOVED }

    private final PotionEffect oldEffect, newEffect;
    private final Action action;

    public EntityPotionEffectEvent(LivingEntity entity, PotionEffect oldEffect, PotionEffect newEffect, Action action) {
        super(entity);
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
        this.action = action;
    }

    public PotionEffect getOldEffect() { return oldEffect; }
    public PotionEffect getNewEffect() { return newEffect; }
    public Action getAction() { return action; }
}
