// Stand-in for the server API: an entity with health, equipment, attributes and potion effects;
// damage fires the damage events, and at 0 health a held totem saves it or it dies; setHealth(0)
// kills outright, with no totem check.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final EntityEquipment equipment = new EntityEquipment();
    protected double health;
    private Player killer;
    private boolean gliding;

    protected LivingEntity(double maxHealth, double speed, double attack) {
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(maxHealth));
        attributes.put(Attribute.MOVEMENT_SPEED, new AttributeInstance(speed));
        attributes.put(Attribute.ATTACK_DAMAGE, new AttributeInstance(attack));
        health = maxHealth;
    }

    public AttributeInstance getAttribute(Attribute a) { return attributes.get(a); }
    public EntityEquipment getEquipment() { return equipment; }
    public double getHealth() { return health; }
    public Player getKiller() { return killer; }
    public void setGliding(boolean g) { gliding = g; }
    public boolean isGliding() { return gliding; }
    /**
     * Both are ignored here, while in Bukkit they set flags that the server acts on.
     */
    public void setRemoveWhenFarAway(boolean r) {}
    public void setCanPickupItems(boolean c) {}

    public void setHealth(double h) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (h < 0 || h > max) throw new IllegalArgumentException("Health must be between 0 and " + max + " but was " + h);
        health = h;
        if (h <= 0 && !dead) die();
    }

    public void damage(double amount) { damage(amount, null); }

    public void damage(double amount, Entity source) {
        if (!isValid()) return;
        if (source == null) { hurt(new EntityDamageEvent(this, DamageCause.CUSTOM, amount)); return; }
        hurt(new EntityDamageByEntityEvent(source, this,
                source instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK, amount));
    }

    /** Fires the damage event and, unless it is cancelled, takes the health. */
    protected void hurt(EntityDamageEvent event) {
        // Any hit, a fall included, is dropped while blocks() is true, whereas on a real server a
        // raised shield stops only some hits from the front and never fall damage.
        boolean shielded = blocks();
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || shielded || !isValid()) return;
        lastDamageCause = event;
        if (event instanceof EntityDamageByEntityEvent by) {
            Entity d = by.getDamager();
            if (d instanceof Projectile p && p.getShooter() instanceof Player pl) killer = pl;
            else if (d instanceof Player pl) killer = pl;
        }
        // Every hit takes its full amount at once, whereas a real server lowers it by armor and
        // ignores repeat hits during the short invulnerability after a hit.
        double left = health - event.getDamage();
        if (left > 0) health = left;
        else { health = 0; if (!resurrect()) die(); }
    }

    /** True when a raised shield stops the next hit. */
    protected boolean blocks() { return false; }

    /** A totem in either hand saves the entity from damage that would kill it. */
    private boolean resurrect() {
        boolean mainTotem = isTotem(equipment.getItemInMainHand()), offTotem = isTotem(equipment.getItemInOffHand());
        EntityResurrectEvent res = new EntityResurrectEvent(this);
        res.setCancelled(!mainTotem && !offTotem);
        Bukkit.getPluginManager().callEvent(res);
        if (!res.isCancelled()) {
            if (offTotem) equipment.setItemInOffHand(null); else equipment.setItemInMainHand(null);
            // Only health is restored, whereas a real totem also clears effects and gives
            // regeneration, absorption and fire resistance.
            health = 1;
            return true;
        }
        return false;
    }

    /** The entity dies and drops its gear. */
    private void die() {
        health = 0;
        dead = true;
        List<ItemStack> drops = new ArrayList<>(equipment.rollDrops());
        // The drop is always exactly one rotten flesh, whereas a real zombie drops a random
        // amount.
        if (this instanceof Zombie) drops.add(new ItemStack(Material.ROTTEN_FLESH, 1));
        EntityDeathEvent event = new EntityDeathEvent(this, drops, this instanceof Zombie ? 5 : 0);
        Bukkit.getPluginManager().callEvent(event);
        for (ItemStack it : event.getDrops()) getWorld().dropItemNaturally(getLocation(), it);
    }

    private static boolean isTotem(ItemStack it) { return it != null && it.getType() == Material.TOTEM_OF_UNDYING; }

    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, effect,
                old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    @Override
    public void tick() {
        // Effects here only count down and do nothing while active, and each one is rebuilt as not
        // ambient with particles shown, whereas real effects such as poison act over time.
        for (PotionEffectType t : new ArrayList<>(effects.keySet())) {
            PotionEffect e = effects.get(t);
            if (e.getDuration() <= 1) effects.remove(t);
            else effects.put(t, new PotionEffect(t, e.getDuration() - 1, e.getAmplifier(), false, true));
        }
        super.tick();
        // living entities standing in each other are pushed apart
        for (Entity e : getNearbyEntities(0.6, 1.8, 0.6)) {
            if (!(e instanceof LivingEntity) || !e.isValid()) continue;
            double dx = location.getX() - e.location.getX(), dz = location.getZ() - e.location.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < 1e-3) { double a = Math.random() * Math.PI * 2; dx = Math.cos(a); dz = Math.sin(a); d = 1; }
            move(dx / d * 0.1, 0, dz / d * 0.1, false);
        }
    }

    @Override
    protected void land() {
        float fell = fallDistance;
        super.land();
        if (fell > 3) hurt(new EntityDamageEvent(this, DamageCause.FALL, Math.ceil(fell - 3)));
    }
}
