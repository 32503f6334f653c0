package com.example.fightbot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

/**
 * Owns all active FightBot zombies.
 */
public class FightBotManager implements Listener {

    // ── Message prefix ────────────────────────────────────────────────────────
// Gray brackets around a red "FightBot"; RESET ends the prefix colors.
static final String PREFIX =
    ChatColor.GRAY + "[" + ChatColor.RED + "FightBot"
    + ChatColor.GRAY + "] " + ChatColor.RESET;


    // ── State ─────────────────────────────────────────────────────────────────

    /** name → record. */
    private final Map<String, BotRecord> bots = new ConcurrentHashMap<>();
    /** entity UUID → name (for fast entity→record lookups). */
    private final Map<UUID, String> entityToBotKey = new ConcurrentHashMap<>();
    /** player UUID → bot name whose GUI they currently have open. */
    private final Map<UUID, String> openGuis = new HashMap<>();

    // Max-health attribute under its current or legacy name.
    private static final Attribute ATTR_MAX_HEALTH =
            resolveAttr("MAX_HEALTH", "GENERIC_MAX_HEALTH");

    /** Random-source for all gear/combat RNG. */
    private final Random rng = new Random();
    /** UUIDs of bots that drowned; consumed by deathMessage(). */
    private final Set<UUID> drownedBots = new HashSet<>();
    private final FightBotPlugin plugin;

    @EventHandler(priority = EventPriority.HIGH)
    public void onBotEnvDamage(EntityDamageEvent event) {
        // Entity attacks are handled by the entity-damage listeners below.
        if (event instanceof EntityDamageByEntityEvent) return;
        if (!(event.getEntity() instanceof Zombie)) return;
        Zombie z = (Zombie) event.getEntity();
        if (!entityToBotKey.containsKey(z.getUniqueId())) return;
        if (event.isCancelled() || event.getDamage() <= 0) return;

        // Environmental hits (fall, lava, fire, cactus, drown…) play the player hurt sound.
        z.getWorld().playSound(z.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 1f);
    }

    // ── Interact ──────────────────────────────────────────────────────────────

    /** Right-clicking a zombie opens its equipment GUI — Creative GMs only. */
    @EventHandler
    public void onInteract(PlayerInteractEntityEvent event) {
        String key = entityToBotKey.get(event.getRightClicked().getUniqueId());
        if (key == null) return;
        event.setCancelled(true);
        if (event.getPlayer().getGameMode() != GameMode.CREATIVE) return;
        BotRecord r = bots.get(key);
        if (r != null) openGui(event.getPlayer(), r);
    }

