// Stand-in for the server API: any entity; moves by its velocity with gravity and drag each tick
// and stops on solid ground.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.Vector;

public abstract class Entity {
    private UUID id = UUID.randomUUID();
    protected Location location;
    protected Vector velocity = new Vector(0, 0, 0);
    protected boolean valid = true, dead, onGround, gravity = true;
    protected float fallDistance;
    protected EntityDamageEvent lastDamageCause;
    private String customName;
    private boolean customNameVisible;

    /** Puts a new entity at its spawn point. */
    public void place(Location loc) { location = loc; }

    protected void setUniqueId(UUID id) { this.id = id; }

    public UUID getUniqueId() { return id; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) {
        if (!Double.isFinite(v.getX()) || !Double.isFinite(v.getY()) || !Double.isFinite(v.getZ()))
            throw new IllegalArgumentException("Velocity is not finite: " + v);
        velocity = v.clone();
    }
    public boolean isValid() { return valid && !dead; }
    public boolean isDead() { return dead || !valid; }
    public boolean isOnGround() { return onGround; }
    public float getFallDistance() { return fallDistance; }
    public void setGravity(boolean g) { gravity = g; }
    public void setSilent(boolean s) {}
    public void setPersistent(boolean p) {}
    public String getCustomName() { return customName; }
    public void setCustomName(String n) { customName = n; }
    public void setCustomNameVisible(boolean v) { customNameVisible = v; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public void remove() { valid = false; }

    public boolean teleport(Location to) {
        location = to.clone();
        fallDistance = 0;
        return true;
    }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, dx, dy, dz));
        out.remove(this);
        return out;
    }

    protected double gravityPerTick() { return 0.08; }

    /** One tick of movement. */
    public void tick() {
        // as on a real server, the entity moves first and gravity acts on the next tick's speed
        move(velocity.getX(), velocity.getY(), velocity.getZ(), true);
        if (gravity) velocity.setY(velocity.getY() - gravityPerTick());
        double drag = onGround ? 0.6 : 0.91;
        velocity = new Vector(velocity.getX() * drag, velocity.getY() * 0.98, velocity.getZ() * drag);
        if (onGround && velocity.getY() < 0) velocity.setY(0);
    }

    /**
     * Moves by (dx, dy, dz), stopping at solid blocks; a web slows the move and water or a web
     * ends a fall, as does landing in water. Returns false when the horizontal move was blocked.
     */
    protected boolean move(double dx, double dy, double dz, boolean vertical) {
        World w = getWorld();
        Material here = location.getBlock().getType();
        if (here == Material.COBWEB) { dx *= 0.25; dz *= 0.25; dy *= 0.05; fallDistance = 0; }
        if (here == Material.WATER) { dy = Math.max(dy, -0.1); fallDistance = 0; }
        boolean free = true;
        double x = location.getX(), y = location.getY(), z = location.getZ();
        if (!w.isSolidAt(x + dx, y, z) && !w.isSolidAt(x + dx, y + 1, z)) x += dx;
        else { free = false; velocity = new Vector(0, velocity.getY(), velocity.getZ()); }
        if (!w.isSolidAt(x, y, z + dz) && !w.isSolidAt(x, y + 1, z + dz)) z += dz;
        else { free = false; velocity = new Vector(velocity.getX(), velocity.getY(), 0); }
        if (vertical) {
            if (dy < 0 && w.isSolidAt(x, y + dy, z)) {
                // a fall of more than a block lands on the first solid block, not in the ground
                double top = Math.floor(y + dy) + 1;
                while (top < y && w.isSolidAt(x, top, z)) top++;
                y = top;
                velocity.setY(0);
                if (w.getType((int) Math.floor(x), (int) y, (int) Math.floor(z)) == Material.WATER) fallDistance = 0;
                land();
            } else if (dy > 0 && w.isSolidAt(x, y + dy + 1.8, z)) {
                velocity.setY(0);
            } else {
                y += dy;
                onGround = dy == 0 && w.isSolidAt(x, y - 0.01, z);
                if (dy < 0) fallDistance -= (float) dy;
            }
        }
        location = new Location(w, x, y, z);
        return free;
    }

    /** Touches the ground after a fall. */
    protected void land() {
        onGround = true;
        fallDistance = 0;
    }
}
