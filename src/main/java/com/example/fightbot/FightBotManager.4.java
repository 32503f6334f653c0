package com.example.fightbot;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class FightBotManager implements Listener {

    private final FightBotPlugin plugin;
    /**
     * Keys are lower-cased bot names, so every lookup must lower-case too.
     */
    private final Map<String, BotRecord> bots = new ConcurrentHashMap<>();

    private static final Predicate<Material> IS_AXE = m -> m != null && m.name().endsWith("_AXE");
    private static final Predicate<Material> IS_WEB = m -> m == Material.COBWEB;
    private static final Predicate<Material> IS_PEARL = m -> m == Material.ENDER_PEARL;
    /**
     * Matched by name, so no Material constant for these items is referenced.
     */
    private static final Predicate<Material> IS_MACE = m -> m != null && m.name().equals("MACE");
    private static final Predicate<Material> IS_WIND = m -> m != null && m.name().equals("WIND_CHARGE");
    private static final Predicate<Material> IS_PICKAXE = m -> m != null && m.name().endsWith("_PICKAXE");
    /**
     * Line 412 treats a null attribute as absent and falls back to plugin.attackDamage.
     */
    private static final org.bukkit.attribute.Attribute ATTR_DAMAGE =
            resolveAttr("ATTACK_DAMAGE", "GENERIC_ATTACK_DAMAGE");

    private final Random rng = new Random();

    public String setTarget(String botName, java.util.List<Player> targets) {
        BotRecord b = bots.get(botName.toLowerCase());
        if (b == null) return "No bot named '" + botName + "'.";
        if (!b.zombie.isValid() || b.zombie.isDead()) {
            cleanup(botName.toLowerCase());
            return "Bot '" + botName + "' is no longer alive.";
        }
        if (targets.isEmpty()) return "No valid targets.";

        // A fresh command rebuilds per-fight state from scratch and cancels the
        // previous retarget task and any patrol.
        cancelRetarget(b);
        stopPatrol(b.name);
        b.targets.clear();
        for (Player p : targets) b.targets.add(p.getUniqueId());
        b.currentTargetIndex = 0;
        b.healing = false;
        b.roaming = false;
        // The first sprint comes 40–79 ticks in, that is, after two to four runs.
        b.sprintCooldown = 40 + rng.nextInt(40);
        b.dodgeCooldown = 0;
        b.comboCount = 0;
        b.wtapCooldown = 0;
        b.wtapPhase = false;
        b.switchCooldown = 0;
        b.eatCooldown = 0;
        b.pearlCooldown = 0;
        b.crystalBetaNotified = false;
        b.lastTargetLoc = null;

        b.zombie.setAI(true);
        b.zombie.setTarget(targets.get(0));
        reassignSurroundAngles(targets.get(0));

        // The first run is immediate (delay 0), then one run per second. The handle is kept so
        // cancelRetarget can stop it.
        b.retargetTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!b.zombie.isValid() || b.zombie.isDead()) { cancelRetarget(b); return; }

            // Thresholds are fractions of the bot's max HP.
            double maxHp = getMaxHp(b);

            // Every counter here is in ticks and the task runs every 20 ticks, so each run
            // subtracts 20. A value of 40 therefore lasts two runs.
            b.sprintCooldown -= 20;
            b.wtapCooldown -= 20;
            b.switchCooldown -= 20;
            ensureOffhand(b);

            // ── Retreat-heal in progress ──────────────────────────────────────
            if (b.healing) {
                b.tierTicks += 20;

                // Eat mid-fight once the target is more than 6 blocks away.
                Player nt = nearestTarget(b);
                // With no target the distance counts as 99, so the far-from-target eating rule
                // applies and every "target is close" branch below is skipped.
                double ddist = nt != null ? b.zombie.getLocation().distance(nt.getLocation()) : 99.0;
                if (b.retreatTier >= 2 && ddist > 6.0 && !b.eating && b.eatCooldown <= 0
                        && hasFood(b) && startEating(b)) {
                    b.eatCooldown = 60;
                }

                // The floor of 1 keeps a zero max HP from dividing by zero.
                double healPct = b.zombie.getHealth() / Math.max(getMaxHp(b), 1);
                if (b.tierTicks > 160 || healPct >= 0.85) {   // 8-second cap
                    b.healing = false; b.retreatTier = 0;
                    b.zombie.setAI(true);
                    return;
                }

                // Tier 5 returns before the full-HP check at the end of this block. It ends only
                // when repair or XP runs out, or through the cap and 85% check above.
                if (b.retreatTier == 5) {
                    // Mend retreat: keep backing off from the target while the worn Mending
                    // piece still needs repair and XP is available.
                    if (nt != null && ddist < 8.0) {
                        org.bukkit.Location bl = b.zombie.getLocation();
                        org.bukkit.Location pl = nt.getLocation();
                        double dx = bl.getX() - pl.getX(), dz = bl.getZ() - pl.getZ();
                        // The 0.01 floor avoids dividing by zero when the bot stands straight
                        // above or below the target.
                        double hd = Math.max(Math.sqrt(dx * dx + dz * dz), 0.01);
                        // Keep walking away from the target, not just facing away.
                        try { b.zombie.lookAt(bl.clone().add(dx / hd * 4, 0, dz / hd * 4)); } catch (Throwable ignored) {}
                        b.zombie.setVelocity(new org.bukkit.util.Vector(dx / hd * 0.45, 0.05, dz / hd * 0.45));
                    } else if (b.zombie.getHealth() < maxHp * 0.6 && !b.eating) {
                        startEating(b);
                    }
                    if (!needsMendingRepair(b) || !hasXp(b)) {
                        b.healing = false;
                        b.retreatTier = 0;
                        b.zombie.setAI(true);
                    }
                    return;
                }

                // For its first three runs (60 ticks), tier 3 backs off while still facing the
                // target. Only in this window can it drop a web on the target's block.
                if (b.retreatTier == 3 && b.tierTicks <= 60 && nt != null) {
                    try { b.zombie.lookAt(nt); } catch (Throwable ignored) {}
                    org.bukkit.Location bl = b.zombie.getLocation();
                    org.bukkit.Location pl = nt.getLocation();
                    double dx = bl.getX() - pl.getX(), dz = bl.getZ() - pl.getZ();
                    double hd = Math.max(Math.sqrt(dx*dx+dz*dz), 0.01);
                    b.zombie.setVelocity(new org.bukkit.util.Vector(dx/hd * 0.35, 0.05, dz/hd * 0.35));

                    if (plugin.useCobwebs && b.webCooldown <= 0 && ddist < 3.0
                            && slotStocked(b, plugin.webSlot, IS_WEB) && handFree(b)) {
                        if (placeWebAt(pl.getBlock())) {
                            consumeOne(b, plugin.webSlot);
                            showInMainHand(b, new ItemStack(Material.COBWEB, 1), 8);
                            b.webCooldown = 20;
                        }
                    }
                } else if (nt != null && ddist < 12.0 && !b.eating) {
                    // Walk away while the target is within 12 blocks.
                    org.bukkit.Location bl = b.zombie.getLocation();
                    org.bukkit.Location pl = nt.getLocation();
                    double dx = bl.getX() - pl.getX(), dz = bl.getZ() - pl.getZ();
                    double hd = Math.max(Math.sqrt(dx * dx + dz * dz), 0.01);
                    // Clearing the target stops the AI from pathing back toward the player and
                    // undoing the push.
                    b.zombie.setTarget(null);
                    // Face away from the target and walk out along that direction.
                    try { b.zombie.lookAt(bl.clone().add(dx / hd * 4, 0, dz / hd * 4)); } catch (Throwable ignored) {}
                    org.bukkit.util.Vector walk = new org.bukkit.util.Vector(dx / hd * 0.42, 0.05, dz / hd * 0.42);
                    b.zombie.setVelocity(walk);
                    // Re-apply the push half a second later.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // The state is re-checked because the retreat may have ended or eating may
                        // have started in the meantime.
                        if (b.zombie.isValid() && b.healing && !b.eating) b.zombie.setVelocity(walk);
                    }, 10L);
                } else {
                    // If eating cannot start, the retreat ends at once and AI is restored.
                    if (!b.eating && !startEating(b)) { b.healing = false; b.retreatTier = 0; b.zombie.setAI(true); return; }
                    if (nt != null && b.eating) {
                        org.bukkit.Location bl = b.zombie.getLocation();
                        org.bukkit.Location pl = nt.getLocation();
                        double dx = bl.getX() - pl.getX(), dz = bl.getZ() - pl.getZ();
                        double hd = Math.max(Math.sqrt(dx * dx + dz * dz), 0.01);
                        org.bukkit.util.Vector v = new org.bukkit.util.Vector(dx/hd * 0.2, 0.05, dz/hd * 0.2);
                        b.zombie.setVelocity(v);
                    }
                }
                if (b.zombie.getHealth() >= maxHp) { b.healing = false; b.retreatTier = 0; b.zombie.setAI(true); }
                return; // still healing — skip combat
            }

            // ── Tier check ────────────────────────────────────────────────────
            double hpFrac = b.zombie.getHealth() / Math.max(maxHp, 1);

            // Gear Mending: once a worn piece needs repair and XP is available, a bot above
            // the tier-2 band retreats instead of fighting.
            if (plugin.gearMending && hpFrac > plugin.tier2 && needsMendingRepair(b) && hasXp(b)) {
                enterRetreat(b, 5);
                return;
            }

            // Tiers are tested from tier4 down to tier1, so the first matching band wins. This
            // only picks the most severe band if the configured thresholds fall from tier1 to
            // tier4.
            if (hpFrac <= plugin.tier4 && plugin.usePearls
                    && b.pearlCooldown <= 0 && slotStocked(b, plugin.pearlSlot, IS_PEARL)) {
                double a = rng.nextDouble() * Math.PI * 2;
                try { b.zombie.lookAt(b.zombie.getLocation().clone().add(Math.cos(a) * 8, 0, Math.sin(a) * 8)); } catch (Throwable ignored) {}
                throwPearl(b, new org.bukkit.util.Vector(Math.cos(a) * 1.3, 0.45, Math.sin(a) * 1.3));
                enterRetreat(b, 4);
                return;
            }
            if (hpFrac <= plugin.tier3 && hasFood(b)) { enterRetreat(b, 3); return; }
            if (hpFrac <= plugin.tier2 && hasFood(b)) { enterRetreat(b, 2); return; }
            // Tier 1 eats without retreating, so the fight continues this run.
            if (hpFrac <= plugin.tier1 && !b.eating && b.eatCooldown <= 0 && hasFood(b)) {
                if (startEating(b)) b.eatCooldown = 60;
            }

            if (b.maceState != 0) return;   // mid-combo — don't interfere

            // ── Multi-target switching ────────────────────────────────────────
            Player bestTarget = null;
            if (b.switchCooldown > 0) {
                // Keep current unless dead
                for (int i = 0; i < b.targets.size(); i++) {
                    // The loop condition stops at size, so an empty list never reaches the modulo
                    // by zero. The scan starts at the current index and wraps, keeping the current
                    // target unless it is gone.
                    int idx = (b.currentTargetIndex + i) % b.targets.size();
                    Player t = Bukkit.getPlayer(b.targets.get(idx));
                    if (t != null && t.isOnline() && !t.isDead()) { bestTarget = t; b.currentTargetIndex = idx; break; }
                }
            } else {
                // Pick closest alive target
                double bestDist = Double.MAX_VALUE;
                for (UUID tid : b.targets) {
                    Player t = Bukkit.getPlayer(tid);
                    if (t == null || !t.isOnline() || t.isDead()) continue;
                    double d = b.zombie.getLocation().distanceSquared(t.getLocation());
                    if (d < bestDist) { bestDist = d; bestTarget = t; }
                }
                // Line 74 subtracts 20 before this check, so 40 becomes 20 on the next run and
                // keeps the current target. It reaches 0 on the run after, and the nearest target
                // is picked again, once every two seconds.
                b.switchCooldown = 40; // re-evaluate target every 2 sec
            }

            if (bestTarget == null) {
                b.zombie.setTarget(null);
                return;
            }

            b.zombie.setTarget(bestTarget);
            b.currentTargetIndex = Math.max(b.targets.indexOf(bestTarget.getUniqueId()), 0);

            org.bukkit.Location botLoc = b.zombie.getLocation();
            org.bukkit.Location pLoc = bestTarget.getLocation();
            double dist = botLoc.distance(pLoc);

            // ── Pickaxe / crystal PvP ─────────────────────────────────────────
            if (b.crystalState == 0 && findAnywhere(b, IS_PICKAXE) >= 0) {
                tickPickaxe(b, bestTarget, dist);
            }
            if (b.crystalState != 0) {
                tickPickaxe(b, bestTarget, dist);
                return;
            }
            if (crystalReady(b) && b.crystalCooldown <= 0 && !b.eating && b.maceState == 0 && !b.healing) {
                startCrystal(b, bestTarget);
                return;
            }

            org.bukkit.util.Vector toP = pLoc.toVector().subtract(botLoc.toVector()).normalize();
            double pDist = botLoc.distance(pLoc);

            // ── Shield raise / lower ──────────────────────────────────────────
            EntityEquipment _eq = b.zombie.getEquipment();
            ItemStack _off = _eq != null ? _eq.getItemInOffHand() : null;
            boolean _shieldHeld = !b.eating && _off != null && _off.getType() == Material.SHIELD;
            // A raised shield stays up for only one run. It is lowered on the next run and then
            // waits 40–79 ticks before it can rise again.
            if (b.shieldRaised) {
                b.shieldRaised = false;
                setOffhandRaised(b, false);
                b.shieldCooldown = 40 + rng.nextInt(40);
            } else if (_shieldHeld && b.shieldDisabled <= 0 && b.shieldCooldown <= 0 && pDist < 4.5 && rng.nextDouble() < 0.5) {
                b.shieldRaised = true;
                setOffhandRaised(b, true);
            }

            // ── Back off while eating ─────────────────────────────────────────
            if (b.eating && pDist < 6.0) {
                org.bukkit.util.Vector retreat = toP.clone().multiply(-0.25);
                b.zombie.setVelocity(new org.bukkit.util.Vector(retreat.getX(), b.zombie.getVelocity().getY(), retreat.getZ()));
            }

            // ── Target velocity tracking ──────────────────────────────────────
            org.bukkit.util.Vector tVel = new org.bukkit.util.Vector(0, 0, 0);
            if (b.lastTargetLoc != null && pLoc.getWorld() != null && pLoc.getWorld().equals(b.lastTargetLoc.getWorld())) {
                tVel = new org.bukkit.util.Vector(pLoc.getX() - b.lastTargetLoc.getX(), 0, pLoc.getZ() - b.lastTargetLoc.getZ());
            }
            b.lastTargetLoc = pLoc.clone();
            // The previous location was taken one run (20 ticks) earlier, so tSpeed is horizontal
            // blocks per second. The first run after a new command has no previous location and
            // gives 0.
            double tSpeed = Math.sqrt(tVel.getX()*tVel.getX() + tVel.getZ()*tVel.getZ());
            boolean targetMovingToward = tSpeed > 2.5 && (tVel.getX()*toP.getX() + tVel.getZ()*toP.getZ()) > 0;

            // ── Axe-swap: break shield, then restore weapon ───────────────────
            if (plugin.useAxeSwap && !b.eating && b.savedWeapon == null && !b.handBusy && b.maceSavedHand == null
                    && pDist < 4.0 && bestTarget.isBlocking()
                    && slotStocked(b, plugin.axeSlot, IS_AXE)) {
                EntityEquipment _aeq = b.zombie.getEquipment();
                if (_aeq != null) {
                    b.savedWeapon = cloneItem(_aeq.getItemInMainHand());
                    _aeq.setItemInMainHand(b.gui.getItem(plugin.axeSlot));
                    b.gui.setItem(plugin.axeSlot, null);
                    b.axeSwapTicks = 40;
                }
            }

            // ── Web trap ──────────────────────────────────────────────────────
            if (plugin.useCobwebs && b.webCooldown <= 0 && targetMovingToward
                    && !b.eating && pDist > 3.0 && pDist < 9.0
                    && slotStocked(b, plugin.webSlot, IS_WEB)) {
                double spd = Math.max(tSpeed, 0.01);
                double vx = tVel.getX() / spd, vz = tVel.getZ() / spd;
                // The web goes two blocks past the target along its direction of travel. A move of
                // (3,0,0) gives tSpeed 3 and a web two blocks further along +x.
                org.bukkit.Location pre = pLoc.clone().add(vx * 2.0, 0, vz * 2.0);
                if (handFree(b) && placeWebAt(pre.getBlock())) {
                    consumeOne(b, plugin.webSlot);
                    showInMainHand(b, new ItemStack(Material.COBWEB, 1), 8);
                    try { b.zombie.lookAt(pre); } catch (Throwable ignored) {}
                    b.webCooldown = 40;
                }
            }

            // ── Pearl soft dodge ──────────────────────────────────────────────
            if (plugin.usePearls && b.pearlCooldown <= 0 && targetMovingToward
                    && !b.eating && pDist > 10.0 && pDist < 24.0
                    && slotStocked(b, plugin.pearlSlot, IS_PEARL)) {
                double spd = Math.max(tSpeed, 0.01);
                double vx = tVel.getX() / spd, vz = tVel.getZ() / spd;
                // The aim point shifts along the target's motion by half its speed minus 1.5. At 3
                // blocks/s the lead is 0, at 5 it is 1 block, and below 3 it is negative, aiming
                // behind the target.
                double lead = tSpeed * 0.5 - 1.5;
                org.bukkit.Location aim = pLoc.clone().add(vx * lead, 0, vz * lead);
                try { b.zombie.lookAt(aim); } catch (Throwable ignored) {}
                org.bukkit.util.Vector ad = aim.toVector().subtract(botLoc.toVector());
                double h = Math.max(Math.sqrt(ad.getX()*ad.getX() + ad.getZ()*ad.getZ()), 0.01);
                double dY = aim.getY() - botLoc.getY();
                // Throw strength and lift grow with horizontal distance and height difference,
                // clamped. At h=20, dY=0: pow=1.45, pY=0.75. At h=24, pow would be 1.67 but is
                // capped at 1.6.
                double pow = Math.min(1.6, Math.max(0.4, 0.35 + h * 0.055 + dY * 0.02));
                double pY  = Math.max(0.12, Math.min(0.85, 0.35 + h * 0.020 + dY * 0.05));
                throwPearl(b, new org.bukkit.util.Vector(ad.getX()/h * pow, pY, ad.getZ()/h * pow));
            }

            // ── Mace combo attempt ────────────────────────────────────────────
            if (plugin.useMace && b.maceState == 0 && b.maceCooldown <= 0
                    && !b.eating && b.axeSwapTicks <= 0 && !b.handBusy
                    && pDist > 3.0 && pDist < 28.0
                    && slotStocked(b, plugin.maceSlot, IS_MACE)
                    && slotStocked(b, plugin.windSlot, IS_WIND)) {
                // Either mace combo returns at once, skipping movement and combo hits for this
                // run.
                if (findAnywhere(b, IS_PEARL) >= 0) {
                    startMaceAerial(b);
                } else {
                    startMaceWindJump(b, bestTarget);
                }
                return;
            }

            // ── Lava, water and void ahead; doors ─────────────────────────────
            org.bukkit.Location step = botLoc.clone().add(toP.getX() * 2.0, 0, toP.getZ() * 2.0);
            org.bukkit.block.Block stepBlock = step.getBlock();
            org.bukkit.block.Block stepBlockBelow = step.clone().add(0, -1, 0).getBlock();

            boolean hazard = false;
            if (stepBlock != null && stepBlockBelow != null) {
                if (stepBlock.getType() == Material.LAVA || (stepBlock.getType() == Material.WATER && stepBlockBelow.getType() == Material.AIR)) {
                    hazard = true;
                } else if (stepBlockBelow.getType() == Material.AIR && step.getY() < 1.0) {
                    hazard = true;
                }
            }

            org.bukkit.Location directlyAhead = botLoc.clone().add(toP.getX(), 0, toP.getZ());
            // Check both feet and head height, since doors span two blocks.
            for (int yOff = 0; yOff <= 1; yOff++) {
                org.bukkit.Location checkLoc = directlyAhead.clone().add(0, yOff, 0);
                org.bukkit.block.Block doorBlock = checkLoc.getBlock();
                if (doorBlock != null && isOpenable(doorBlock.getType())) {
                    org.bukkit.block.data.BlockData data = doorBlock.getBlockData();
                    if (data instanceof org.bukkit.block.data.Openable door) {
                        if (!door.isOpen()) {
                            door.setOpen(true);
                            doorBlock.setBlockData(data);
                            // Three seconds later the door closes only if it is still open.
                            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                                org.bukkit.block.data.BlockData newData = doorBlock.getBlockData();
                                if (newData instanceof org.bukkit.block.data.Openable openDoor && openDoor.isOpen()) {
                                    openDoor.setOpen(false);
                                    doorBlock.setBlockData(newData);
                                }
                            }, 60L);
                        }
                    }
                }
            }

            if (hazard) {
                // (-z, x) is the chase direction turned 90 degrees, so the bot sidesteps the
                // hazard instead of stopping.
                org.bukkit.util.Vector strafe = new org.bukkit.util.Vector(-toP.getZ(), 0.0, toP.getX()).multiply(0.5);
                b.zombie.setVelocity(b.zombie.getVelocity().add(strafe));
            }

            // ── W-tap ─────────────────────────────────────────────────────────
            if (b.wtapCooldown <= 0 && pDist < 4.0) {
                if (!b.wtapPhase) {
                    org.bukkit.util.Vector backKb = toP.clone().multiply(-0.45);
                    b.zombie.setVelocity(new org.bukkit.util.Vector(backKb.getX(), b.zombie.getVelocity().getY(), backKb.getZ()));
                    // A 5-tick cooldown is already at or below zero on the next run, so the
                    // forward push always follows the backward one a second later. The cycle then
                    // rests 20–39 ticks.
                    b.wtapPhase = true; b.wtapCooldown = 5;
                } else {
                    org.bukkit.util.Vector fwdKb = toP.clone().multiply(0.75);
                    b.zombie.setVelocity(new org.bukkit.util.Vector(fwdKb.getX(), b.zombie.getVelocity().getY(), fwdKb.getZ()));
                    b.wtapPhase = false; b.wtapCooldown = 20 + rng.nextInt(20);
                }
            }

            // ── Pre-attack sprint ─────────────────────────────────────────────
            if (b.sprintCooldown <= 0 && pDist < 10.0 && !b.shieldRaised && !b.eating) {
                org.bukkit.util.Vector sprint = toP.clone().multiply(0.7);
                sprint.setY(0.1);
                // This replaces the whole velocity, discarding earlier pushes this run. The sprint
                // arms a 1–2 hit combo.
                b.zombie.setVelocity(sprint);
                b.sprintCooldown = 50 + rng.nextInt(30);
                b.comboCount = 1 + rng.nextInt(2);
            }

            // ── Fall intercept ────────────────────────────────────────────────
            if (bestTarget.getVelocity().getY() < -0.1 && pDist < 8.0) {
                org.bukkit.util.Vector tv = bestTarget.getVelocity();
                // Aim where a falling target will be, eight times its horizontal velocity ahead.
                org.bukkit.util.Vector pred = pLoc.clone().add(tv.getX() * 8.0, 0, tv.getZ() * 8.0)
                        .toVector().subtract(botLoc.toVector()).normalize().multiply(0.4);
                b.zombie.setVelocity(new org.bukkit.util.Vector(pred.getX(), b.zombie.getVelocity().getY(), pred.getZ()));
            }

            // ── Horizontal surround ───────────────────────────────────────────
            double angle = Math.toRadians(b.surroundAngle);
            // The goal point is 2.5 blocks from the target at this bot's surroundAngle. The bot is
            // nudged toward it only when more than a block off.
            double gx = pLoc.getX() + 2.5 * Math.cos(angle);
            double gz = pLoc.getZ() + 2.5 * Math.sin(angle);
            double dx3 = gx - botLoc.getX(), dz3 = gz - botLoc.getZ();
            double gd = Math.sqrt(dx3*dx3 + dz3*dz3);
            if (gd > 1.0) {
                org.bukkit.util.Vector corr = new org.bukkit.util.Vector(dx3/gd * 0.12, 0, dz3/gd * 0.12);
                b.zombie.setVelocity(b.zombie.getVelocity().add(corr));
            }

            // ── Combo hit damage ──────────────────────────────────────────────
            if (b.comboCount > 0 && !b.shieldRaised && !b.eating) {
                if (pDist <= 3.5) {
                    if (plugin.comboDamage > 0.0) {
                        org.bukkit.attribute.AttributeInstance ai = ATTR_DAMAGE != null ? b.zombie.getAttribute(ATTR_DAMAGE) : null;
                        // The zombie's attack attribute is used when available, otherwise the
                        // configured attackDamage. Either is scaled by comboDamage.
                        bestTarget.damage((ai != null ? ai.getValue() : plugin.attackDamage) * plugin.comboDamage, b.zombie);
                    }
                    b.comboCount--;
                } else {
                    // Leaving melee range drops any remaining combo hits.
                    b.comboCount = 0;
                }
            }
        }, 0L, 20L);

        return null;
    }

    // ── Off-hand maintenance ──────────────────────────────────────────────────

    private void ensureOffhand(BotRecord b) {
        // While totemDelay is positive the off-hand is left empty.
        if (b.totemDelay > 0) return;
        EntityEquipment eq = b.zombie.getEquipment();
        if (eq == null) return;
        ItemStack offHand = eq.getItemInOffHand();
        // Only an empty off-hand is refilled, with a totem preferred over a shield.
        if (offHand != null && offHand.getType() != Material.AIR) return;

        int srcSlot = findInStorage(b, Material.TOTEM_OF_UNDYING);
        if (srcSlot < 0) srcSlot = findInStorage(b, Material.SHIELD);
        if (srcSlot < 0) return;

        ItemStack item = b.gui.getItem(srcSlot);
        ItemStack toEquip = item.clone();
        toEquip.setAmount(1);
        eq.setItemInOffHand(toEquip);

        // One item is moved from the stack, and the slot is cleared when it held the last one.
        if (item.getAmount() > 1) item.setAmount(item.getAmount() - 1);
        else b.gui.setItem(srcSlot, null);

        b.zombie.getWorld().playSound(b.zombie.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.6f, 1.0f);
    }

    private int findInStorage(BotRecord b, Material type) {
        // Only slots 14–44 inclusive count as storage.
        for (int i = 14; i <= 44; i++) {
            ItemStack s = b.gui.getItem(i);
            if (s != null && s.getType() == type) return i;
        }
        return -1;
    }

}