    // ── GUI save on close ─────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player p = (Player) event.getPlayer();
        String key = openGuis.remove(p.getUniqueId());
        if (key == null) return;
        BotRecord r = bots.get(key);
        if (r == null || !r.zombie.isValid()) return;
        applyGui(r);
        p.sendMessage(PREFIX + ChatColor.GREEN + r.name + "'s equipment saved!");
    }

    // ── Potion / auto-totem ───────────────────────────────────────────────────

    /** Keeps a stronger active effect from being replaced by a weaker one. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBotPotionEffect(EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof Zombie)) return;
        Zombie z = (Zombie) event.getEntity();
        if (!entityToBotKey.containsKey(z.getUniqueId())) return;
        if (event.getAction() != EntityPotionEffectEvent.Action.ADDED
                && event.getAction() != EntityPotionEffectEvent.Action.CHANGED) return;
        PotionEffect ne = event.getNewEffect();
        PotionEffect oe = event.getOldEffect();
        if (ne == null || oe == null) return;
        if (oe.getAmplifier() > ne.getAmplifier()) event.setCancelled(true);
    }

    /** Totem pop → sound, then refill the off-hand after the auto-totem delay. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onResurrect(EntityResurrectEvent event) {
        if (event.isCancelled()) return;
        if (!(event.getEntity() instanceof Zombie)) return;
        Zombie z = (Zombie) event.getEntity();
        String key = entityToBotKey.get(z.getUniqueId());
        if (key == null) return;
        BotRecord r = bots.get(key);
        if (r == null) return;
        z.getWorld().playSound(z.getLocation(), Sound.ITEM_TOTEM_USE, 1f, 1f);
        int dur = Math.max(1, plugin.autoTotemDelay);
        r.totemDelay = dur;
        final int rdur = dur;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            r.totemDelay = 0;
            if (!r.zombie.isValid()) return;
            ensureOffhand(r);   // put a totem back in the off-hand
        }, rdur);
    }

    // ── Ender Pearl ───────────────────────────────────────────────────────────

    /** When a bot's Ender Pearl lands, teleport the bot there. */
    @EventHandler
    public void onPearlLand(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof EnderPearl)) return;
        EnderPearl pearl = (EnderPearl) event.getEntity();
        if (!(pearl.getShooter() instanceof Zombie)) return;
        Zombie z = (Zombie) pearl.getShooter();
        String key = entityToBotKey.get(z.getUniqueId());
        if (key == null) return;
        BotRecord r = bots.get(key);
        if (r == null) return;

        final Location pearlLoc = pearl.getLocation().clone();
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Runs on the next tick.
            if (!r.zombie.isValid() || r.zombie.isDead()) return;
            // Step up from the pearl's landing point until the feet AND
            // head blocks are clear (not fully solid).
            Location dest = null;
            Location cur = pearlLoc.clone();
            for (int step = 0; step < 4 && dest == null; step++) {
                for (int[] xz : new int[][]{{0,0},{1,0},{-1,0},{0,1},{0,-1}}) {
                    Location c = cur.clone().add(xz[0], 0, xz[1]);
                    Block bFeet = c.getBlock();
                    Block bHead = c.clone().add(0, 1, 0).getBlock();
                    boolean solidFeet = bFeet != null && isSolid(bFeet.getType());
                    boolean solidHead = bHead != null && isSolid(bHead.getType());
                    if (!solidFeet && !solidHead) { dest = c; break; }
                }
                cur.add(0, 1, 0); // move up one block and retry
            }
            if (dest == null) return; // no clear spot found — don't teleport
            r.zombie.teleport(dest);
            r.zombie.getWorld().playSound(dest,
                    Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
            // -5 health (2.5 hearts) if pearl self-damage is on.
            if (plugin.pearlSelfDamage) {
                r.zombie.setHealth(Math.max(1.0, r.zombie.getHealth() - 5.0));
                r.zombie.getWorld().playSound(pearlLoc,
                        Sound.ENTITY_PLAYER_HURT, 1f, 1f);
            }
        });
    }

    // ── Bot→player hit (axe disable + weapon wear + crit) ────────────────────

    /** On a bot melee hit: an axe disables the player's raised shield,
     *  the weapon wears down, and a random crit may apply. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBotHitPlayer(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Zombie)) return;
        Zombie z = (Zombie) event.getDamager();
        String key = entityToBotKey.get(z.getUniqueId());
        if (key == null) return;
        if (!(event.getEntity() instanceof Player)) return;
        Player target = (Player) event.getEntity();

        // Axe disables target's shield (post-hit cooldown).
        EntityEquipment eq = z.getEquipment();
        ItemStack hand = (eq != null) ? eq.getItemInMainHand() : null;
        if (hand != null && hand.getType() != null
                && hand.getType().name().endsWith("_AXE") && target.isBlocking()) {
            try { target.setCooldown(Material.SHIELD, 100); }
            catch (Throwable ignored) { }
            target.getWorld().playSound(target.getLocation(),
                    Sound.ITEM_SHIELD_BREAK, 1f, 1f);
            // The axe swap is done once the shield is broken.
            BotRecord br = bots.get(key);
            if (br != null) endAxeSwap(br);
        }
        // Every melee hit wears down the weapon, unless the hand is busy,
        // axe-swapped or eating.
        BotRecord swingBot = bots.get(key);
        if (swingBot != null && plugin.gearDurability && eq != null
                && !swingBot.eating && swingBot.axeSwapTicks <= 0 && !swingBot.handBusy) {
            eq.setItemInMainHand(wearDown(swingBot, eq.getItemInMainHand(), 1, "weapon"));
        }

        // Crit — 1.5× damage and crit particles + sound.
        if (rng.nextDouble() < plugin.critChance) {
            event.setDamage(event.getDamage() * 1.5);
            target.getWorld().spawnParticle(
                    Particle.CRIT, target.getLocation().add(0, 1, 0),
                    8, 0.3, 0.3, 0.3, 0.1);
            target.getWorld().playSound(target.getLocation(),
                    Sound.ENTITY_PLAYER_ATTACK_CRIT, 1f, 1f);
        }
    }

    // ── Bot defense: shield block + projectile dodge ──────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onBotDamaged(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Zombie)) return;
        Zombie z = (Zombie) event.getEntity();
        String key = entityToBotKey.get(z.getUniqueId());
        if (key == null) return;
        BotRecord r = bots.get(key);
        if (r == null) return;
        // Identify an attacking player (direct melee or projectile).
        Player pl = null;
        if (event.getDamager() instanceof Player) {
            pl = (Player) event.getDamager();
        } else if (event.getDamager() instanceof Projectile) {
            Object shooter = ((Projectile) event.getDamager()).getShooter();
            if (shooter instanceof Player) pl = (Player) shooter;
        }
        // Only a player attack counts as aggro for a roaming bot.
        if (r.roaming && pl != null) onRoamingBotHit(r, pl);

        // ── Shield block (shield in off-hand) ────────────────────────────
        EntityEquipment botEq = z.getEquipment();
        ItemStack offhand = (botEq != null) ? botEq.getItemInOffHand() : null;
        boolean hasShield = (offhand != null && offhand.getType() == Material.SHIELD)
                && !r.eating;
        // Shield can only be raised if it is NOT disabled (axe cooldown).
        if (hasShield && r.shieldDisabled <= 0) {
            // Determine block probability.
            boolean isMace = false;
            boolean isDiaAxe = false;
            if (pl != null && pl.getEquipment() != null) {
                ItemStack attHand = pl.getEquipment().getItemInMainHand();
                if (attHand != null && attHand.getType() != null) {
                    isMace = attHand.getType() == Material.getMaterial("MACE")
                             && pl.getFallDistance() > 1f;
                    isDiaAxe = attHand.getType().name().endsWith("_AXE");
                }
            }
            double blockChance = isMace ? 0.7 : 0.35;
            // Raise entry:
            //  • Already raised → auto-block any hit.
            //  • Not raised → must pass the 35 / 70 block roll to raise.
            boolean blocked = r.shieldRaised
                           || rng.nextDouble() < blockChance;
            if (blocked) {
                if (!r.shieldRaised) {
                    r.shieldRaised = true;
                    setOffhandRaised(r, true);
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (r.shieldRaised) {   // wasn't mid-axe-disable
                            r.shieldRaised = false;
                            setOffhandRaised(r, false);
                            // Push the post-lower CD to at least 1.5s so
                            // the next hit can't instantly re-raise.
                            r.shieldCooldown = Math.max(r.shieldCooldown, 30);
                        }
                    }, 15L);
                }
                event.setCancelled(true);
                z.getWorld().playSound(z.getLocation(),
                        Sound.ITEM_SHIELD_BLOCK, 1f, 1f);
                // Small knockback back only.
                Vector cur = z.getVelocity();
                if (pl != null) {
                    Location fl = pl.getLocation(), zl = z.getLocation();
                    double dx = zl.getX() - fl.getX();
                    double dz = zl.getZ() - fl.getZ();
                    double len = Math.max(Math.sqrt(dx * dx + dz * dz), 0.01);
                    z.setVelocity(new Vector(dx / len * 0.15, cur.getY(), dz / len * 0.15));
                }
                // Axe disables shield for ~5 s (100 ticks).
                if (isDiaAxe) {
                    r.shieldDisabled = 100;
                    r.shieldRaised  = false;
                    setOffhandRaised(r, false);
                    z.getWorld().playSound(z.getLocation(),
                            Sound.ITEM_SHIELD_BREAK, 0.8f, 1f);
                }
                return;
            }
            // else: roll failed this hit → fall through, take the damage.
        }

        // ── Projectile: dodge sideways when off cooldown ─────────────────
        if (event.getDamager() instanceof Projectile && r.dodgeCooldown <= 0) {
            Vector pv = ((Projectile) event.getDamager()).getVelocity();
            Vector sideways = new Vector(-pv.getZ(), 0.2, pv.getX()).normalize().multiply(0.6);
            if (rng.nextBoolean()) sideways = sideways.multiply(-1);
            z.setVelocity(sideways);
            r.dodgeCooldown = 40;
        }

        // Taking damage wears down the bot's gear.
        damageGear(r, event.getDamage());
        z.getWorld().playSound(z.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 1f);
    }

    private String deathMessage(BotRecord r, Zombie z) {
        String name = r.name;
        // Bots recorded as drowned.
        if (drownedBots.remove(z.getUniqueId())) return name + " drowned";
        EntityDamageEvent lc = null;
        try { lc = z.getLastDamageCause(); } catch (Throwable ignored) { }
        Player p = z.getKiller();
        String killer = p != null ? p.getName() : null;
        // Without a killer, take the attacker from the last damage cause.
        if (killer == null && lc instanceof EntityDamageByEntityEvent) {
            Entity d = ((EntityDamageByEntityEvent) lc).getDamager();
            if (d instanceof Player) killer = ((Player) d).getName();
            else if (d instanceof Projectile
                     && ((Projectile) d).getShooter() instanceof Player)
                killer = ((Player) ((Projectile) d).getShooter()).getName();
            else if (d instanceof Zombie) {
                String ak = entityToBotKey.get(d.getUniqueId());
                BotRecord ab = (ak != null) ? bots.get(ak) : null;
                if (ab != null) killer = ab.name;
            }
        }
        final String slayer = killer;
        EntityDamageEvent.DamageCause cause = lc != null ? lc.getCause() : null;
        if (cause == null) return slayer != null ? name + " was slain by " + slayer : name + " died";
        switch (cause) {
            case ENTITY_ATTACK:
            case ENTITY_SWEEP_ATTACK:
                return slayer != null ? name + " was slain by " + slayer : name + " died";
            case PROJECTILE:
                return slayer != null ? name + " was shot by " + slayer : name + " was shot";
            case FALL:
                return name + " fell from a high place";
            case LAVA:
                return name + " tried to swim in lava";
            case FIRE:
                return name + " went up in flames";
            case FIRE_TICK:
                return slayer != null ? name + " was burned to a crisp while fighting " + slayer : name + " burned to death";
            case HOT_FLOOR:
                return name + " discovered the floor was lava";
            case DROWNING:
                return name + " drowned";
            case ENTITY_EXPLOSION:
            case BLOCK_EXPLOSION:
                return slayer != null ? name + " was blown up by " + slayer : name + " blew up";
            case VOID:
                return name + " fell out of the world";
            case MAGIC:
                return name + " was killed by magic";
            case WITHER:
                return name + " withered away";
            case FREEZE:
                return name + " froze to death";
            case SUFFOCATION:
                return name + " suffocated in a wall";
            case CONTACT:
                return name + " was pricked to death";
            case THORNS:
                return slayer != null ? name + " was killed while trying to hurt " + slayer : name + " was killed by magic";
            case FALLING_BLOCK:
                return name + " was squashed by a falling block";
            case LIGHTNING:
                return name + " was struck by lightning";
            case SONIC_BOOM:
                return name + " was obliterated by a sonically-charged shriek";
            case DRAGON_BREATH:
                return name + " was roasted in dragon's breath";
            default:
                return slayer != null ? name + " was slain by " + slayer : name + " died";
        }
    }

    // ── Loot drops & exit ─────────────────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Zombie)) return;
        Zombie z = (Zombie) event.getEntity();
        String key = entityToBotKey.get(z.getUniqueId());
        if (key == null) return;
        BotRecord r = bots.remove(key);
        entityToBotKey.remove(z.getUniqueId());
        if (r == null) return;
        cancelRetarget(r);
        stopPatrol(r.name);
        releaseChunkTicket(r);

        // ── Leave the hidden-name team ──
        try {
            Team tm =
                    Bukkit.getScoreboardManager().getMainScoreboard().getTeam("fightbot_invis");
            if (tm != null) {
                tm.removeEntry(z.getUniqueId().toString());
                tm.removeEntry(r.name);
            }
        } catch (Throwable ignored) { }

        // Strip vanilla rotten flesh and heads; no XP.
        event.getDrops().removeIf(it -> it.getType() == Material.ROTTEN_FLESH
                || it.getType() == Material.ZOMBIE_HEAD);
        event.setDroppedExp(0);

        // ── Build loot: remaining drops, saved items and GUI slots 6–44 ──
        List<ItemStack> loot = new ArrayList<>(event.getDrops());
        event.getDrops().clear();                    // avoid double-drops
        if (r.savedMainHand != null && r.savedMainHand.getType() != Material.AIR)
            loot.add(r.savedMainHand);
        if (r.savedWeapon != null && r.savedWeapon.getType() != Material.AIR)
            loot.add(r.savedWeapon);
        if (r.savedHandItem != null && r.savedHandItem.getType() != Material.AIR)
            loot.add(r.savedHandItem);
        if (r.maceSavedChest != null && r.maceSavedChest.getType() != Material.AIR)
            loot.add(r.maceSavedChest);
        if (r.maceSavedHand != null && r.maceSavedHand.getType() != Material.AIR)
            loot.add(r.maceSavedHand);
        for (int si = 6; si < 45; si++) {
            ItemStack s = r.gui.getItem(si);
            if (s != null && s.getType() != Material.AIR) loot.add(s);
        }

        // ── Drop the loot — pushed away from the killer ───────────────────
        Entity killer = z.getKiller();
        if (killer == null) {
            try {
                Object lc = z.getLastDamageCause();
                if (lc instanceof EntityDamageByEntityEvent)
                    killer = ((EntityDamageByEntityEvent) lc).getDamager();
            } catch (Throwable ignored) { }
        }
        Vector pop = new Vector(0, 0, 0); // no killer: random spread only
        if (killer != null && killer.getLocation() != null
                && z.getLocation().getWorld().equals(killer.getLocation().getWorld())) {
            Vector d = z.getLocation().toVector().subtract(killer.getLocation().toVector());
            double dl = Math.max(Math.sqrt(d.getX() * d.getX() + d.getZ() * d.getZ()), 0.01);
            pop = new Vector(d.getX() / dl, 0, d.getZ() / dl);
        }
        for (ItemStack item : loot) {
            try {
                Item dropped = z.getLocation().getWorld().dropItemNaturally(
                        z.getLocation().clone().add(0, 0.6, 0), item);
                if (dropped != null) {
                    double forward = 0.10 + rng.nextDouble() * 0.12;
                    dropped.setVelocity(new Vector(pop.getX() * forward + (rng.nextDouble() - 0.5) * 0.12,
                            0.18 + rng.nextDouble() * 0.12,
                            pop.getZ() * forward + (rng.nextDouble() - 0.5) * 0.12));
                }
            } catch (Throwable ignored) { }
        }

        z.getWorld().playSound(z.getLocation(), Sound.ENTITY_PLAYER_DEATH, 1f, 1f);
        String deathText = deathMessage(r, z);
        for (Player pl : Bukkit.getOnlinePlayers()) {
            // Death message in WHITE.
            pl.sendMessage(ChatColor.WHITE + deathText);
            // After a 0.5s pause:
            Bukkit.getScheduler().runTaskLater(plugin, () ->
                pl.sendMessage(ChatColor.YELLOW + r.name + " left the game"), 10L);
        }
        // +0.6s: Wither-spawn SFX for EVERY player after the exit message.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (Player pl : Bukkit.getOnlinePlayers())
                pl.getWorld().playSound(pl.getLocation(), Sound.ENTITY_WITHER_SPAWN, 1f, 1f);
        }, 12L);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrop(EntityDropItemEvent event) {
        if (!(event.getEntity() instanceof Zombie)) return;
        if (!entityToBotKey.containsKey(event.getEntity().getUniqueId())) return;
        Material mt = event.getItemDrop().getItemStack().getType();
        if (mt == Material.ROTTEN_FLESH || mt == Material.ZOMBIE_HEAD) event.setCancelled(true);
    }

    // ── World cleanup ─────────────────────────────────────────────────────────

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uid = event.getPlayer().getUniqueId();
        bots.values().forEach(r -> {
            r.targets.remove(uid);
            if (r.targets.isEmpty() && !r.roaming && !r.patrolling && r.zombie.isValid()) {
                cancelRetarget(r);
                r.zombie.setTarget(null);
                r.zombie.setAI(false);
                r.healing = false;
            }
        });
    }

    // ── Helpers ───────────────────────────────────────────────────────

    /** A bot's max HP (40 if the attribute is unavailable). */
    private double getMaxHp(BotRecord r) {
        AttributeInstance mh =
                (ATTR_MAX_HEALTH != null) ? r.zombie.getAttribute(ATTR_MAX_HEALTH) : null;
        return (mh != null) ? mh.getValue() : 40.0;
    }

    private void cancelRetarget(BotRecord r) {
        if (r.retargetTask != null) { r.retargetTask.cancel(); r.retargetTask = null; }
        if (r.maceState != 0) endMace(r);       // finish any mace move
        if (r.crystalState != 0) endCrystal(r); // finish any crystal move
    }

    private void cleanup(String key) {
        BotRecord r = bots.remove(key);
        if (r != null) { cancelRetarget(r); entityToBotKey.remove(r.zombie.getUniqueId()); }
    }

    /** null if item is null or AIR — used to safely read back GUI slots. */
    private ItemStack nvl(ItemStack s) {
        return (s == null || s.getType() == Material.AIR) ? null : s;
    }

    /** Clone guard — never expose the live GUI item object. */
    private ItemStack cloneItem(ItemStack s) {
        return (s == null || s.getType() == Material.AIR) ? null : s.clone();
    }

}
