// Stand-in for the server API: a mob; with AI on and a living target it walks toward it at its
// movement speed and, within 2 blocks, hits it once a second with its attack damage.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.util.Vector;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean ai = true;
    private int attackCooldown;
    private Location lookingAt;

    protected Mob(double maxHealth, double speed, double attack) { super(maxHealth, speed, attack); }

    public void setTarget(LivingEntity t) { target = t; }
    public LivingEntity getTarget() { return target; }
    public void setAI(boolean ai) { this.ai = ai; }
    public boolean hasAI() { return ai; }
    public void lookAt(Entity e) { lookingAt = e.getLocation(); }
    public void lookAt(Location l) { lookingAt = l.clone(); }

    @Override
    public void tick() {
        super.tick();
        if (attackCooldown > 0) attackCooldown--;
        if (!isValid() || !ai || target == null || !target.isValid() || target.getWorld() != getWorld()) return;
        Location me = getLocation(), to = target.getLocation();
        double dx = to.getX() - me.getX(), dz = to.getZ() - me.getZ(), h = Math.sqrt(dx * dx + dz * dz);
        double step = Math.min(getAttribute(Attribute.MOVEMENT_SPEED).getValue(), h - 1.0);
        // walk, and jump when a block is in the way
        if (step > 0 && !move(dx / h * step, 0, dz / h * step, false) && onGround)
            setVelocity(new Vector(velocity.getX(), 0.42, velocity.getZ()));
        if (attackCooldown == 0 && getLocation().distance(to) <= 2.0) {
            attackCooldown = 20;
            target.damage(getAttribute(Attribute.ATTACK_DAMAGE).getValue(), this);
        }
    }
}
