package com.example.fightbot;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class FightBotManager implements Listener {
    private final FightBotPlugin plugin;
    private static final Predicate<Material> IS_PEARL = mm -> mm == Material.ENDER_PEARL;
    private static final Predicate<Material> IS_BUCKET = mm -> mm == Material.WATER_BUCKET;
    /**
     * Matching by name avoids referencing a MACE constant, so on an API whose Material has none
     * this test is simply false.
     */
    private static final Predicate<Material> IS_MACE = mm -> mm != null && mm.name().equals("MACE");
    private static final Predicate<Material> IS_OBSIDIAN = mm -> mm == Material.OBSIDIAN;
    private static final Predicate<Material> IS_CRYSTAL = mm -> mm == Material.END_CRYSTAL;
    /**
     * A suffix match covers every pickaxe tier with one test.
     */
    private static final Predicate<Material> IS_PICKAXE = mm -> mm != null && mm.name().endsWith("_PICKAXE");

    // ---------- Mace wind-boost ----------

    // Restore body slots and drop back to normal state
    private void endMace(BotRecord r) {
        if (r.maceTask != null) {
            r.maceTask.cancel();
            r.maceTask = null;
        }
        try { if (r.zombie.isValid()) r.zombie.setGliding(false); } catch (Throwable ignored) {}
        // With nothing saved and no mace state there is nothing to restore, so the cooldown below
        // is left untouched.
        if (r.maceState == 0 && r.maceSavedChest == null && r.maceSavedHand == null) return;
        r.maceState = 0;
        r.windChain = 0;
        // The cooldown is capped at 30 whatever maceCooldownTicks is set to.
        r.maceCooldown = Math.min(plugin.maceCooldownTicks, 30);
        // State is reset before this check so a bot that is no longer valid still leaves mace
        // mode.
        if (!r.zombie.isValid()) return;
        EntityEquipment eq = r.zombie.getEquipment();
        if (eq == null) return;

        if (r.maceSavedChest != null) {
            // Put the worn elytra back into its slot (or stash it) before restoring the chestplate
            ItemStack chest = eq.getChestplate();
            if (chest != null && chest.getType() == Material.ELYTRA) {
                // The elytra goes back only into an empty slot, so an item already there is never
                // overwritten.
                if (r.gui.getItem(plugin.elytraSlot) == null) r.gui.setItem(plugin.elytraSlot, chest);
                else stashOrDrop(r, chest);
            }
            eq.setChestplate(r.maceSavedChest);
            r.maceSavedChest = null;
        }
        if (r.maceSavedHand != null) {
            // Put the held mace back into its slot (or stash it) before restoring the hand item
            ItemStack hand = eq.getItemInMainHand();
            // Only a held mace is returned to the mace slot. Any other held item is replaced by
            // the saved hand item.
            if (hand != null && hand.getType() != Material.AIR && IS_MACE.test(hand.getType())) {
                if (r.gui.getItem(plugin.maceSlot) == null) r.gui.setItem(plugin.maceSlot, hand);
                else stashOrDrop(r, hand);
            }
            eq.setItemInMainHand(r.maceSavedHand);
            r.maceSavedHand = null;
        }
    }

    // ---------- Crystal PvP (BETA) ----------

    private boolean crystalReady(BotRecord r) {
        return plugin.useCrystal
                && findAnywhere(r, IS_OBSIDIAN) >= 0
                && findAnywhere(r, IS_CRYSTAL) >= 0;
    }

    /**
     * Scans a disc of radius 3 around the target (dx²+dz² ≤ 9, e.g. (2,2) gives 8 and is kept,
     * (3,1) gives 10 and is skipped). It returns the lowest air-over-solid spot found, or null if
     * there is none.
     */
    private Location findCrystalSpot(BotRecord r, Player target) {
        Location loc = target.getLocation();
        Location best = null;
        double bestY = Double.MAX_VALUE;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (dx * dx + dz * dz > 9) continue;
                Location col = loc.clone().add(dx, 0, dz);
                // Each column is searched downward from the target's feet, and only the first,
                // highest match counts.
                for (int dy = 0; dy >= -3; dy--) {
                    Block air = col.clone().add(0, dy, 0).getBlock();
                    Block ground = col.clone().add(0, dy - 1, 0).getBlock();
                    boolean airOk = air != null && (air.getType() == Material.AIR || air.getType() == Material.CAVE_AIR);
                    boolean gndOk = ground != null && isSolid(ground.getType());
                    if (airOk && gndOk) {
                        Location c = col.clone().add(0.5, dy, 0.5);
                        if (c.getY() < bestY) { bestY = c.getY(); best = c; }
                        break;
                    }
                }
            }
        }
        return best;
    }

    private void startCrystal(BotRecord r, Player target) {
        if (!r.crystalBetaNotified) {
            r.crystalBetaNotified = true;
            try { target.sendMessage(ChatColor.GRAY + "" + ChatColor.ITALIC + "[FightBot] Crystal PvP is still in beta - expect some rough edges!"); } catch (Throwable ignored) {}
        }
        r.crystalTicks = 0;
        double distance = r.zombie.getLocation().distance(target.getLocation());
        int pearlSlot = findAnywhere(r, IS_PEARL);

        // Pearls are thrown only when the target is more than 3 blocks away and a pearl is held
        // anywhere.
        if (distance > 3.0 && pearlSlot >= 0) {
            r.crystalState = 1; // pearling mid-air
            Location eye = r.zombie.getLocation().clone().add(0, 1.4, 0);
            Location targetPos = target.getLocation();
            Vector toTarget = targetPos.toVector().subtract(eye.toVector());
            // The 0.01 floor avoids dividing by zero when the target is straight above or below.
            double horizontal = Math.max(Math.sqrt(toTarget.getX() * toTarget.getX() + toTarget.getZ() * toTarget.getZ()), 0.01);

            // Face the target before throwing
            try { r.zombie.lookAt(target); } catch (Throwable ignored) {}

            // Scale throw strength and lift with horizontal distance and height difference
            double dy = targetPos.getY() - eye.getY();
            // dy is measured from eye height. A target 10 blocks away on level ground gives power
            // 1.2+1.2-0.056 ≈ 2.34 and lift ≈ 0.23. At 20 blocks, power clamps to 2.6.
            double power = Math.min(2.6, Math.max(0.6, 1.2 + horizontal * 0.12 + dy * 0.04));
            double lift = Math.max(0.05, Math.min(0.5, 0.12 + horizontal * 0.015 + dy * 0.03));
            Vector v = new Vector((toTarget.getX() / horizontal) * power, lift, (toTarget.getZ() / horizontal) * power);
            throwPearl(r, v);

            // Planting starts 6 ticks after the throw, because tickCrystal ignores every state
            // except 2.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!r.zombie.isValid() || r.zombie.isDead()) return;
                r.crystalState = 2;
            }, 6L);
        } else {
            r.crystalState = 2; // in range, go straight to planting
        }
    }

    // Sink toward the target if they're below the bot
    private void seekLowGround(BotRecord r, Player target) {
        Location myLoc = r.zombie.getLocation();
        Location tLoc = target.getLocation();
        // This only acts when the target is more than half a block lower.
        if (tLoc.getY() < myLoc.getY() - 0.5) {
            Vector dir = tLoc.toVector().subtract(myLoc.toVector());
            double horiz = Math.max(Math.sqrt(dir.getX() * dir.getX() + dir.getZ() * dir.getZ()), 0.01);
            r.zombie.setVelocity(new Vector((dir.getX() / horiz) * 0.20, -0.20, (dir.getZ() / horiz) * 0.20));
        }
    }

    // Called every 10 ticks during crystal PvP state
    private void tickCrystal(BotRecord r) {
        // States are 0 idle, 1 pearling and 2 planting. Only planting does work here.
        if (r.crystalState != 2) return;
        // This is called every 10 ticks, so 160 is 8 seconds at 20 ticks per second.
        r.crystalTicks += 10;

        Player target = nearestTarget(r);
        if (target == null || target.isDead()) { endCrystal(r); return; }

        double distance = r.zombie.getLocation().distance(target.getLocation());
        // A 1-block margin beyond the blast range is allowed before the session ends.
        if (distance > plugin.crystalBlastRange + 1.0) { endCrystal(r); return; }
        if (r.crystalTicks > 160) { endCrystal(r); return; } // 8s cap

        seekLowGround(r, target);

        // Throttle: one action per r.crystalCooldown
        if (r.crystalCooldown > 0) return;
        // Each call performs at most one action: obsidian, crystal, or detonation.
        if (!handFree(r)) return;

        // Find or place obsidian
        Block obsBlock = null;
        // A remembered block is reused only while it is still obsidian.
        if (plugin.crystalReuseObsidian && r.obsidianLoc != null) {
            Block ob = r.obsidianLoc.getBlock();
            if (ob != null && ob.getType() == Material.OBSIDIAN) obsBlock = ob;
        }
        if (obsBlock == null) {
            // Place obsidian between bot and target, or at the target's feet
            Vector toT = target.getLocation().toVector().subtract(r.zombie.getLocation().toVector()).normalize();
            int obSlot = findAnywhere(r, IS_OBSIDIAN);
            Block placeAt = null;
            // Tries 1.0 and 1.6 blocks toward the target at the bot's height, then the target's
            // own feet block (step 0). The spot needs air over solid ground.
            for (double step : new double[]{1.0, 1.6, 0.0}) {
                Location tryLoc = step == 0.0
                        ? target.getLocation().clone()
                        : r.zombie.getLocation().clone().add(toT.getX() * step, 0, toT.getZ() * step);
                Block air = tryLoc.getBlock();
                Block under = tryLoc.clone().add(0, -1, 0).getBlock();
                if (air == null) continue;
                boolean airOk = air.getType() == Material.AIR || air.getType() == Material.CAVE_AIR;
                boolean underOk = under != null && isSolid(under.getType());
                if (airOk && underOk) { placeAt = air; break; }
            }
            // With no spot or no obsidian left, the crystal session ends.
            if (placeAt != null && obSlot >= 0) {
                placeAt.setType(Material.OBSIDIAN);
                r.obsidianLoc = placeAt.getLocation().clone();
                consumeOne(r, obSlot);
                showInMainHand(r, new ItemStack(Material.OBSIDIAN, 1), 6);
                try { r.zombie.lookAt(placeAt.getLocation()); } catch (Throwable ignored) {}
                // The cooldown is 20 / rate. For example, 4 per second gives 5, and it is never
                // below 2.
                r.crystalCooldown = Math.max(2, (int)(20.0 / plugin.crystalPerSecond));
                return;
            } else { endCrystal(r); return; }
        }

        // Check block above obsidian
        Block above = obsBlock.getLocation().clone().add(0, 1, 0).getBlock();
        if (above == null) { endCrystal(r); return; }
        boolean aboveOccupied = above.getType() != Material.AIR && above.getType() != Material.CAVE_AIR;

        // Check for existing crystal entity at 'above'
        boolean crystalAtSlot = false;
        try {
            // A ±0.6 box around the block centre detects a crystal already standing on this
            // obsidian.
            for (Entity e : above.getLocation().add(0.5, 0, 0.5).getWorld().getNearbyEntities(above.getLocation().add(0.5, 0.5, 0.5), 0.6, 0.6, 0.6)) {
                if (e instanceof EnderCrystal) { crystalAtSlot = true; break; }
            }
        } catch (Throwable ignored) {}

        int crystalSlot = findAnywhere(r, IS_CRYSTAL);

        if (!aboveOccupied && !crystalAtSlot && crystalSlot >= 0) {
            // Spawn crystal above obsidian
            try {
                Location crLoc = above.getLocation().clone().add(0.5, 0, 0.5);
                r.zombie.getWorld().spawn(crLoc, EnderCrystal.class, ec -> {
                    try { ec.setShowingBottom(false); } catch (Throwable ignored) {}
                });
                consumeOne(r, crystalSlot);
                showInMainHand(r, new ItemStack(Material.END_CRYSTAL, 1), 6);
                try { r.zombie.lookAt(above.getLocation()); } catch (Throwable ignored) {}
                playSoundSafe(r.zombie.getWorld(), crLoc, "ENTITY_ENDER_EYE_LAUNCH", 0.6f, 1.4f);
            } catch (Throwable ignored) {}
            // After a crystal the floor is 3, one more than after obsidian.
            r.crystalCooldown = Math.max(3, (int)(20.0 / plugin.crystalPerSecond));
            return;
        }

        // Crystal present - detonate own crystal when close enough
        if (crystalAtSlot && distance <= plugin.crystalHitOwnRange) {
            try {
                for (Entity e : above.getLocation().add(0.5, 0.5, 0.5).getWorld().getNearbyEntities(above.getLocation().add(0.5, 0.5, 0.5), 0.6, 0.6, 0.6)) {
                    if (e instanceof EnderCrystal) {
                        try { r.zombie.lookAt(e); } catch (Throwable ignored) {}
                        // Detonate ONLY this crystal, then manually damage entities near it
                        Location crLoc = e.getLocation().clone();
                        // The crystal is removed rather than damaged, so no vanilla explosion
                        // happens. All damage comes from detonateCrystalAt.
                        e.remove();
                        detonateCrystalAt(r, crLoc);
                        break;
                    }
                }
            } catch (Throwable ignored) {}
            r.crystalCooldown = Math.max(3, (int)(20.0 / plugin.crystalPerSecond));
            return;
        }

        // Waiting for target to approach - no action this tick
    }

    // Detonate a specific crystal at a location, damaging nearby living entities and the bot, breaking blocks
    private void detonateCrystalAt(BotRecord r, Location crLoc) {
        playSoundSafe(crLoc.getWorld(), crLoc, "ENTITY_GENERIC_EXPLODE", 4.0f, 1.0f);
        try { crLoc.getWorld().spawnParticle(Particle.CRIT, crLoc, 30, 1.0, 1.0, 1.0, 0.3); } catch (Throwable ignored) {}

        // Break any blocks around the crystal (small crater)
        breakBlocksAround(crLoc, 2);

        // Manual AOE damage/knockback: 24 dmg at center, scaling linearly down to 0 at range 6
        double maxDmg = 24.0;
        // Damage falls linearly with distance: 24 at the centre, 12 at 3 blocks, 0 at 6.
        double radius = 6.0;
        for (Entity e : crLoc.getWorld().getNearbyEntities(crLoc, radius, radius, radius)) {
            if (!(e instanceof LivingEntity)) continue;
            double d = e.getLocation().distance(crLoc);
            // getNearbyEntities returns a box, so its corners beyond the sphere are dropped here.
            if (d > radius) continue;
            double scaled = maxDmg * (1.0 - (d / radius));
            // The bot itself is in the blast and takes damage too.
            boolean isSelf = e.getUniqueId().equals(r.zombie.getUniqueId());
            try {
                ((LivingEntity) e).damage(scaled, r.zombie);
                if (isSelf) {
                    // Self-hit: damp the bot's own velocity and cap its upward motion
                    Vector away = r.zombie.getVelocity();
                    // Keeps 30% of the bot's horizontal velocity and caps upward motion at 0.1.
                    r.zombie.setVelocity(new Vector(away.getX() * 0.3, Math.min(away.getY(), 0.1), away.getZ() * 0.3));
                } else {
                    // Others: knocked away from crystal
                    Vector kb = e.getLocation().toVector().subtract(crLoc.toVector()).normalize().multiply(0.9).setY(0.55);
                    e.setVelocity(e.getVelocity().add(kb));
                }
            } catch (Throwable ignored) {}
        }
    }

    // Break blocks in a radius around a location (small crater)
    private void breakBlocksAround(Location center, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // The +1 rounds the sphere out. For radius 2 the limit is 5, so (2,1,0) is
                    // broken but (2,1,1) and (2,2,0) are not.
                    if (dx * dx + dy * dy + dz * dz > radius * radius + 1) continue;
                    Location l = center.clone().add(dx, dy, dz);
                    Block b = l.getBlock();
                    if (b == null) continue;
                    Material mt = b.getType();
                    if (mt == Material.AIR || mt == Material.CAVE_AIR) continue;
                    // Obsidian survives so the same platform can be reused, and bedrock is left
                    // alone.
                    if (mt == Material.OBSIDIAN || mt == Material.BEDROCK) continue;
                    if (mt == Material.END_CRYSTAL || mt == Material.WATER || mt == Material.LAVA) continue;
                    try { b.setType(Material.AIR); } catch (Throwable ignored) {}
                }
            }
        }
    }

    private void endCrystal(BotRecord r) {
        r.crystalState = 0;
        r.crystalTicks = 0;
        r.obsidianLoc = null;
        // Leaving crystal mode sets a cooldown of 10 before the next action.
        r.crystalCooldown = 10;
    }

    // ---------- Pickaxe mining ----------

    private void tickPickaxe(BotRecord r, Player target, double distance) {
        int slot = findAnywhere(r, IS_PICKAXE);
        if (slot < 0) return;
        if (!handFree(r)) return;
        if (r.pickaxeCooldown > 0) return;
        if (distance > 5.0) return;

        // Determine which block to mine: the one directly in the bot's facing line toward target
        // First check the feet-level block, then +Y block
        Vector toT = target.getLocation().toVector().subtract(r.zombie.getLocation().toVector()).normalize();
        Block mineTarget = null;
        // Checks the block one step toward the target at feet level, then at head level, and mines
        // the first breakable one.
        for (int yOff = 0; yOff <= 1; yOff++) {
            Location step = r.zombie.getLocation().clone().add(0, yOff, 0).add(toT.getX(), 0, toT.getZ());
            Block b = step.getBlock();
            if (b == null) continue;
            Material mt = b.getType();
            if (mt == Material.AIR || mt == Material.CAVE_AIR) continue;
            if (mt == Material.BEDROCK || mt == Material.WATER || mt == Material.LAVA) continue;
            mineTarget = b;
            break;
        }
        if (mineTarget == null) return;

        ItemStack pickOriginal = r.gui.getItem(slot);
        // The hand shows a copy, so the slot's pickaxe is not the displayed stack.
        ItemStack chargeStack = pickOriginal.clone();
        showInMainHand(r, chargeStack, 10);
        try { r.zombie.lookAt(mineTarget.getLocation()); } catch (Throwable ignored) {}

        // Break the block server-side with the pickaxe as the tool
        try {
            // Drops are computed as if mined with this pickaxe. If that throws, the block is
            // broken without a tool.
            mineTarget.breakNaturally(pickOriginal);
        } catch (Throwable t) {
            try { mineTarget.breakNaturally(); } catch (Throwable ignored) {}
        }

        int tier = pickTier(pickOriginal);
        int effBonus = 0;
        try { if (hasEnchant(pickOriginal, "efficiency")) effBonus = 5; } catch (Throwable ignored) {}
        // Higher tiers mine faster. Netherite gives 30-18=12, or 7 with efficiency, a plain tier-1
        // pick gives 27, and the floor is 6.
        r.pickaxeCooldown = Math.max(6, 30 - tier * 3 - effBonus);
    }

    private int pickTier(ItemStack pick) {
        // A null stack is tier 0, and any unlisted material is tier 1.
        if (pick == null) return 0;
        String n = pick.getType().name();
        if (n.startsWith("NETHERITE")) return 6;
        if (n.startsWith("DIAMOND")) return 5;
        if (n.startsWith("IRON")) return 4;
        if (n.startsWith("STONE")) return 3;
        if (n.startsWith("GOLDEN")) return 2;
        return 1;
    }
    
    // ---------- Water bucket: place water to break fall damage / web fall ----------

    private void tickWaterBucket(BotRecord r) {
        if (!plugin.useWaterBucket) return;

        // While water is placed, only collection, loss or timeout is handled. waterResolving
        // blocks re-entry until finishWater clears it.
        if (r.bucketBusy) {
            if (r.waterResolving) return;
            if (r.waterBlock == null) { r.waterResolving = true; finishWater(r, false); return; }
            r.waterTicks += 10;
            Block wb = r.waterBlock.getBlock();
            boolean missing = (wb == null) || (wb.getType() != Material.WATER);
            double d = r.zombie.getLocation().distance(r.waterBlock);
            if (missing) {
                r.waterResolving = true;
                finishWater(r, false);
            } else if (d <= plugin.waterPickupRange && handFree(r)) {
                // Collect the water block back into the bucket
                r.waterResolving = true;
                try { r.zombie.lookAt(r.waterBlock); } catch (Throwable ignored) {}
                showInMainHand(r, new ItemStack(Material.BUCKET, 1), 10);
                wb.setType(Material.AIR);
                playSoundSafe(r.zombie.getWorld(), r.waterBlock, "ITEM_BUCKET_FILL", 0.8f, 1.0f);
                finishWater(r, true);
            } else {
                // Not within range yet - nudge toward collection point when calm
                if (r.maceState == 0 && d < 14.0) {
                    Vector dir = r.waterBlock.toVector().subtract(r.zombie.getLocation().toVector());
                    double horiz = Math.max(Math.sqrt(dir.getX() * dir.getX() + dir.getZ() * dir.getZ()), 0.01);
                    r.zombie.setVelocity(new Vector((dir.getX() / horiz) * 0.28, r.zombie.getVelocity().getY(), (dir.getZ() / horiz) * 0.28));
                    try { r.zombie.lookAt(r.waterBlock); } catch (Throwable ignored) {}
                }
                if (r.waterTicks > plugin.waterTimeoutTicks) {
                    // give up - remove the placed water
                    r.waterResolving = true;
                    // On timeout the water is removed only if it is still there.
                    if (wb != null && wb.getType() == Material.WATER) wb.setType(Material.AIR);
                    finishWater(r, false);
                }
            }
            return;
        }

        if (!slotStocked(r, plugin.bucketSlot, IS_BUCKET)) return;
        if (!handFree(r)) return;

        // Web trap: if bot stands in cobweb, delay reaction then place water to dissolve it
        Block footBlk = r.zombie.getLocation().getBlock();
        if (footBlk != null && footBlk.getType() == Material.COBWEB) {
            // With webReactionTicks 20, the water is placed on the third consecutive call in a
            // web.
            if (r.webStuckTicks < plugin.webReactionTicks) {
                r.webStuckTicks += 10;
                return;
            }
            r.webStuckTicks = 0;
            useBucketAt(r, footBlk);
            return;
        }
        // Leaving the web resets the delay.
        r.webStuckTicks = 0;

        // Only deploy for a real fall, and not during a mace attack
        if (r.maceState != 0) return;
        // Water is placed only after a fall of more than 3.5 blocks that is still descending
        // faster than 0.4.
        if (r.zombie.getFallDistance() > 3.5f && r.zombie.getVelocity().getY() < -0.4) {
            Location loc = r.zombie.getLocation();
            // find nearest solid ground within 12 blocks directly below
            int groundDepth = -1;
            // Cobweb counts as passable. Water or lava already below cancels placement.
            for (int depth = 1; depth <= 12; depth++) {
                Block bb = loc.clone().add(0, -depth, 0).getBlock();
                if (bb == null) return;
                Material mt = bb.getType();
                if (mt != Material.AIR && mt != Material.CAVE_AIR && mt != Material.COBWEB) {
                    if (mt == Material.WATER || mt == Material.LAVA) return;
                    groundDepth = depth;
                    break;
                }
            }
            if (groundDepth < 0) return;
            // Water goes in the block just above the ground. Ground found 5 below puts it 4 below
            // the bot.
            Block place = loc.clone().add(0, -(groundDepth - 1), 0).getBlock();
            if (place == null) return;
            Material pmt = place.getType();
            if (pmt != Material.AIR && pmt != Material.CAVE_AIR) return;
            useBucketAt(r, place);
        }
    }

    private void useBucketAt(BotRecord r, Block place) {
        Block under = place.getLocation().clone().add(0, -1, 0).getBlock();
        // Without solid ground under the spot nothing happens and the bucket phase never starts.
        if (under == null || !isSolid(under.getType())) return;
        r.bucketBusy = true;
        r.waterBlock = place.getLocation().clone();
        r.waterTicks = 0;

        showInMainHand(r, new ItemStack(Material.WATER_BUCKET, 1), 10);
        try { r.zombie.lookAt(place.getLocation()); } catch (Throwable ignored) {}
        place.setType(Material.WATER);
        playSoundSafe(r.zombie.getWorld(), place.getLocation(), "ITEM_BUCKET_EMPTY", 0.9f, 1.0f);

        // Slot reverts to empty bucket until water is collected
        r.gui.setItem(plugin.bucketSlot, new ItemStack(Material.BUCKET, 1));
    }

    private void finishWater(BotRecord r, boolean collected) {
        r.bucketBusy = false;
        r.waterBlock = null;
        r.waterTicks = 0;
        if (collected) {
            ItemStack inSlot = r.gui.getItem(plugin.bucketSlot);
            // The bucket is refilled only if the slot still holds an empty bucket, so anything
            // placed there meanwhile is kept.
            if (inSlot != null && inSlot.getType() == Material.BUCKET) {
                r.gui.setItem(plugin.bucketSlot, new ItemStack(Material.WATER_BUCKET, 1));
            }
        }
        r.waterResolving = false;
    }
}
