// Stand-in for the server API: a thrown entity; it flies and, on a solid block or a living entity
// other than its shooter, fires its hit event and is gone.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.entity.ProjectileHitEvent;

public abstract class Projectile extends Entity {
    private LivingEntity shooter;

    public LivingEntity getShooter() { return shooter; }
    public void setShooter(LivingEntity s) { shooter = s; }

    @Override
    protected double gravityPerTick() { return 0.03; }

    @Override
    public void tick() {
        if (gravity) velocity.setY(velocity.getY() - gravityPerTick());
        Location from = getLocation();
        double len = velocity.length();
        int steps = Math.max(1, (int) Math.ceil(len / 0.25));
        for (int i = 1; i <= steps; i++) {
            double f = (double) i / steps;
            Location at = from.clone().add(velocity.getX() * f, velocity.getY() * f, velocity.getZ() * f);
            if (getWorld().isSolidAt(at.getX(), at.getY(), at.getZ())) { hit(); return; }
            location = at;
            for (Entity e : getWorld().getNearbyEntities(at, 0.6, 1.8, 0.6)) {
                if (e instanceof LivingEntity && e != shooter && e.getLocation().getY() <= at.getY()) {
                    hit();
                    return;
                }
            }
        }
        velocity.multiply(0.99);
    }

    private void hit() {
        ProjectileHitEvent event = hitEvent();
        Bukkit.getPluginManager().callEvent(event);
        afterHit(event);
        remove();
    }

    /** What the hit does once the plug-ins have seen it. */
    protected void afterHit(ProjectileHitEvent event) {}

    protected ProjectileHitEvent hitEvent() {
        return new ProjectileHitEvent(this);
    }
}
