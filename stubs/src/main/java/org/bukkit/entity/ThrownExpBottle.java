// Stand-in for the server API: a thrown bottle of experience; it breaks with ExpBottleEvent.
package org.bukkit.entity;

import org.bukkit.event.entity.ExpBottleEvent;
import org.bukkit.event.entity.ProjectileHitEvent;

public class ThrownExpBottle extends Projectile {
    @Override
    protected ProjectileHitEvent hitEvent() {
        return new ExpBottleEvent(this, 3 + (int) (Math.random() * 9));
    }
}
