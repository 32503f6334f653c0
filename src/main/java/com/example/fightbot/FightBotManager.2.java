package com.example.fightbot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ThrownExpBottle;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ExpBottleEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Bots are looked up by key, and entityToBotKey maps a zombie's UUID to that key. The event
 * handlers only act on projectiles whose shooter resolves through both maps.
 */
public class FightBotManager implements Listener {
    private final FightBotPlugin plugin;
    private final Random rng = new Random();
    private final Map<String, BotRecord> bots = new ConcurrentHashMap<>();
    private final Map<UUID, String> entityToBotKey = new ConcurrentHashMap<>();

    private boolean needsMendingRepair(BotRecord b) {
        EntityEquipment eq = b.zombie.getEquipment();
        if (eq == null) return false;
        // Only armour and the main hand are checked, and only pieces with Mending.
        for (ItemStack it : new ItemStack[] {
                eq.getHelmet(), eq.getChestplate(), eq.getLeggings(),
                eq.getBoots(), eq.getItemInMainHand() }) {
            if (it == null || !hasMending(it)) continue;
            try {
                short max = it.getType().getMaxDurability();
                if (max <= 0) continue;
                if (!(it.getItemMeta() instanceof Damageable dmg)) continue;
                int remaining = max - dmg.getDamage();
                // Repair is needed below 15% durability left. With a maximum of 500, that means
                // fewer than 75 points remain.
                if (remaining < max * 0.15) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    // ==========================================
    // GEAR DURABILITY + AUTO-REPLACE
    // ==========================================

    private void damageGear(BotRecord b, double incomingDamage) {
        if (!plugin.gearDurability) return;
        EntityEquipment eq = b.zombie.getEquipment();
        if (eq == null) return;
        // Gear wears on only about 35% of hits, by 1 point per worn piece.
        if (rng.nextDouble() > 0.35) return;

        int amount = 1;
        ItemStack helm  = eq.getHelmet();
        ItemStack chest = eq.getChestplate();
        ItemStack legs  = eq.getLeggings();
        ItemStack boots = eq.getBoots();

        // while a chestplate is saved away for the mace, the worn one isn't worn down
        if (b.maceSavedChest != null) chest = null;

        ItemStack helmNew  = wearDown(b, helm,  amount, "helmet");
        ItemStack chestNew = wearDown(b, chest, amount, "chestplate");
        ItemStack legsNew  = wearDown(b, legs,  amount, "leggings");
        ItemStack bootsNew = wearDown(b, boots, amount, "boots");

        if (helm != null)  eq.setHelmet(helmNew);
        if (chest != null) eq.setChestplate(chestNew);
        if (legs != null)  eq.setLeggings(legsNew);
        if (boots != null) eq.setBoots(bootsNew);

        // An empty slot counts the same as a broken one, since wearDown passes null through. So
        // any bare slot, or the chestplate while the mace holds one, also schedules a refill from
        // the inventory.
        if (plugin.replaceBroken && (helmNew == null || chestNew == null || legsNew == null || bootsNew == null)) {
            scheduleGearReplace(b);
        }
    }

    private ItemStack wearDown(BotRecord b, ItemStack item, int amount, String slotName) {
        if (item == null || item.getType() == Material.AIR) return item;
        try {
            short max = item.getType().getMaxDurability();
            if (max <= 0) return item;
            if (!(item.getItemMeta() instanceof Damageable dmg)) return item;
            int newDamage = dmg.getDamage() + amount;
            // The piece breaks when the damage reaches the maximum. With a maximum of 100, damage
            // 99 plus 1 breaks it and the slot is cleared.
            if (newDamage >= max) {
                playSoundSafe(b.zombie.getWorld(), b.zombie.getLocation(), "ENTITY_ITEM_BREAK", 1.0f, 1.0f);
                return null;
            }
            dmg.setDamage(newDamage);
            item.setItemMeta(dmg);
            return item;
        } catch (Throwable ignored) {
            return item;
        }
    }

    private void scheduleGearReplace(BotRecord b) {
        if (b.replacing) return;
        // The flag allows only one refill task at a time. It is cleared as soon as the task runs,
        // so later breaks can schedule again even if the bot has died.
        b.replacing = true;
        // Delay is at least 1 tick.
        int delay = Math.max(1, plugin.replaceDelayTicks);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            b.replacing = false;
            if (!b.zombie.isValid() || b.zombie.isDead()) return;
            EntityEquipment eq = b.zombie.getEquipment();
            if (eq == null) return;
            equipBest(b, eq, "_HELMET",     eq.getHelmet()     == null);
            // No chestplate is equipped while one is saved away for the mace.
            equipBest(b, eq, "_CHESTPLATE", eq.getChestplate() == null && b.maceSavedChest == null);
            equipBest(b, eq, "_LEGGINGS",   eq.getLeggings()   == null);
            equipBest(b, eq, "_BOOTS",      eq.getBoots()      == null);
        }, delay);
    }

    private void equipBest(BotRecord b, EntityEquipment eq, String suffix, boolean needed) {
        if (!needed) return;
        int bestSlot = -1;
        int bestScore = -1;
        for (int s = 6; s < 45; s++) {
            ItemStack it = b.gui.getItem(s);
            if (it == null) continue;
            // Matching is done by the material name suffix, over inventory slots 6 to 44. Strict >
            // keeps the earliest slot on ties, and an item scoring below 0 is never picked.
            if (!it.getType().name().endsWith(suffix)) continue;
            int score = gearScore(it);
            if (score > bestScore) { bestScore = score; bestSlot = s; }
        }
        if (bestSlot < 0) return;
        ItemStack chosen = b.gui.getItem(bestSlot);
        // The slot is emptied before equipping so the item is not left in both places.
        b.gui.setItem(bestSlot, null);
        switch (suffix) {
            case "_HELMET"     -> eq.setHelmet(chosen);
            case "_CHESTPLATE" -> eq.setChestplate(chosen);
            case "_LEGGINGS"   -> eq.setLeggings(chosen);
            case "_BOOTS"      -> eq.setBoots(chosen);
        }
        playSoundSafe(b.zombie.getWorld(), b.zombie.getLocation(), "ITEM_ARMOR_EQUIP_GENERIC", 0.8f, 1.0f);
    }

    // ==========================================
    // MENDING XP BOTTLES
    // ==========================================

    private static final Predicate<Material> IS_XP = t -> t == Material.EXPERIENCE_BOTTLE;

    private void tickMending(BotRecord b) {
        if (!plugin.gearMending) return;
        if (b.mendCooldown > 0) return;
        if (!handFree(b)) return;
        // The mace state and crystal state must both be 0.
        if (b.maceState != 0 || b.crystalState != 0) return; // don't interrupt a mace swing or crystal burst
        boolean inCombat = !b.targets.isEmpty();
        // mending only runs in combat while healing at the last retreat tier
        boolean atFloor = b.healing && b.retreatTier == 5;
        if (!inCombat || !atFloor) {
            b.mending = false;
            b.mendBurst = 0;
            return;
        }

        // only if gear is actually damaged AND has Mending
        EntityEquipment eq = b.zombie.getEquipment();
        if (eq == null) return;
        boolean damaged = false;
        for (ItemStack it : new ItemStack[] {
                eq.getHelmet(), eq.getChestplate(), eq.getLeggings(),
                eq.getBoots(), eq.getItemInMainHand(), eq.getItemInOffHand() }) {
            // A non-Mending piece or one without damage meta never starts a burst.
            if (it == null || !hasMending(it)) continue;
            try {
                if (!(it.getItemMeta() instanceof Damageable dmg)) continue;
                if (dmg.getDamage() > 0) { damaged = true; break; }
            } catch (Throwable ignored) {}
        }
        if (!damaged) { b.mending = false; b.mendBurst = 0; return; }

        int xpSlot = findAnywhere(b, IS_XP);
        if (xpSlot < 0) { b.mending = false; b.mendBurst = 0; return; }

        // start a burst
        if (!b.mending) {
            b.mending = true;
            b.mendCooldown = plugin.mendingReactionTicks;
            return;
        }
        // already on a burst: stop at the configured size — BUT at critical
        // health (retreat tier 5) keep going until everything is mended.
        if (!atFloor && b.mendBurst >= plugin.mendingBurst) {
            b.mendBurst = 0;
            b.mendCooldown = plugin.mendingBurstPause; // enforced pause off target
            return;
        }

        b.mendBurst++;
        consumeOne(b, xpSlot);
        ItemStack held = new ItemStack(Material.EXPERIENCE_BOTTLE, 1);
        showInMainHand(b, held, 6);

        Location mouth = b.zombie.getLocation().clone().add(0, 1.4, 0);
        // face down before the throw
        try { b.zombie.lookAt(b.zombie.getLocation().clone().add(0, -1.0, 0)); } catch (Throwable ignored) {}
        try {
            ThrownExpBottle tb = (ThrownExpBottle) b.zombie.getWorld().spawn(mouth, ThrownExpBottle.class);
            tb.setShooter(b.zombie);
            // nearly straight down
            tb.setVelocity(new Vector(
                    (rng.nextDouble() - 0.5) * 0.08,
                    -0.45,
                    (rng.nextDouble() - 0.5) * 0.08));
        } catch (Throwable t) {
            // The bottle has already been consumed, so the repair is applied directly instead.
            repairMendingGear(b); // fallback if the entity can't spawn
        }
        // throw rate from the configured clicks per second, at least 3 ticks apart
        b.mendCooldown = Math.max(3, (int) (20.0 / plugin.mendingCps));
    }

    private void repairMendingGear(BotRecord b) {
        EntityEquipment eq = b.zombie.getEquipment();
        if (eq == null) return;
        // Each mended piece gets up to this many points back, at least 1.
        int pool = Math.max(1, plugin.mendingRepairPerBottle);
        eq.setHelmet(mendItem(eq.getHelmet(), pool));
        eq.setChestplate(mendItem(eq.getChestplate(), pool));
        eq.setLeggings(mendItem(eq.getLeggings(), pool));
        eq.setBoots(mendItem(eq.getBoots(), pool));
        eq.setItemInOffHand(mendItem(eq.getItemInOffHand(), pool));
        // main hand: a saved hand item takes precedence; fall back to equipment
        if (b.savedHandItem != null) {
            b.savedHandItem = mendItem(b.savedHandItem, pool);
        } else if (b.savedMainHand != null) {
            b.savedMainHand = mendItem(b.savedMainHand, pool);
        } else {
            eq.setItemInMainHand(mendItem(eq.getItemInMainHand(), pool));
        }
        playSoundSafe(b.zombie.getWorld(), b.zombie.getLocation(), "ENTITY_EXPERIENCE_ORB_PICKUP", 0.7f, 1.0f);
    }

    private ItemStack mendItem(ItemStack it, int pool) {
        if (it == null || it.getType() == Material.AIR || !hasMending(it)) return it;
        try {
            if (!(it.getItemMeta() instanceof Damageable dmg)) return it;
            if (dmg.getDamage() <= 0) return it;
            // Damage is clamped at 0. For example, damage 10 with a pool of 25 ends at 0.
            dmg.setDamage(Math.max(0, dmg.getDamage() - pool));
            it.setItemMeta(dmg);
        } catch (Throwable ignored) {}
        return it;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onExpBottle(ExpBottleEvent e) {
        ThrownExpBottle tb = e.getEntity();
        if (tb == null) return;
        if (!(tb.getShooter() instanceof Zombie shooter)) return;
        String key = entityToBotKey.get(shooter.getUniqueId());
        if (key == null) return;
        BotRecord b = bots.get(key);
        if (b == null) return;
        // The bottle spawns no orbs; the repair is done directly on this bot instead.
        e.setExperience(0); // no loose orbs; the bot's gear is repaired directly
        repairMendingGear(b);
    }

    // ==========================================
    // SPLASH POTIONS
    // ==========================================

    private static PotionEffectType effectType(String... names) {
        for (String n : names) {
            try {
                Object o = PotionEffectType.class.getField(n).get(null);
                if (o instanceof PotionEffectType t) return t;
            } catch (Throwable ignored) {}
            try {
                Object o = PotionEffectType.class.getMethod("getByName", String.class).invoke(null, n);
                if (o instanceof PotionEffectType t) return t;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private List<PotionEffect> readPotion(ItemStack it) {
        List<PotionEffect> out = new ArrayList<>();
        try {
            ItemMeta pm = it.getItemMeta();
            if (pm == null) return out;

            // custom potions first (whatever the game version)
            try {
                Object custom = pm.getClass().getMethod("getCustomEffects").invoke(pm);
                if (custom instanceof List<?> list) {
                    for (Object o : list) if (o instanceof PotionEffect pe) out.add(pe);
                }
            } catch (Throwable ignored) {}
            // Custom effects take precedence over the base potion type.
            if (!out.isEmpty()) return out;

            String key = null;
            boolean upgraded = false, extended = false;
            try {
                Object pt = pm.getClass().getMethod("getBasePotionType").invoke(pm);
                if (pt != null) key = pt.toString();
            } catch (Throwable ignored) {}
            // This is the older base-data path, which also carries the upgraded and extended
            // flags.
            if (key == null) {
                try {
                    Object pd = pm.getClass().getMethod("getBasePotionData").invoke(pm);
                    if (pd != null) {
                        Object t = pd.getClass().getMethod("getType").invoke(pd);
                        key = t == null ? null : t.toString();
                        upgraded = Boolean.TRUE.equals(pd.getClass().getMethod("isUpgraded").invoke(pd));
                        extended = Boolean.TRUE.equals(pd.getClass().getMethod("isExtended").invoke(pd));
                    }
                } catch (Throwable ignored) {}
            }
            if (key == null) return out;

            // Locale.ROOT keeps the case mapping independent of the server locale.
            String k = key.toUpperCase(java.util.Locale.ROOT);
            if (k.contains("STRONG")) upgraded = true;
            if (k.contains("LONG")) extended = true;

            PotionEffectType t = null;
            int dur = 180;
            // These are substring tests and the first match wins, so STRONG_STRENGTH and
            // LONG_STRENGTH both resolve to strength. Healing and unknown types yield an empty
            // list.
            if      (k.contains("STRENGTH"))         { t = effectType("STRENGTH","INCREASE_DAMAGE"); }
            else if (k.contains("SWIFT") || k.contains("SPEED")) { t = effectType("SPEED"); }
            else if (k.contains("REGEN"))            { t = effectType("REGENERATION"); dur = 45; }
            else if (k.contains("FIRE_RESISTANCE"))  { t = effectType("FIRE_RESISTANCE"); }
            else if (k.contains("LEAPING"))          { t = effectType("JUMP_BOOST","JUMP"); }
            else if (k.contains("INVISIBILITY"))     { t = effectType("INVISIBILITY"); }
            else if (k.contains("NIGHT_VISION"))     { t = effectType("NIGHT_VISION"); }
            else if (k.contains("SLOW_FALLING"))     { t = effectType("SLOW_FALLING"); dur = 90; }
            else if (k.contains("WATER_BREATHING"))  { t = effectType("WATER_BREATHING"); }
            else if (k.contains("HEALING"))          { t = null; } // instant heal handled in applyPotion
            else return out;
            if (t == null) return out;
            // Extended multiplies the base seconds by 8/3 and upgraded halves them, using integer
            // maths. Strength at 180 s becomes 480 s extended or 90 s upgraded. Regeneration at 45
            // s becomes 120 s or 22 s. The result is in seconds and is turned into ticks below,
            // with amplifier 1 only when upgraded.
            int d = extended ? dur * 8 / 3 : (upgraded ? dur / 2 : dur);
            out.add(new PotionEffect(t, d * 20, upgraded ? 1 : 0, false, true));
        } catch (Throwable ignored) {}
        return out;
    }

    private boolean isHealingPotion(ItemStack it) {
        try {
            ItemMeta pm = it.getItemMeta();
            if (pm == null) return false;
            Object pt = null;
            try { pt = pm.getClass().getMethod("getBasePotionType").invoke(pm); } catch (Throwable ignored) {}
            if (pt == null) {
                try {
                    Object pd = pm.getClass().getMethod("getBasePotionData").invoke(pm);
                    if (pd != null) pt = pd.getClass().getMethod("getType").invoke(pd);
                } catch (Throwable ignored) {}
            }
            return pt != null && pt.toString().toUpperCase(java.util.Locale.ROOT).contains("HEALING");
        } catch (Throwable ignored) {}
        return false;
    }

    // Records the bot's own regeneration timer and level and shows a matching
    // Regeneration effect.
    private void grantRegen(BotRecord b, int seconds, int potionLevel) {
        // Durations of 0 or less are ignored.
        int ticks = seconds * 20;
        if (ticks <= 0) return;
        // Length and level are kept independently. For example, 200 ticks at level 0 followed by 5
        // s at level 1 leaves 200 ticks at level 1.
        b.regenTicksLeft = Math.max(b.regenTicksLeft, ticks); // keep longest
        b.regenAmp = Math.max(b.regenAmp, potionLevel);       // keep strongest
        PotionEffectType rt = effectType("REGENERATION");
        if (rt != null) {
            try {
                b.zombie.addPotionEffect(new PotionEffect(rt, ticks, potionLevel, false, true));
            } catch (Throwable ignored) {}
        }
    }

    // True if the bot already has any of these buffs — used when a potion's
    // effects can't be read, so it isn't thrown on top of an active buff.
    private boolean hasAnyBuffActive(BotRecord b) {
        // Both names of a renamed effect are listed, so either constant matches.
        for (String key : new String[]{"STRENGTH", "INCREASE_DAMAGE", "SPEED",
                "REGENERATION", "FIRE_RESISTANCE", "JUMP_BOOST", "JUMP", "ABSORPTION",
                "RESISTANCE", "DAMAGE_RESISTANCE"}) {
            PotionEffectType pt = effectType(key);
            try { if (pt != null && b.zombie.hasPotionEffect(pt)) return true; }
            catch (Throwable ignored) {}
        }
        return false;
    }

    // Throws a splash potion straight down onto the bot. Falls back to an
    // instant self-apply if the throw can't run.
    private void tickPotions(BotRecord b) {
        if (!plugin.usePotions) return;
        if (b.potionCooldown > 0) return;
        if (!handFree(b)) return;
        if (b.maceState != 0) return;
        if (b.targets.isEmpty()) return;

        // Max health is floored at 1 so the division never divides by zero.
        double hpFrac = b.zombie.getHealth() / Math.max(getMaxHp(b), 1);

        // first usable splash potion: healing only at/below the health threshold,
        // any other potion only if none of its effects is already active
        int slot = -1;
        // The first usable potion in slot order wins. Healing potions are only eligible at or
        // below the health threshold.
        for (int s = 6; s < 45; s++) {
            ItemStack it = b.gui.getItem(s);
            if (it == null || it.getType() != Material.SPLASH_POTION) continue;
            if (isHealingPotion(it)) {
                if (hpFrac <= plugin.potionHealthThreshold) { slot = s; break; }
                continue;
            }
            // already buffed by this? skip — never throw a duplicate
            List<PotionEffect> cand = readPotion(it);
            boolean already = false;
            if (cand.isEmpty()) {
                // When a potion's effects can't be read, it is thrown only if none of the listed
                // buffs is active.
                already = hasAnyBuffActive(b); // unknown effect: don't dupe if any buff is up
            } else {
                for (PotionEffect pe : cand) {
                    try {
                        if (b.zombie.hasPotionEffect(pe.getType())) { already = true; break; }
                    } catch (Throwable ignored) {}
                }
            }
            if (!already) { slot = s; break; }
        }
        if (slot < 0) return;

        // The thrown copy is taken before consumeOne, so a change to the slot's stack does not
        // alter it.
        ItemStack thrown = b.gui.getItem(slot).clone();
        thrown.setAmount(1);
        consumeOne(b, slot);
        showInMainHand(b, thrown, 10);

        // look straight down so the potion lands on the bot itself
        try { b.zombie.lookAt(b.zombie.getLocation().clone().add(0, -1.0, 0)); }
        catch (Throwable ignored) {}

        // The throw starts at 1.4 blocks above the feet and heads downward with a little random
        // drift, so it lands on the bot.
        Location throwFrom = b.zombie.getLocation().clone().add(0, 1.4, 0);
        boolean thrownOk = false;
        try {
            ThrownPotion tp = (ThrownPotion) b.zombie.getWorld().spawn(throwFrom, ThrownPotion.class);
            tp.setItem(thrown);
            tp.setShooter(b.zombie);
            tp.setVelocity(new Vector(
                    (rng.nextDouble() - 0.5) * 0.05,
                    -0.5,
                    (rng.nextDouble() - 0.5) * 0.05));
            thrownOk = true;
        } catch (Throwable t) {
            thrownOk = false;
        }
        if (!thrownOk) {
            applyPotion(b, thrown); // fallback: instant self-apply
        }
        b.potionCooldown = 40; // ~2s between splashes
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPotionSplash(PotionSplashEvent e) {
        ThrownPotion tp = e.getPotion();
        if (tp == null) return;
        if (!(tp.getShooter() instanceof Zombie shooter)) return;
        String key = entityToBotKey.get(shooter.getUniqueId());
        if (key == null) return;
        BotRecord b = bots.get(key);
        if (b == null) return;

        // read the effects BEFORE cancelling
        Collection<PotionEffect> effs = null;
        try { effs = tp.getEffects(); } catch (Throwable ignored) {}
        // A splash with no readable effects is treated as ours, and so is one carrying any regen,
        // heal, harm or instant effect. Anything else returns here and vanilla splash handling is
        // left in place.
        boolean fromHere = (effs == null || effs.isEmpty()) ? true : false;
        if (effs != null) {
            for (PotionEffect pe : effs) {
                String k = pe.getType() == null ? "" : String.valueOf(pe.getType()).toUpperCase(java.util.Locale.ROOT);
                if (k.contains("REGEN") || k.contains("HEAL") || k.contains("HARM") || k.contains("INSTANT")) {
                    fromHere = true;
                    break;
                }
            }
        }
        if (!fromHere) return; // no regen/heal/harm effect — vanilla splash handles it

        // Cancelling stops the splash from reaching any other entity. Every effect of this potion
        // is applied to the bot below, including ones that vanilla would otherwise have handled.
        e.setCancelled(true); // the effects are applied to the bot below instead
        playSoundSafe(b.zombie.getWorld(), b.zombie.getLocation(), "ENTITY_SPLASH_POTION_BREAK", 1.0f, 1.0f);

        if (effs == null || effs.isEmpty()) {
            // no readable effects — fall back to the thrown item
            ItemStack it = null;
            // getItem is reached by reflection, and a failure leaves null, which applyPotion only
            // answers with a sound.
            try { it = (ItemStack) tp.getClass().getMethod("getItem").invoke(tp); } catch (Throwable ignored) {}
            applyPotion(b, it);
            return;
        }

        for (PotionEffect pe : effs) {
            String k = pe.getType() == null ? "" : String.valueOf(pe.getType()).toUpperCase(java.util.Locale.ROOT);
            if (k.contains("REGEN")) {
                grantRegen(b, Math.max(1, pe.getDuration() / 20), pe.getAmplifier());
            } else if (k.contains("HEAL") || (k.contains("INSTANT") && !k.contains("DAMAGE"))) {
                double heal = pe.getAmplifier() >= 1 ? 8.0 : 4.0;
                b.zombie.setHealth(Math.min(b.zombie.getHealth() + heal, getMaxHp(b)));
            } else if (k.contains("HARM") || k.contains("DAMAGE")) {
                // do nothing to self
            } else {
                try { b.zombie.addPotionEffect(pe); } catch (Throwable ignored) {}
            }
        }
    }

    private void applyPotion(BotRecord b, ItemStack it) {
        Location loc = b.zombie.getLocation();
        playSoundSafe(b.zombie.getWorld(), loc, "ENTITY_SPLASH_POTION_BREAK", 1.0f, 1.0f);
        if (it == null) return;

        boolean applied = false;
        for (PotionEffect pe : readPotion(it)) {
            applyEffectSmart(b, pe);
            applied = true;
        }
        // A healing potion with readable custom effects gets those effects and also the instant
        // heal below.
        if (applied && !isHealingPotion(it)) return;

        // instant healing (not in the effect list) — heal directly
        if (isHealingPotion(it)) {
            boolean strong = false;
            try {
                ItemMeta pm = it.getItemMeta();
                Object pt = null;
                try { pt = pm.getClass().getMethod("getBasePotionType").invoke(pm); } catch (Throwable ignored) {}
                if (pt == null) {
                    Object pd = pm.getClass().getMethod("getBasePotionData").invoke(pm);
                    if (pd != null) strong = Boolean.TRUE.equals(pd.getClass().getMethod("isUpgraded").invoke(pd));
                } else {
                    strong = pt.toString().toUpperCase(java.util.Locale.ROOT).contains("STRONG");
                }
            } catch (Throwable ignored) {}
            double heal = strong ? 8.0 : 4.0;
            b.zombie.setHealth(Math.min(b.zombie.getHealth() + heal, getMaxHp(b)));
            return;
        }
        // fallback: treat as a generic effect potion
        for (PotionEffect pe : readPotion(it)) applyEffectSmart(b, pe);
    }

    private void applyEffectSmart(BotRecord b, PotionEffect pe) {
        String k = pe.getType() == null ? "" : String.valueOf(pe.getType()).toUpperCase(java.util.Locale.ROOT);
        if (k.contains("REGEN")) {
            // regeneration goes through the bot's own regen timer
            grantRegen(b, Math.max(1, pe.getDuration() / 20), pe.getAmplifier());
        } else {
            try { b.zombie.addPotionEffect(pe); } catch (Throwable ignored) {}
        }
    }

}
