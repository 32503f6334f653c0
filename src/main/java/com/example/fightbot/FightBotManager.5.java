package com.example.fightbot;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.Disguise;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class FightBotManager implements Listener {

    private final FightBotPlugin plugin;
    private final Random rng = new Random();

    /**
     * Equipment is cloned up front because re-disguising can clear it; the copies are put back
     * even if the disguise calls throw.
     */
    private void applyDisguise(BotRecord b, boolean hidden) {
        EntityEquipment eq = b.zombie.getEquipment();
        ItemStack h = null, c = null, l = null, bo = null, off = null, main = null;
        if (eq != null) {
            h = cloneItem(eq.getHelmet()); c = cloneItem(eq.getChestplate()); l = cloneItem(eq.getLeggings()); bo = cloneItem(eq.getBoots());
            off = cloneItem(eq.getItemInOffHand()); main = cloneItem(eq.getItemInMainHand());
        }
        try {
            // Each disguise call has its own try so one failing setter does not stop the rest;
            // when hidden, the name is turned off and the disguise is made invisible.
            try { DisguiseAPI.undisguiseToAll(b.zombie); } catch (Throwable ignored) {}
            me.libraryaddict.disguise.disguisetypes.PlayerDisguise pd = new me.libraryaddict.disguise.disguisetypes.PlayerDisguise(b.name);
            try { pd.setNameVisible(!hidden); } catch (Throwable ignored) {}
            try { pd.setDisplayedInTab(true); } catch (Throwable ignored) {}
            try { pd.setReplaceSounds(true); } catch (Throwable ignored) {}
            try { pd.getWatcher().setInvisible(hidden); } catch (Throwable ignored) {}
            DisguiseAPI.disguiseToAll(b.zombie, pd);
        } catch (Throwable ignored) {}
        // Re-disguising can clear the equipment, so restore the saved copies
        if (eq != null) {
            eq.setHelmet(h); eq.setChestplate(c); eq.setLeggings(l); eq.setBoots(bo);
            eq.setItemInOffHand(off); eq.setItemInMainHand(main);
        }
    }

    /**
     * Returns null when the bot has no disguise or its watcher is not a LivingWatcher, so callers
     * skip the arm pose.
     */
    private me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher livingWatcher(BotRecord b) {
        try {
            Disguise dg = DisguiseAPI.getDisguise(b.zombie);
            if (dg == null) return null;
            if (dg.getWatcher() instanceof me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher lw) return lw;
        } catch (Throwable ignored) {}
        return null;
    }

    private void setOffhandRaised(BotRecord b, boolean raised) {
        me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher lw = livingWatcher(b);
        if (lw != null) try { lw.setOffhandRaised(raised); } catch (Throwable ignored) {}
    }

    private void setMainHandRaised(BotRecord b, boolean raised) {
        me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher lw = livingWatcher(b);
        if (lw != null) try { lw.setMainHandRaised(raised); } catch (Throwable ignored) {}
    }

    /* ---------- GUI helpers ---------- */
    private static final java.util.function.Predicate<Material> IS_FOOD    = FightBotManager.FOODS::containsKey;
    private static final java.util.function.Predicate<Material> IS_AXE     = m -> m != null && m.name().endsWith("_AXE");
    private static final java.util.function.Predicate<Material> IS_WEB     = m -> m == Material.COBWEB;
    private static final java.util.function.Predicate<Material> IS_PEARL   = m -> m == Material.ENDER_PEARL;
    private static final java.util.function.Predicate<Material> IS_BUCKET  = m -> m == Material.WATER_BUCKET;
    private static final java.util.function.Predicate<Material> IS_MACE    = m -> m != null && m.name().equals("MACE");
    private static final java.util.function.Predicate<Material> IS_WIND    = m -> m != null && m.name().equals("WIND_CHARGE");
    private static final java.util.function.Predicate<Material> IS_ELYTRA  = m -> m == Material.ELYTRA;
    private static final java.util.function.Predicate<Material> IS_OBSIDIAN = m -> m == Material.OBSIDIAN;
    private static final java.util.function.Predicate<Material> IS_CRYSTAL  = m -> m == Material.END_CRYSTAL;
    private static final java.util.function.Predicate<Material> IS_PICKAXE  = m -> m != null && m.name().endsWith("_PICKAXE");

    /**
     * The GUI has 45 slots (0 to 44); out-of-range slots count as not stocked.
     */
    private boolean slotStocked(BotRecord b, int slot, java.util.function.Predicate<Material> isType) {
        if (slot < 0 || slot > 44) return false;
        ItemStack it = b.gui.getItem(slot); return it != null && it.getType() != Material.AIR && isType.test(it.getType());
    }

    /**
     * Only fills an empty slot, moving the whole stack from the first matching slot in 14 to 44
     * (the reserve area), which is then cleared.
     */
    private void restockSlot(BotRecord b, int slot, java.util.function.Predicate<Material> isType) {
        if (slot < 0 || slot > 44) return;
        ItemStack cur = b.gui.getItem(slot);
        if (cur != null && cur.getType() != Material.AIR) return;
        for (int i = 14; i < 45; i++) {
            ItemStack s = b.gui.getItem(i);
            if (s != null && s.getType() != Material.AIR && isType.test(s.getType())) {
                b.gui.setItem(slot, s); b.gui.setItem(i, null); return;
            }
        }
    }

    /**
     * Takes one item; the last one clears the slot. A null slot is a no-op, so callers may consume
     * from an empty slot without checking.
     */
    private void consumeOne(BotRecord b, int slot) {
        if (slot < 0 || slot > 44) return;
        ItemStack it = b.gui.getItem(slot);
        if (it == null) return;
        if (it.getAmount() > 1) it.setAmount(it.getAmount() - 1);
        else b.gui.setItem(slot, null);
    }

    private boolean hasFood(BotRecord b) {
        if (slotStocked(b, plugin.foodSlot, IS_FOOD)) return true;
        for (int i = 14; i < 45; i++) { ItemStack it = b.gui.getItem(i); if (it != null && FOODS.containsKey(it.getType())) return true; }
        return false;
    }

    /** Enter a retreat tier: end any mace or crystal attack, drop the target, tag the tier, reset tierTicks. */
    private void enterRetreat(BotRecord b, int tier) {
        endMace(b); endCrystal(b);
        b.healing = true; b.retreatTier = tier; b.tierTicks = 0; b.zombie.setTarget(null);
    }

    /**
     * Place a cobweb block at the given block if it's empty AND sits on a solid block
     * (so it doesn't float).
     * @return true if a web was placed.
     */
    private boolean placeWebAt(org.bukkit.block.Block target) {
        if (target == null) return false;
        Material tt = target.getType();
        // Only AIR and CAVE_AIR count as empty; any other block, including other air types, blocks
        // placement.
        if (tt != Material.AIR && tt != Material.CAVE_AIR) return false;
        org.bukkit.block.Block below = target.getLocation().clone().add(0, -1, 0).getBlock();
        if (below == null || !isSolid(below.getType())) return false;
        target.setType(Material.COBWEB);
        return true;
    }
    private void throwPearl(BotRecord b, Vector dir) {
        int ss = findAnywhere(b, IS_PEARL);
        if (ss < 0) return;
        // Reject throws that would hit a block immediately in front of the throw point.
        Location up = b.zombie.getLocation().clone().add(0, 1.5, 0);
        // Normalises dir; lengths under 0.01 divide by 0.01 instead, so a zero vector stays zero
        // rather than becoming NaN.
        Vector nd = dir.clone(); nd.multiply(1.0 / Math.max(nd.length(), 0.01));
        boolean tightFacing = false;
        // Probes at about 0.9, 1.5 and 2.1 blocks ahead; the vertical offset is clamped to ±0.5 so
        // steep throws are still checked near head height.
        for (double s = 0.9; s <= 2.1; s += 0.6) {
            org.bukkit.block.Block b0 = up.clone().add(nd.getX()*s, Math.max(-0.5, Math.min(0.5, nd.getY()*s)), nd.getZ()*s).getBlock();
            if (b0 != null && isSolid(b0.getType())) { tightFacing = true; break; }
        }
        // A blocked throw returns before anything is used, so no pearl is consumed and no cooldown
        // starts.
        if (tightFacing) return; // wall in front
        try {
            EnderPearl p = b.zombie.getWorld().spawn(up, EnderPearl.class);
            p.setShooter(b.zombie);
            p.setVelocity(dir);
            b.zombie.getWorld().playSound(up, Sound.ENTITY_ENDER_PEARL_THROW, 1f, 1f);
        } catch (Throwable ignored) {}
        // The pearl and cooldown are charged even if spawning threw.
        consumeOne(b, ss);
        b.pearlCooldown = plugin.pearlCooldownTicks;
    }

    private void endAxeSwap(BotRecord b) {
        // Nothing to undo unless a weapon was saved or the swap timer is still running.
        if (b.savedWeapon == null && b.axeSwapTicks <= 0) return;
        EntityEquipment eq = b.zombie.getEquipment();
        if (eq != null) {
            ItemStack current = eq.getItemInMainHand();
            if (current != null && current.getType() != Material.AIR && IS_AXE.test(current.getType())) {
                // The axe goes back to axeSlot if that slot is null, otherwise to the first null
                // reserve slot, otherwise it is dropped at the bot's feet.
                if (plugin.axeSlot >= 0 && b.gui.getItem(plugin.axeSlot) == null) b.gui.setItem(plugin.axeSlot, current);
                else {
                    boolean moved = false;
                    for (int i = 14; i < 45 && !moved; i++) if (b.gui.getItem(i) == null) { b.gui.setItem(i, current); moved = true; }
                    if (!moved) b.zombie.getWorld().dropItemNaturally(b.zombie.getLocation(), current);
                }
            }
            // Restores the saved weapon; a null savedWeapon leaves the main hand empty.
            eq.setItemInMainHand(b.savedWeapon);
        }
        b.savedWeapon = null;
        b.axeSwapTicks = 0;
    }

    /** Cache resolved Sound constants by name so reflection runs once. */
    private final Map<String, Sound> soundCache = new HashMap<>();
    private void playSoundSafe(org.bukkit.World w, Location l, String name, float vol, float pit) {
        try {
            // Resolve the constant by name via reflection; unknown names are cached as null.
            String key = name;
            // A name cached as null is known to be missing, so reflection is skipped; only names
            // never seen are looked up.
            Sound s = soundCache.containsKey(key) ? soundCache.get(key) : null;
            if (s == null && !soundCache.containsKey(key)) {
                Sound resolved = null;
                // Names are read as public static fields of Sound, so a name the running server
                // lacks resolves to null and plays nothing.
                try { resolved = (Sound) Sound.class.getField(key).get(null); } catch (Throwable ignored) {}
                soundCache.put(key, resolved);
                s = resolved;
            }
            if (s != null && w != null) w.playSound(l, s, vol, pit);
        } catch (Throwable ignored) {}
    }
    /** Cache resolved Particle enums by name so reflection runs once. */
    private final java.util.Map<String, Particle> particleCache = new java.util.HashMap<>();
    private void particleSafe(org.bukkit.World w, Location l, String name, int cnt, double ox, double oy, double oz, double spd) {
        try {
            Particle p = particleCache.containsKey(name) ? particleCache.get(name) : null;
            if (p == null && !particleCache.containsKey(name)) {
                Particle resolved = null;
                // Same scheme as playSoundSafe: unknown particle names are cached as null and
                // silently skipped.
                try { resolved = (Particle) Particle.class.getField(name).get(null); } catch (Throwable ignored) {}
                particleCache.put(name, resolved);
                p = resolved;
            }
            if (p != null && w != null) w.spawnParticle(p, l, cnt, ox, oy, oz, spd);
        } catch (Throwable ignored) {}
    }
    private boolean hasEnchant(ItemStack item, String needle) {
        // Match against the enchantment's string form, which contains its key
        try {
            java.util.Map<Enchantment, Integer> m = item.getEnchantments();
            if (m == null) return false;
            java.util.Iterator<Enchantment> it = m.keySet().iterator();
            while (it.hasNext()) {
                Enchantment e = it.next();
                // The needle must be lowercase because only the enchantment's string is
                // lowercased; any exception counts as no match.
                if (e != null && e.toString().toLowerCase().contains(needle)) return true;
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }

    private void stashOrDrop(BotRecord me, ItemStack stack) {
        boolean moved = false;
        // Only the reserve slots 14 to 44 are tried; if none is null the stack is dropped at the
        // bot.
        for (int i = 14; i < 45; i++) if (me.gui.getItem(i) == null) { me.gui.setItem(i, stack); moved = true; break; }
        if (!moved) me.zombie.getWorld().dropItemNaturally(me.zombie.getLocation(), stack);
    }

    /** Pearl launch plus wind charge burst, then a mace dive. */
    private void startMaceAerial(BotRecord me) {
        // maceState 1 marks the launch phase; beginMaceDive moves it to 2 and a dead or invalid
        // bot resets it to 0.
        me.maceState = 1; me.windChain = 0;
        try { me.zombie.lookAt(me.zombie.getLocation().clone().add(0, 10, 0)); } catch (Throwable ignored) {}
        // Launch: ender pearl straight up, burst follows after a short delay
        Location start = me.zombie.getLocation().clone().add(0, 1.5, 0);
        EnderPearl launched = null;
        try {
            launched = me.zombie.getWorld().spawn(start, EnderPearl.class);
            launched.setShooter(me.zombie);
            // Adds at most ±0.03 horizontal jitter to the 1.35 upward pearl speed.
            double dx = (rng.nextDouble() - 0.5) * 0.06;
            double dz = (rng.nextDouble() - 0.5) * 0.06;
            Vector vel = new Vector(dx, 1.35, dz);
            launched.setVelocity(vel);
            me.zombie.getWorld().playSound(start, Sound.ENTITY_ENDER_PEARL_THROW, 1f, 1f);
        } catch (Throwable ignored) {}
        // Use up one pearl from the inventory
        int ps = findAnywhere(me, IS_PEARL);
        if (ps >= 0) consumeOne(me, ps);
        final EnderPearl ldRocket = launched;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Runs 8 ticks after the launch; a bot that died meanwhile just clears the mace state.
            if (!me.zombie.isValid() || me.zombie.isDead()) { me.maceState = 0; return; }
            consumeOne(me, plugin.windSlot);
            showInMainHand(me, new ItemStack(Material.WIND_CHARGE, 1), 6);
            try {
                // Wind charge fired upward, removed shortly after
                org.bukkit.entity.WindCharge wc = (org.bukkit.entity.WindCharge)
                    me.zombie.getWorld().spawn(me.zombie.getLocation().clone().add(0, 1.6, 0),
                        org.bukkit.entity.WindCharge.class);
                wc.setVelocity(new Vector(0, 1.8, 0));
                // The wind charge is removed after 9 ticks, whether or not it hit anything.
                Bukkit.getScheduler().runTaskLater(plugin, () -> { try { if (wc.isValid()) wc.remove(); } catch (Throwable ignored) {} }, 9L);
            } catch (Throwable ignored) {}
            // Take the pearl's position and play the burst effects
            Location pos = null;
            // The pearl is removed before it can land, and the bot is moved to the pearl's
            // position by hand.
            if (ldRocket != null && ldRocket.isValid()) { pos = ldRocket.getLocation().clone(); ldRocket.remove(); }
            playSoundSafe(me.zombie.getWorld(), me.zombie.getLocation(), "ENTITY_WIND_CHARGE_WIND_BURST", 1f, 1f);
            particleSafe(me.zombie.getWorld(), pos != null ? pos : me.zombie.getLocation().clone().add(0,1,0),
                "GUST", 10, 0.4, 0.4, 0.4, 0.02);
            // Move the landing point up out of solid blocks, then teleport there
            if (pos != null) {
                // Raises the landing point by up to 3 blocks while the feet or head block is
                // solid.
                for (int i = 0; i < 3; i++) {
                    org.bukkit.block.Block cb = pos.getBlock();
                    org.bukkit.block.Block above = pos.clone().add(0,1,0).getBlock();
                    if ((cb != null && isSolid(cb.getType())) || (above != null && isSolid(above.getType()))) { pos.add(0,1,0);
                    } else break;
                }
                me.zombie.teleport(pos);
            }
            // Start the dive, gliding if an elytra is available
            me.maceStartY = me.zombie.getLocation().getY();
            beginMaceDive(me, findAnywhere(me, IS_ELYTRA) >= 0);
        }, 8L);
    }

    /** Wind charge jump toward the target, then a mace dive without gliding. */
    private void startMaceWindJump(BotRecord me, Player target) {
        me.maceState = 1; me.windChain = 0;
        consumeOne(me, plugin.windSlot);
        try { me.zombie.lookAt(me.zombie.getLocation().clone().add(0, 10, 0)); } catch (Throwable ignored) {}
        playSoundSafe(me.zombie.getWorld(), me.zombie.getLocation(), "ENTITY_WIND_CHARGE_WIND_BURST", 1f, 1.2f);
        Location t = target.getLocation(), l = me.zombie.getLocation();
        double hx = t.getX() - l.getX(), hz = t.getZ() - l.getZ();
        // h is floored at 0.01 so a target straight below does not divide by zero.
        double h = Math.sqrt(hx*hx + hz*hz); if (h < 0.01) h = 0.01;
        // Example: target 10 east gives velocity (0.4, 1.15, 0).
        me.zombie.setVelocity(new Vector(hx / h * 0.4, 1.15, hz / h * 0.4));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!me.zombie.isValid() || me.zombie.isDead()) { me.maceState = 0; return; }
            me.maceStartY = me.zombie.getLocation().getY();
            beginMaceDive(me, /*glide*/false);
        }, 8L);
    }

    private void beginMaceDive(BotRecord me, boolean glide) {
        me.maceState = 2; me.maceGlide = glide; me.maceHighTicks = 0;
        if (glide) {
            // Swap an elytra into the chest slot; the old chestplate is kept until the strike.
            EntityEquipment eq = me.zombie.getEquipment();
            int es = findAnywhere(me, IS_ELYTRA);
            if (eq != null && es >= 0) {
                me.maceSavedChest = cloneItem(eq.getChestplate());
                eq.setChestplate(me.gui.getItem(es)); me.gui.setItem(es, null);
                try { me.zombie.setGliding(true); } catch (Throwable ignored) {}
            } else me.maceGlide = false;
        }
        // Cancels any previous dive task so only one timer drives the bot.
        if (me.maceTask != null) me.maceTask.cancel();
        // glideT[0] counts elapsed ticks (+2 per 2-tick run); glideT[1] is the earliest tick the
        // next strike may land.
        final int[] glideT = {0, 0}; // elapsed, nextHit
        me.maceTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            glideT[0] += 2;
            if (!me.zombie.isValid() || me.zombie.isDead() || me.maceState != 2) { endMace(me); return; }
            // Gives up after 140 ticks (7 seconds).
            if (glideT[0] > 140) { endMace(me); return; }
            Player pl = nearestTarget(me); if (pl == null || pl.isDead()) { endMace(me); return; }
            Location l = me.zombie.getLocation(), t = pl.getLocation();
            try { me.zombie.lookAt(pl); } catch (Throwable ignored) {}
            boolean noGroundBelow = true;
            // Checks 1 to 8 blocks below for ground.
            for (int up = 1; up <= 8; up++) {
                org.bukkit.block.Block b = l.clone().add(0, -up, 0).getBlock();
                if (b != null && isSolid(b.getType())) { noGroundBelow = false; break; }
            }
            double dist = l.distance(t);
            // Over open air more than 3 blocks above the target, or more than 30 away, the bot
            // drifts toward the target at 0.5 and sinks slowly; it stops on landing or past 40
            // blocks.
            if ((noGroundBelow && l.getY() > t.getY() + 3.0) || dist > 30) {
                Vector tp = t.toVector().subtract(l.toVector()).normalize().multiply(0.5);
                me.zombie.setVelocity(new Vector(tp.getX(), -0.1, tp.getZ()));
                if (me.zombie.isOnGround() || dist > 40) endMace(me);
                return;
            }
            if (me.maceGlide) {
                // A target more than 2 blocks higher makes the bot fly level toward it; more than
                // 40 such ticks in a row ends the dive.
                if (t.getY() > l.getY() + 2.0) { me.maceHighTicks += 2;
                    Vector hv = t.clone().toVector().subtract(l.toVector());
                    double ll2 = Math.max(Math.sqrt(hv.getX()*hv.getX() + hv.getZ()*hv.getZ()), 0.01);
                    me.zombie.setVelocity(new Vector(hv.getX()/ll2 * 1.05, -0.05, hv.getZ()/ll2 * 1.05));
                    if (me.maceHighTicks > 40) { endMace(me); return; }
                } else { me.maceHighTicks = 0;
                    Vector aim = t.clone().add(0, 0.6, 0).toVector().subtract(l.toVector()).normalize();
                    // Vertical speed is kept between -0.7 and -0.05, so the glide always descends;
                    // the aim point is 0.6 above the target's feet.
                    double dy = Math.max(-0.7, Math.min(aim.getY() * 0.9, -0.05));
                    me.zombie.setVelocity(new Vector(aim.getX() * 1.05, dy, aim.getZ() * 1.05));
                }
            } else {
                // Nudge the falling bot sideways toward the target
                double dx = t.getX() - l.getX(), dz = t.getZ() - l.getZ();
                double ll2 = Math.max(Math.sqrt(dx*dx + dz*dz), 0.01);
                Vector v0 = me.zombie.getVelocity();
                // Without an elytra only a 0.06 sideways nudge is added; vertical speed is left to
                // gravity.
                me.zombie.setVelocity(new Vector(v0.getX() + dx/ll2 * 0.06, v0.getY(), v0.getZ() + dz/ll2 * 0.06));
            }
            // A strike needs 3.4 blocks or less and the bot no more than 0.5 below the target;
            // after one, the next waits 12 ticks.
            if (glideT[0] >= glideT[1] && l.distance(t) < 3.4 && l.getY() > t.getY() - 0.5) {
                // false means the mace attack was ended, so this run stops here.
                if (!maceStrike(me, pl)) return;
                glideT[1] = glideT[0] + 12;
            }
        }, 2L, 2L);
    }

    private boolean maceStrike(BotRecord me, Player pl) {
        EntityEquipment eq = me.zombie.getEquipment();
        if (eq == null) { endMace(me); return false; }
        // The worn elytra goes back to elytraSlot if it is empty, otherwise to storage or the
        // ground, before the saved chestplate is restored.
        if (me.maceSavedChest != null) {
            ItemStack c = eq.getChestplate();
            if (c != null && c.getType() == Material.ELYTRA) {
                if (me.gui.getItem(plugin.elytraSlot) == null) me.gui.setItem(plugin.elytraSlot, c);
                else stashOrDrop(me, c);
            }
            eq.setChestplate(me.maceSavedChest); me.maceSavedChest = null;
        }
        try { me.zombie.setGliding(false); } catch (Throwable ignored) {}
        // The mace is only swapped in when the hand is not in use for anything else and no earlier
        // swap is pending.
        if (me.maceSavedHand == null && !me.handBusy && !me.eating && me.savedWeapon == null) {
            ItemStack mi = me.gui.getItem(plugin.maceSlot);
            if (mi != null) { me.maceSavedHand = cloneItem(eq.getItemInMainHand());
                eq.setItemInMainHand(mi); me.gui.setItem(plugin.maceSlot, null); }
        }
        // Fall is the drop from maceStartY to the target's feet, never negative. Example: base 6,
        // mult 0.5, drop 20 gives 16, then capped at maceMaxDamage.
        double fall = Math.max(0, me.maceStartY - pl.getLocation().getY());
        pl.damage(Math.min(plugin.maceMaxDamage, plugin.maceBaseDamage + fall * plugin.maceFallMult), me.zombie);
        Vector v0 = pl.getVelocity();
        // Pops the target upward at 0.55 while keeping its horizontal speed.
        pl.setVelocity(new Vector(v0.getX(), 0.55, v0.getZ()));
        playSoundSafe(pl.getWorld(), pl.getLocation(), "ITEM_MACE_SMASH_GROUND", 1f, 1f);
        pl.getWorld().playSound(pl.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1f, 0.8f);
        pl.getWorld().spawnParticle(Particle.CRIT, pl.getLocation().add(0, 1, 0), 14, 0.4, 0.4, 0.4, 0.15);
        ItemStack mi = eq.getItemInMainHand();
        // A wind_burst mace bounces the bot up for another dive, up to windChainMax times per
        // attack.
        if (mi != null && hasEnchant(mi, "wind_burst") && me.windChain < plugin.windChainMax) {
            me.windChain++;
            playSoundSafe(me.zombie.getWorld(), me.zombie.getLocation(), "ENTITY_WIND_CHARGE_WIND_BURST", 1f, 1f);
            me.zombie.setVelocity(new Vector(0, 1.25, 0));
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The follow-up is dropped if the bot is gone or the dive already ended during the
                // 8-tick wait.
                if (!me.zombie.isValid() || me.maceState != 2) return;
                me.maceStartY = me.zombie.getLocation().getY();
                // Re-equip an elytra for the next dive if one is stocked
                int e2 = findAnywhere(me, IS_ELYTRA);
                EntityEquipment eq2 = me.zombie.getEquipment();
                // An elytra is only put on when no chestplate is already saved, so the original is
                // never overwritten.
                if (e2 >= 0 && eq2 != null && me.maceSavedChest == null) {
                    me.maceSavedChest = cloneItem(eq2.getChestplate());
                    eq2.setChestplate(me.gui.getItem(e2)); me.gui.setItem(e2, null);
                    try { me.zombie.setGliding(true); } catch (Throwable ignored) {}
                    me.maceGlide = true;
                } else me.maceGlide = false;
            }, 8L);
            // Returns true only when a wind-burst chain continues the dive.
            return true;
        }
        endMace(me);
        return false;
    }
}
