/*
 * Runs zombie fighters that are disguised as players through DisguiseAPI. Each bot is a BotRecord
 * stored in bots under its lowercase name, and entityToBotKey maps the zombie's UUID back to that
 * key so event handlers can find the record. Four repeating tasks started in the constructor
 * handle visibility and name tags, bridging up toward higher targets, healing with mending and
 * potions, and cooldown countdowns with slot restocking from the bot's 45-slot inventory. Commands
 * such as setTarget, startBotVsBotFight, roamBot and startPatrol first cancel the bot's earlier
 * retarget or patrol task, then start one new repeating task that drives the fight or the walk.
 * Eating, axe swaps, mace moves and short showInMainHand displays all borrow the main hand, and
 * each saves the true item in its own BotRecord field, so most of them check handFree first and
 * openGui, applyGui, cloneBot and onDeath read the hand from whichever field is active.
 */
package com.example.fightbot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.Disguise;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownExpBottle;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustByBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.ExpBottleEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

/**
 * Owns all active FightBot zombies.
 * Owns every bot and manages its fights, groups, roaming, patrols and teleports.
 * Bots are looked up by key, and entityToBotKey maps a zombie's UUID to that key. The event
 * handlers only act on projectiles whose shooter resolves through both maps.
 */
public class FightBotManager implements Listener {

    // FOODS is read lazily so it is already set when the predicate runs
    // Anything listed in FOODS counts as food for slot restocking.
    private static final Predicate<Material> IS_FOOD = material -> FightBotManager.FOODS.containsKey(material);
    /**
     * Matches any material whose name ends in _AXE. Pickaxe names end in _PICKAXE, where the
     * character before AXE is a K, so they do not match here; IS_PICKAXE tests them instead.
     */
    private static final Predicate<Material> IS_AXE = material -> material != null && material.name().endsWith("_AXE");
    private static final Predicate<Material> IS_WEB = material -> material == Material.COBWEB;
    private static final Predicate<Material> IS_PEARL = material -> material == Material.ENDER_PEARL;
    /**
     * Matches only a filled water bucket. After a pour, useBucketAt leaves an empty BUCKET in the
     * bucket slot; that neither counts as stocked nor gets replaced by restockSlot, so no second
     * pour can start until finishWater refills the slot.
     */
    private static final Predicate<Material> IS_BUCKET = material -> material == Material.WATER_BUCKET;
    /**
     * Matched by name, so no Material constant for these items is referenced.
     * Matching by name avoids referencing a MACE constant, so on an API whose Material has none
     * this test is simply false.
     */
    private static final Predicate<Material> IS_MACE = material -> material != null && material.name().equals("MACE");
    /**
     * Tested by name like IS_MACE, so on a server without this material the wind-charge slot
     * simply never counts as stocked and mace moves that need it do not start.
     */
    private static final Predicate<Material> IS_WIND = material -> material != null
            && material.name().equals("WIND_CHARGE");
    private static final Predicate<Material> IS_ELYTRA = material -> material == Material.ELYTRA;

    // ── Message prefix ────────────────────────────────────────────────────────
    // Gray brackets around a red "FightBot"; RESET ends the prefix colors.
    static final String PREFIX = ChatColor.GRAY + "[" + ChatColor.RED + "FightBot"
            + ChatColor.GRAY + "] " + ChatColor.RESET;

    /**
     * Period of every setTarget and bot-versus-bot retarget task. The setTarget task subtracts the
     * same 20 from its sprint, w-tap and switch cooldowns on each run, so those cooldowns are
     * effectively measured in ticks.
     */
    private static final long RETARGET_TICKS = 20L;
    /**
     * Base max-health value written in spawnBot, and the value getMaxHp returns when the
     * max-health attribute cannot be read; 40 health points is twenty hearts.
     */
    private static final double MAX_HEALTH = 40.0;

    /** Foods the bot eats, with a value per item. */
    private static final Map<Material, Double> FOODS = Map.ofEntries(Map.entry(Material.COOKED_BEEF, 6.0),
            Map.entry(Material.COOKED_CHICKEN, 5.0), Map.entry(Material.COOKED_PORKCHOP, 6.0),
            Map.entry(Material.COOKED_MUTTON, 5.0), Map.entry(Material.COOKED_RABBIT, 5.0),
            Map.entry(Material.COOKED_COD, 4.0), Map.entry(Material.COOKED_SALMON, 5.0),
            Map.entry(Material.GOLDEN_APPLE, 8.0), Map.entry(Material.ENCHANTED_GOLDEN_APPLE, 16.0),
            Map.entry(Material.BREAD, 4.0), Map.entry(Material.PUMPKIN_PIE, 5.0), Map.entry(Material.COOKIE, 2.0),
            Map.entry(Material.BAKED_POTATO, 4.0), Map.entry(Material.CARROT, 3.0), Map.entry(Material.BEETROOT, 2.0),
            Map.entry(Material.MELON_SLICE, 2.0));

    /**
     * Name pool randomName falls back to when the plugin's configured botNames list is null or
     * empty. randomName copies it before shuffling, so this list's own order is left unchanged.
     */
    static final List<String> DEFAULT_NAMES = new ArrayList<>(Arrays.asList(
        "BlockBuddy22", "CraftyAlex99", "MineRunnerX7", "PixelSteve55", "DirtBuilderHD",
        "StoneCrafter21", "LavaWalker88", "CreeperKidYT", "OakPlanks12", "DiamondDude77",
        "RedstoneGuy24", "BuildMasterX9", "CaveMiner44", "IronHunter360", "FastPickaxeX",
        "GrassBlocker5", "TNTPlayer99", "ZombieDodger7", "SnowySteve11", "FarmBuilderHD",
        "BirchWood88", "NetherKid22", "TorchPlacerX", "GoldMiner101", "VillageHero77",
        "EnderWalker5", "CubeCrafter64", "MiningTimeYT", "BedrockBoy22", "RiverCrafter9"));

    // ── State ─────────────────────────────────────────────────────────────────

    private final FightBotPlugin plugin;
    /**
     * Bot key -> record.
     * name → record.
     * Keys are lower-cased bot names, so every lookup must lower-case too.
     * Keys are lowercase bot names. Display case lives in BotRecord.name.
     */
    private final Map<String, BotRecord> bots = new ConcurrentHashMap<>();
    /**
     * Entity UUID -> bot key.
     * entity UUID → name (for fast entity→record lookups).
     * Maps a zombie UUID to its lowercase bot key. The event handlers use it to recognise bots.
     */
    private final Map<UUID, String> entityToBotKey = new ConcurrentHashMap<>();
    /**
     * Player UUID -> key of the bot whose GUI is open.
     * player UUID → bot name whose GUI they currently have open.
     * Values are lowercase bot keys.
     */
    private final Map<UUID, String> openGuis = new HashMap<>();
    /**
     * Named groups of bot names.
     * Lowercase group name to member bot keys, kept in creation order.
     */
    private final Map<String, List<String>> groups = new LinkedHashMap<>();
    /** Attribute constants looked up by their newer or older name. */
    // Attribute names differ across server versions
    // Max-health attribute under its current or legacy name.
    private static final Attribute ATTR_MAX_HEALTH = resolveAttr("MAX_HEALTH", "GENERIC_MAX_HEALTH");
    /**
     * Resolved the same way as the max-health constant. spawnBot writes plugin.moveSpeed as the
     * base value only when this lookup found a constant and the zombie has the attribute.
     */
    private static final Attribute ATTR_SPEED = resolveAttr("MOVEMENT_SPEED", "GENERIC_MOVEMENT_SPEED");
    // The combo hit in setTarget treats a null attribute as absent and falls back to plugin.attackDamage.
    private static final Attribute ATTR_DAMAGE = resolveAttr("ATTACK_DAMAGE", "GENERIC_ATTACK_DAMAGE");
    /**
     * Reads the static Attribute field by its modern name first and then by its legacy name. Any
     * failure, such as a missing field, moves on to the next name, and null is returned when both
     * fail, so every user checks for null before calling getAttribute.
     */
    private static Attribute resolveAttr(String modern, String legacy) {
        for (String name : new String[] { modern, legacy }) {
            try { return (Attribute) Attribute.class.getField(name).get(null); }
            catch (Throwable ignored) {}
        }
        return null;
    }
    /** Random-source for all gear/combat RNG. */
    private final Random rng = new Random();
    /** Counts the 10-tick upkeep passes. */
    private int upkeepCounter = 0;
    // Bots killed after a cancelled transform into a drowned
    /** UUIDs of bots that drowned; consumed by deathMessage(). */
    private final Set<UUID> drownedBots = new HashSet<>();

    /**
     * Starts the four repeating tasks that drive all bots, with periods of 4, 15, 10 and 10 ticks
     * and staggered start delays. Each task walks the current bots on every run and skips records
     * whose zombie is no longer valid, so bots added or removed later are picked up or dropped
     * automatically.
     */
    public FightBotManager(final FightBotPlugin plugin) {
        this.plugin = plugin;

        // Every 4 ticks: follow invisibility changes with the disguise, the
        // hidden-name team and the name tag.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // A bot removed by a command while this loop runs does not break the walk, because
            // bots is a ConcurrentHashMap whose iterators tolerate concurrent changes.
            for (final BotRecord rec : bots.values()) {
                if (!rec.zombie.isValid()) continue;
                boolean invis = false;
                // If the effect check throws, invis stays false and the bot is treated as visible
                // for this pass.
                try { invis = rec.zombie.hasPotionEffect(PotionEffectType.INVISIBILITY); }
                catch (Throwable ignored) {}
                // nothing changed, or a mace move is running
                if ((rec.lastInvis != null && rec.lastInvis == invis) || rec.maceState != 0) continue;
                rec.lastInvis = invis;
                // The disguise is rebuilt rather than edited, with the player name shown only
                // while visible and the disguise watcher's invisible flag set to match the potion
                // effect.
                applyDisguise(rec, invis);
                // invisible bots join a team whose name tags are never shown
                try {
                    final Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
                    // The team is looked up on every sync and created once on the main scoreboard.
                    // Its name-tag option is only set at creation, so a team of that name made
                    // elsewhere keeps whatever option it already has.
                    Team team = sb.getTeam("fightbot_invis");
                    if (team == null) {
                        team = sb.registerNewTeam("fightbot_invis");
                        team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
                    }
                    final String zid = rec.zombie.getUniqueId().toString();
                    // Both the zombie's UUID string and the bot's display name become team
                    // entries, covering the zombie and the disguise's player name. removeBot,
                    // renameBot and onDeath take the same entries out again.
                    if (invis) { team.addEntry(zid); team.addEntry(rec.name); }
                    else { team.removeEntry(zid); team.removeEntry(rec.name); }
                } catch (Throwable ignored) {}
                // keep the custom name off while invisible
                if (invis) { rec.zombie.setCustomName(" "); rec.zombie.setCustomNameVisible(false); continue; }
                // The name is written back only when it differs, so a visible bot does not get a
                // setCustomName call every 4 ticks; the white colour code matches the name set in
                // spawnBot and renameBot.
                final String want = ChatColor.WHITE + rec.name;
                if (!want.equals(rec.zombie.getCustomName())) {
                    rec.zombie.setCustomName(want);
                    rec.zombie.setCustomNameVisible(true);
                }
            }
        }, 4L, 4L);

        // Bridging: when the target is more than 2 blocks above, pillar up once
        // close, otherwise sneak and bridge toward it with cobblestone.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Runs every 15 ticks after a 20-tick start delay. A bot that is dead, healing or
            // without targets drops any sneak pose it set while bridging and is skipped for this
            // run.
            for (final BotRecord rec : bots.values()) {
                if (!rec.zombie.isValid() || rec.zombie.isDead()
                        || rec.healing || rec.targets.isEmpty()) { stopBridgeSneak(rec); continue; }
                // The bridge target is the first online, living player in the target list's order,
                // not the nearest one.
                Player tgt = null;
                for (UUID tu : rec.targets) {
                    Player cand = Bukkit.getPlayer(tu);
                    if (cand != null && cand.isOnline() && !cand.isDead()) { tgt = cand; break; }
                }
                if (tgt == null) { stopBridgeSneak(rec); continue; }
                Location mine = rec.zombie.getLocation();
                Location theirs = tgt.getLocation();
                // Target below, or at, us -> bridging is pointless; stay walking.
                if (theirs.getY() <= mine.getY() + 2.0) { stopBridgeSneak(rec); rec.buildPhase = 0; continue; }
                double dx = theirs.getX() - mine.getX();
                double dz = theirs.getZ() - mine.getZ();
                // Horizontal distance only; the floor of 0.01 on the next line keeps the later
                // division by hdist finite when the target stands straight above the bot.
                double hdist = Math.sqrt(dx * dx + dz * dz);
                hdist = Math.max(hdist, 0.01);
                Block floor = mine.clone().add(0, -1, 0).getBlock();
                // Grounded means a solid block under the feet and almost no vertical speed, so
                // both pillaring and bridging only start from a resting position and not mid-jump.
                boolean grounded = floor != null && isSolid(floor.getType())
                        && Math.abs(rec.zombie.getVelocity().getY()) < 0.12;
                // Within 3 blocks the bot pillars up instead of bridging, as a two-pass state
                // machine on buildPhase: one grounded pass faces the target and sets phase 1, the
                // next grounded pass looks down, jumps and schedules the block.
                if (hdist < 3.0) {
                    // close: face the target first, then jump and place a block below
                    stopBridgeSneak(rec);
                    if (!grounded) { } // not standing still on solid ground: wait
                    else if (rec.buildPhase == 0) {
                        try { rec.zombie.lookAt(tgt); } catch (Throwable ignored) {}
                        rec.buildPhase = 1;
                    } else {
                        try { rec.zombie.lookAt(mine.clone().add(0, -1, 0)); } catch (Throwable ignored) {}
                        Vector in = rec.zombie.getVelocity();
                        // The jump keeps a fifth of the horizontal speed and sets 0.45 upward, so
                        // the bot rises almost in place above its old floor block.
                        rec.zombie.setVelocity(new Vector(in.getX() * 0.2, 0.45, in.getZ() * 0.2));
                        final Block under = floor;
                        // Six ticks later, near the top of the jump, cobblestone fills the air
                        // block under the bot's position at that moment, but only while the
                        // original floor block is still solid.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            if (!rec.zombie.isValid()) return;
                            Block h = rec.zombie.getLocation().clone().add(0, -1, 0).getBlock();
                            if (h != null && isSolid(under.getType())
                                    && (h.getType() == Material.AIR || h.getType() == Material.CAVE_AIR))
                                h.setType(Material.COBBLESTONE);
                        }, 6L);
                        // Back to phase 0, so the next pillar step again begins by facing the
                        // target, fifteen ticks later.
                        rec.buildPhase = 0;
                    }
                    continue;
                }
                if (!grounded) continue; // only bridge from solid ground
                // Unit horizontal direction toward the target. Example: a target 3 blocks away on
                // x and 4 on z gives hdist 5, so ux and uz have magnitudes 0.6 and 0.8.
                double ux = dx / hdist, uz = dz / hdist;
                Block inFront = mine.clone().add(ux, 0, uz).getBlock();
                Block belowFront = mine.clone().add(ux, -1, uz).getBlock();
                // A gap needs both the feet-level block and the block below it, one step ahead, to
                // be air, so a wall in front or an existing floor ahead stops bridging and clears
                // the sneak pose.
                boolean gapOpen = inFront != null && belowFront != null
                        && (inFront.getType() == Material.AIR || inFront.getType() == Material.CAVE_AIR)
                        && (belowFront.getType() == Material.AIR || belowFront.getType() == Material.CAVE_AIR);
                if (!gapOpen) { stopBridgeSneak(rec); continue; } // no gap ahead: nothing to bridge
                rec.bridging = true;
                // The sneak pose exists only on the disguise watcher; the bridging flag records
                // that it was set so stopBridgeSneak can undo it exactly once.
                setSneakPose(rec, true);
                // look at the block about to be placed
                try { rec.zombie.lookAt(mine.clone().add(ux, -1.0, uz)); } catch (Throwable ignored) {}
                // The block goes under the front position, then a slow 0.15 push moves the bot
                // onto it while keeping its vertical speed, so the bot edges forward about one
                // block per 15-tick run.
                if (floor != null && isSolid(floor.getType())) {
                    belowFront.setType(Material.COBBLESTONE); // unlimited build: no item check
                    Vector in = rec.zombie.getVelocity();
                    rec.zombie.setVelocity(new Vector(ux * 0.15, in.getY(), uz * 0.15));
                }
            }
        }, 20L, 15L);

        // Every 10 ticks: cooldowns, golden-apple regen, out-of-combat upkeep,
        // then mending and potions.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Runs every 10 ticks after a 60-tick delay. The mending and potion cooldowns are
            // counted down here in steps of 10 and floored at 0, so their values are ticks rounded
            // up to whole passes.
            for (final BotRecord rec : bots.values()) {
                if (!rec.zombie.isValid() || rec.zombie.isDead()) continue;
                rec.mendCooldown = Math.max(0, rec.mendCooldown - 10);
                rec.potionCooldown = Math.max(0, rec.potionCooldown - 10);
                // golden-apple regen, applied every 10 ticks
                if (rec.regenTicksLeft > 0) {
                    // Each pass heals a fixed amount while the timer lasts. Example: grantRegen(b,
                    // 5, 1) sets 100 ticks, giving ten passes of 0.83, about 8.3 health; four
                    // seconds at level 0 give eight passes of 0.4, 3.2 health. Healing stops at
                    // max health.
                    rec.regenTicksLeft -= 10;
                    double add = rec.regenAmp >= 1 ? 0.83 : 0.4;
                    double mx = getMaxHp(rec);
                    if (rec.zombie.getHealth() < mx)
                        rec.zombie.setHealth(Math.min(rec.zombie.getHealth() + add, mx));
                    // The level is cleared only when the timer runs out, so a later grantRegen
                    // compares against 0 rather than against an expired level.
                    if (rec.regenTicksLeft <= 0) rec.regenAmp = 0;
                }
                // out of combat: keep the armour whole, fall, eat when hurt
                boolean inCombat = !rec.targets.isEmpty() || rec.roaming || rec.retargetTask != null;
                if (!inCombat) {
                    // Out of combat the worn armour is reset to zero damage every pass, so wear
                    // added by damageGear only lasts through a fight.
                    freezeGearDurability(rec);
                    // pull it down while airborne
                    if (!rec.zombie.isOnGround()) {
                        Vector gv = rec.zombie.getVelocity();
                        // While the bot is airborne and falling slower than 0.5 per tick, 0.08
                        // more downward speed is added once per pass until that speed is reached.
                        if (gv.getY() > -0.5)
                            rec.zombie.setVelocity(new Vector(gv.getX(), gv.getY() - 0.08, gv.getZ()));
                    }
                    // Out-of-combat eating needs food and the eat cooldown at 0; the 40-tick
                    // cooldown set after a started meal, counted down in the other 10-tick task,
                    // allows the next meal four passes later.
                    if (rec.zombie.getHealth() < getMaxHp(rec)
                            && !rec.eating && rec.eatCooldown <= 0
                            && hasFood(rec)
                            && startEating(rec))
                        rec.eatCooldown = 40;
                }
                // Both run on every pass, in and out of combat; each checks its own cooldown, a
                // free hand and its own conditions before doing anything.
                tickMending(rec);
                tickPotions(rec);
            }
        }, 60L, 10L);

        // Every 10 ticks: count down combat cooldowns and refill the gear slots
        // from storage.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Counts passes of this 10-tick task, which starts after 40 ticks, so the disguise
            // check below runs on every fourth pass, about every two seconds.
            upkeepCounter++;
            for (final BotRecord rec : bots.values()) {
                if (!rec.zombie.isValid() || rec.zombie.isDead()) continue;
                // These combat cooldowns are in ticks and drop by 10 per pass, floored at 0, so
                // any value from 1 to 10 clears on the next pass.
                rec.shieldCooldown = Math.max(0, rec.shieldCooldown - 10);
                rec.shieldDisabled = Math.max(0, rec.shieldDisabled - 10);
                rec.eatCooldown = Math.max(0, rec.eatCooldown - 10);
                rec.dodgeCooldown = Math.max(0, rec.dodgeCooldown - 10);
                rec.webCooldown = Math.max(0, rec.webCooldown - 10);
                rec.pearlCooldown = Math.max(0, rec.pearlCooldown - 10);
                // when the axe-swap window closes, put the weapon back
                if (rec.axeSwapTicks > 0) {
                    // An axe swap starts at 40 ticks and ends on the fourth pass, when endAxeSwap
                    // returns the axe to its slot and puts the saved weapon back in hand.
                    rec.axeSwapTicks -= 10;
                    if (rec.axeSwapTicks <= 0) endAxeSwap(rec);
                }
                rec.maceCooldown = Math.max(0, rec.maceCooldown - 10);
                rec.crystalCooldown = Math.max(0, rec.crystalCooldown - 10);
                rec.pickaxeCooldown = Math.max(0, rec.pickaxeCooldown - 10);
                // a crystal attack in state 2 is driven on here
                if (rec.crystalState == 2) tickCrystal(rec);
                // no axe restock during an axe swap
                if (rec.axeSwapTicks <= 0) restockSlot(rec, plugin.axeSlot, IS_AXE);
                // Each restock moves a whole matching stack from storage slots 14 to 44 into its
                // empty configured slot; a slot that already holds anything, even an item of the
                // wrong kind, is left as it is.
                restockSlot(rec, plugin.foodSlot, IS_FOOD);
                restockSlot(rec, plugin.webSlot, IS_WEB);
                restockSlot(rec, plugin.bucketSlot, IS_BUCKET);
                restockSlot(rec, plugin.windSlot, IS_WIND);
                // pearl, mace and elytra slots wait while a mace move is running
                if (rec.maceState == 0) restockSlot(rec, plugin.pearlSlot, IS_PEARL);
                if (rec.maceState == 0) {
                    restockSlot(rec, plugin.maceSlot, IS_MACE);
                    restockSlot(rec, plugin.elytraSlot, IS_ELYTRA);
                }
                // Bucket upkeep runs after restocking, so a water bucket just moved into the
                // bucket slot is already seen as stocked on this pass.
                tickWaterBucket(rec);
                // The chunk ticket keeps the bot's current chunk loaded; it is only moved when the
                // bot has crossed into a different chunk since the last pass.
                updateChunkTicket(rec);
                // every fourth pass, re-apply a lost disguise
                if (upkeepCounter % 4 == 0) try {
                    // A disguise lost to anything outside this class is rebuilt here using the
                    // last recorded visibility; lastInvis null counts as visible.
                    if (!DisguiseAPI.isDisguised(rec.zombie))
                        applyDisguise(rec, rec.lastInvis != null && rec.lastInvis);
                } catch (Throwable ignored) {}
                // auto-pickup: nearby ground items go into storage
                for (final Entity near
                        : rec.zombie.getNearbyEntities(1.3, 1.0, 1.3)) {
                    // Ground items whose pickup delay has not run out are left for a later pass.
                    if (!(near instanceof Item ground)) continue;
                    if (ground.getPickupDelay() > 0) continue;
                    // The pickup sound plays only when at least part of the stack went into
                    // storage, with a random pitch from 1.5 to 2.0.
                    if (pickupIntoStorage(rec, ground))
                        rec.zombie.getWorld().playSound(rec.zombie.getLocation(),
                                Sound.ENTITY_ITEM_PICKUP, 0.3f, 1.5f + rng.nextFloat() * 0.5f);
                }
            }
        }, 40L, 10L);
    }

    /**
     * Pick a ground item up into the bot's storage slots (14-44): top up
     * matching stacks first, then use the first free slot.
     * @return true if any of it was taken.
     */
    private boolean pickupIntoStorage(BotRecord rec, Item ground) {
        // Two passes over storage slots 14 to 44: first top up stacks that are similar to the
        // drop, then put whatever remains into the first empty slot. Example: 40 arrows onto a
        // slot holding 50 of 64 move 14 there, and the other 26 go into the first empty slot.
        final ItemStack drop = ground.getItemStack();
        if (drop == null || drop.getType() == Material.AIR) return false;
        int left = drop.getAmount();
        for (int i = 14; i < 45 && left > 0; i++) {
            final ItemStack cur = rec.gui.getItem(i);
            // The stack limit is taken from the dropped item, which is also the limit of any
            // similar stack it is merged into.
            final int max = drop.getMaxStackSize();
            if (cur != null && cur.isSimilar(drop) && cur.getAmount() < max) {
                final int move = Math.min(max - cur.getAmount(), left);
                cur.setAmount(cur.getAmount() + move);
                left -= move;
            }
        }
        // The whole remainder goes into the first empty slot found; when there is none, it stays
        // on the ground.
        if (left > 0) for (int i = 14; i < 45; i++) {
            if (rec.gui.getItem(i) == null) {
                final ItemStack place = drop.clone();
                place.setAmount(left);
                rec.gui.setItem(i, place);
                left = 0;
                break;
            }
        }
        // The drop's amount is not changed until below, so this compares against the original
        // count; equality means nothing fit anywhere.
        if (left == drop.getAmount()) return false; // storage full: leave it
        // A fully taken stack removes the ground entity; a partial take leaves the remainder lying
        // there with its amount reduced.
        if (left == 0) ground.remove();
        else { drop.setAmount(left); ground.setItemStack(drop); }
        return true;
    }

    /**
     * Anything other than these five materials counts as solid, so partial blocks and plants also
     * serve as ground for bridging, webs, buckets, pearl wall checks and crystal placement.
     */
    private boolean isSolid(Material m) {
        return m != null && m != Material.AIR
            && m != Material.CAVE_AIR
            && m != Material.WATER
            && m != Material.LAVA
            && m != Material.COBWEB;
    }

    /** Toggle the sneak pose on the bot's disguise. */
    private void setSneakPose(BotRecord rec, boolean sneak) {
        // Changes only what players see through the disguise; with no disguise, or any failure,
        // nothing happens.
        try {
            Disguise d = DisguiseAPI.getDisguise(rec.zombie);
            if (d != null && d.getWatcher() != null) d.getWatcher().setSneaking(sneak);
        } catch (Throwable ignored) {}
    }

    /**
     * Resets the pose only when this bot set it while bridging, so calling it on every pass does
     * not send repeated pose updates.
     */
    private void stopBridgeSneak(BotRecord rec) {
        if (rec.bridging) { rec.bridging = false; setSneakPose(rec, false); }
    }

    /** chunkKey -> number of bots whose ticket covers it. */
    private final Map<String, Integer> chunkTicketCounts = new HashMap<>();
    /** chunkKey -> the Chunk holding the ticket. */
    private final Map<String, Chunk> chunkTicketRefs = new HashMap<>();

    /** Hold a plugin chunk ticket on the bot's current chunk, shared by all
        bots in the same chunk. */
    private void updateChunkTicket(BotRecord rec) {
        // Tickets are shared by reference count: the first bot in a chunk adds the plugin ticket
        // and remembers the Chunk, later bots only raise the count. Example: two bots in one chunk
        // give a count of 2; when one walks out the count drops to 1 and the ticket stays.
        try {
            final Chunk c = rec.zombie.getLocation().getChunk();
            if (c == null) return;
            // The key joins world name and chunk coordinates, so chunks with equal coordinates in
            // different worlds are counted separately.
            final String key = c.getWorld().getName() + ":" + c.getX() + ":" + c.getZ();
            // Staying in the same chunk returns early, so each bot adds to a chunk's count only
            // once.
            if (key.equals(rec.chunkKey)) return;
            releaseChunkTicket(rec);
            int n = chunkTicketCounts.getOrDefault(key, 0);
            if (n == 0) {
                c.addPluginChunkTicket(plugin);
                chunkTicketRefs.put(key, c);
            }
            chunkTicketCounts.put(key, n + 1);
            rec.chunkKey = key;
        } catch (Throwable ignored) {}
    }

    /**
     * Undoes one bot's share: when the count reaches zero, the ticket is removed from the stored
     * Chunk and both maps drop the key. chunkKey is cleared even if that removal throws, so the
     * next updateChunkTicket acquires a fresh ticket.
     */
    private void releaseChunkTicket(BotRecord rec) {
        if (rec.chunkKey == null) return;
        try {
            int n = chunkTicketCounts.getOrDefault(rec.chunkKey, 0) - 1;
            if (n <= 0) {
                chunkTicketCounts.remove(rec.chunkKey);
                Chunk c = chunkTicketRefs.remove(rec.chunkKey);
                if (c != null) c.removePluginChunkTicket(plugin);
            } else chunkTicketCounts.put(rec.chunkKey, n);
        } catch (Throwable ignored) {}
        rec.chunkKey = null;
    }

    // ==================================================================
    // HAND-CONTENTION HELPERS (one task may use the hand at a time)
    // ==================================================================
    /** True when no hand task is in progress. */
    private boolean handFree(BotRecord rec) {
        // Five separate hand users are checked: eating, a showInMainHand display, an axe swap by
        // its timer, a mace swap and a saved weapon. Each of them saves the true hand item in its
        // own field, so starting a second while one runs would save the temporary item instead of
        // the real weapon.
        return !rec.eating && !rec.handBusy && rec.axeSwapTicks <= 0
                && rec.maceSavedHand == null && rec.savedWeapon == null;
    }

    /** The weapon in the zombie's TRUE hand, even while a swap hides it. */
    private ItemStack trueWeapon(BotRecord rec,
            EntityEquipment eq) {
        // Checked in this order: eating, then axe swap, then mace mode, then a shown item. The
        // first phase that is running gives the true weapon; an empty saved hand means none.
        if (rec.eating) return rec.savedMainHand;
        if (rec.axeSwapTicks > 0) return rec.savedWeapon;
        if (rec.maceSavedHand != null) return rec.maceSavedHand; // mace-mode: the true hand IS swapped out
        if (rec.handBusy) return rec.savedHandItem;
        // With no swap running, the live hand stack is returned as is, not a copy; cloneBot, the
        // caller here, clones it itself.
        return eq.getItemInMainHand();
    }

    /** Briefly put an item in the zombie's main hand, then restore the item
     *  this swap saved (after at least 4 ticks). */
    private boolean showInMainHand(BotRecord rec, ItemStack item, int ticks) {
        // A refused call, when the hand is busy, returns false without changing anything, and the
        // item is not shown.
        if (!handFree(rec)) return false;
        final EntityEquipment eq = rec.zombie.getEquipment();
        if (eq == null) return false;
        // handBusy makes handFree false for the whole display, so no other hand user starts and
        // saves the temporary item as if it were the weapon.
        rec.handBusy = true;
        rec.savedHandItem = cloneItem(eq.getItemInMainHand());
        eq.setItemInMainHand(item);
        // When the timer ends, handBusy is cleared first so the flag cannot stay set if the zombie
        // has gone. savedHandItem may by then hold an item put in through the GUI by applyGui, and
        // that is what returns to the hand. Example: ticks 6 restores after 6 ticks, ticks 2 after
        // the 4-tick minimum.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            rec.handBusy = false;
            if (!rec.zombie.isValid()) return;
            EntityEquipment e2 = rec.zombie.getEquipment();
            if (e2 != null) e2.setItemInMainHand(rec.savedHandItem);
            rec.savedHandItem = null;
        }, Math.max(4, ticks));
        return true;
    }

    /** Find the first slot (6-44) whose item matches the predicate, or -1. */
    private int findAnywhere(BotRecord rec, Predicate<Material> match) {
        // Searches slots 6 to 44, skipping slots 0 to 5 that openGui fills from the worn
        // equipment, and returns the lowest matching index, which may be a configured tool slot or
        // general storage.
        for (int i = 6; i < 45; i++) {
            ItemStack it = rec.gui.getItem(i);
            if (it != null && it.getType() != Material.AIR && match.test(it.getType())) return i;
        }
        return -1;
    }

    private static final Predicate<Material> IS_XP = m -> m == Material.EXPERIENCE_BOTTLE;
    private static final Predicate<Material> IS_SPLASH = m -> m == Material.SPLASH_POTION;

    /**
     * Armour is recognised by material-name suffix only, so an elytra or a shield is not armour
     * here.
     */
    private boolean isArmor(Material m) {
        if (m == null) return false;
        String n = m.name();
        return n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE")
                || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS");
    }

    /** Armor quality: material tier + enchants + remaining durability. */
    private int gearScore(ItemStack it) {
        // The tier counts in thousands, so it outranks enchantments at 50 each and the 0 to 10
        // durability part. Example: a diamond helmet with two enchantments and 100 damage out of
        // 363 scores 5000 + 100 + 7 = 5107. Names without a listed prefix get tier 0.
        if (it == null) return -1;
        String n = it.getType().name();
        int tier = n.startsWith("NETHERITE") ? 6 : n.startsWith("DIAMOND") ? 5
                : n.startsWith("IRON") ? 4 : n.startsWith("CHAINMAIL") ? 3
                : n.startsWith("GOLDEN") ? 2 : n.startsWith("LEATHER") ? 1 : 0;
        int ench = 0;
        try { Map<?, ?> en = it.getEnchantments();
            if (en != null) ench = en.size(); } catch (Throwable ignored) {}
        int dura = 0; // remaining durability on a 0-10 scale
        try { short md = it.getType().getMaxDurability();
            if (md > 0 && it.getItemMeta() instanceof Damageable dmg)
                dura = (int) (10.0 * (md - dmg.getDamage()) / (double) md); } catch (Throwable ignored) {}
        return tier * 1000 + ench * 50 + dura;
    }

    /**
     * A substring test on each enchantment's string form through hasEnchant.
     */
    private boolean hasMending(ItemStack it) { return hasEnchant(it, "mending"); }

    /** Keep the worn armour at full durability. */
    private void freezeGearDurability(BotRecord rec) {
        // Runs on every out-of-combat pass; each piece is repaired in place and set back on its
        // equipment slot.
        final EntityEquipment eq = rec.zombie.getEquipment();
        if (eq == null) return;
        eq.setHelmet(fullDura(eq.getHelmet()));
        eq.setChestplate(rec.maceSavedChest == null ? fullDura(eq.getChestplate())
                : eq.getChestplate()); // chest left alone while a mace move has swapped it
        eq.setLeggings(fullDura(eq.getLeggings()));
        eq.setBoots(fullDura(eq.getBoots()));
    }

    /**
     * Clears the damage on the given stack's meta and returns that same stack; null, air and items
     * whose meta is not Damageable come back unchanged.
     */
    private ItemStack fullDura(ItemStack it) {
        if (it == null || it.getType() == Material.AIR) return it;
        try {
            if (it.getItemMeta() instanceof Damageable dmg && dmg.getDamage() > 0) {
                dmg.setDamage(0);
                it.setItemMeta(dmg);
            }
        } catch (Throwable ignored) {}
        return it;
    }

    /** True when storage holds experience bottles. */
    private boolean hasXp(BotRecord rec) { return findAnywhere(rec, IS_XP) >= 0; }


    /**
     * Only worn armour and the main hand are checked, not the off-hand. A piece needs repair when
     * less than 15% of its max durability remains. Example: a chestplate with 528 max and 450
     * damage has 78 left, under 79.2, so it qualifies.
     */
    private boolean needsMendingRepair(BotRecord b) {
        EntityEquipment eq = b.zombie.getEquipment();
        if (eq == null) return false;
        for (ItemStack it : new ItemStack[] {
                eq.getHelmet(), eq.getChestplate(), eq.getLeggings(),
                eq.getBoots(), eq.getItemInMainHand() }) {
            if (it == null || !hasMending(it)) continue;
            try {
                short max = it.getType().getMaxDurability();
                if (max <= 0) continue;
                if (!(it.getItemMeta() instanceof Damageable dmg)) continue;
                int remaining = max - dmg.getDamage();
                if (remaining < max * 0.15) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    // ==========================================
    // GEAR DURABILITY + AUTO-REPLACE
    // ==========================================

    private void damageGear(BotRecord b, double incomingDamage) {
        // Runs for every hit that gets through onBotDamaged. With durability enabled, roughly 35%
        // of hits wear each worn armour piece by one point; the size of incomingDamage does not
        // change that amount.
        if (!plugin.gearDurability) return;
        EntityEquipment eq = b.zombie.getEquipment();
        if (eq == null) return;
        if (rng.nextDouble() > 0.35) return;

        int amount = 1;
        ItemStack helm  = eq.getHelmet();
        ItemStack chest = eq.getChestplate();
        ItemStack legs  = eq.getLeggings();
        ItemStack boots = eq.getBoots();

        // while a chestplate is saved away for the mace, the worn one isn't worn down
        if (b.maceSavedChest != null) chest = null;

        // wearDown returns null for a piece that broke; a slot that was empty, passed in as null,
        // also comes back null.
        ItemStack helmNew  = wearDown(b, helm,  amount, "helmet");
        ItemStack chestNew = wearDown(b, chest, amount, "chestplate");
        ItemStack legsNew  = wearDown(b, legs,  amount, "leggings");
        ItemStack bootsNew = wearDown(b, boots, amount, "boots");

        // Only slots that held something are written back, so empty slots are not touched and a
        // broken piece is cleared to null.
        if (helm != null)  eq.setHelmet(helmNew);
        if (chest != null) eq.setChestplate(chestNew);
        if (legs != null)  eq.setLeggings(legsNew);
        if (boots != null) eq.setBoots(bootsNew);

        // The test is on the new values, so an empty slot, including the chestplate ignored during
        // a mace move, also counts as missing and queues a replacement; equipBest then only fills
        // slots that are still empty.
        if (plugin.replaceBroken && (helmNew == null || chestNew == null || legsNew == null || bootsNew == null)) {
            scheduleGearReplace(b);
        }
    }

    /**
     * Adds amount to the item's damage and returns it, or plays the break sound and returns null
     * once damage would reach max durability. Example: 362 damage on a 363-durability item plus 1
     * reaches 363, so it breaks. Items without durability come back unchanged.
     */
    private ItemStack wearDown(BotRecord b, ItemStack item, int amount, String slotName) {
        if (item == null || item.getType() == Material.AIR) return item;
        try {
            short max = item.getType().getMaxDurability();
            if (max <= 0) return item;
            if (!(item.getItemMeta() instanceof Damageable dmg)) return item;
            int newDamage = dmg.getDamage() + amount;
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

    /**
     * The replacing flag lets only one replacement task wait at a time, and the flag is cleared
     * first when it runs; the delay is at least one tick.
     */
    private void scheduleGearReplace(BotRecord b) {
        if (b.replacing) return;
        b.replacing = true;
        int delay = Math.max(1, plugin.replaceDelayTicks);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            b.replacing = false;
            if (!b.zombie.isValid() || b.zombie.isDead()) return;
            EntityEquipment eq = b.zombie.getEquipment();
            if (eq == null) return;
            equipBest(b, eq, "_HELMET",     eq.getHelmet()     == null);
            // The chestplate is not replaced while a mace move keeps the real one in
            // maceSavedChest, because maceStrike or endMace put that one back.
            equipBest(b, eq, "_CHESTPLATE", eq.getChestplate() == null && b.maceSavedChest == null);
            equipBest(b, eq, "_LEGGINGS",   eq.getLeggings()   == null);
            equipBest(b, eq, "_BOOTS",      eq.getBoots()      == null);
        }, delay);
    }

    /**
     * Picks the stored item with the highest gearScore among slots 6 to 44 whose material name
     * ends with the slot suffix; ties keep the lowest slot because the comparison is strict. The
     * chosen stack is moved out of the GUI, not copied.
     */
    private void equipBest(BotRecord b, EntityEquipment eq, String suffix, boolean needed) {
        if (!needed) return;
        int bestSlot = -1;
        int bestScore = -1;
        for (int s = 6; s < 45; s++) {
            ItemStack it = b.gui.getItem(s);
            if (it == null) continue;
            if (!it.getType().name().endsWith(suffix)) continue;
            int score = gearScore(it);
            if (score > bestScore) { bestScore = score; bestSlot = s; }
        }
        if (bestSlot < 0) return;
        ItemStack chosen = b.gui.getItem(bestSlot);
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

    private void tickMending(BotRecord b) {
        // Called every 10 ticks. A bot only mends while in combat and healing at retreat tier 5;
        // outside that state the burst flags are reset. The first qualifying pass only arms the
        // burst and waits mendingReactionTicks; each later pass throws one bottle when the
        // cooldown allows.
        if (!plugin.gearMending) return;
        if (b.mendCooldown > 0) return;
        if (!handFree(b)) return;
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
        // Here the off-hand counts too and any damage at all is enough, while needsMendingRepair
        // only starts the tier-5 retreat below 15% durability.
        for (ItemStack it : new ItemStack[] {
                eq.getHelmet(), eq.getChestplate(), eq.getLeggings(),
                eq.getBoots(), eq.getItemInMainHand(), eq.getItemInOffHand() }) {
            if (it == null || !hasMending(it)) continue;
            try {
                if (!(it.getItemMeta() instanceof Damageable dmg)) continue;
                if (dmg.getDamage() > 0) { damaged = true; break; }
            } catch (Throwable ignored) {}
        }
        if (!damaged) { b.mending = false; b.mendBurst = 0; return; }

        // Bottles may be taken from any slot from 6 to 44.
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

        // One bottle is taken and shown in hand for 6 ticks as it is thrown. The following throw
        // cooldown is counted down 10 per pass, so any mendingCps of 2 or more, giving at most 10
        // ticks, throws one bottle per pass, and mendingCps 1 gives 20 ticks, one bottle every
        // second pass.
        b.mendBurst++;
        consumeOne(b, xpSlot);
        showInMainHand(b, new ItemStack(Material.EXPERIENCE_BOTTLE, 1), 6);

        Location mouth = b.zombie.getLocation().clone().add(0, 1.4, 0);
        // face down before the throw
        try { b.zombie.lookAt(b.zombie.getLocation().clone().add(0, -1.0, 0)); } catch (Throwable ignored) {}
        try {
            // The bottle is spawned with the bot as shooter so onExpBottle recognises it on
            // landing and repairs the gear directly.
            ThrownExpBottle tb = b.zombie.getWorld().spawn(mouth, ThrownExpBottle.class);
            tb.setShooter(b.zombie);
            // nearly straight down
            tb.setVelocity(new Vector(
                    (rng.nextDouble() - 0.5) * 0.08,
                    -0.45,
                    (rng.nextDouble() - 0.5) * 0.08));
        } catch (Throwable t) {
            repairMendingGear(b); // fallback if the entity can't spawn
        }
        // throw rate from the configured clicks per second, at least 3 ticks apart
        b.mendCooldown = Math.max(3, (int) (20.0 / plugin.mendingCps));
    }

    /**
     * Each Mending piece gets the full pool, at least 1 point, rather than a share of it. The main
     * hand is repaired in whichever saved field holds the true item, because during a throw the
     * hand itself shows the bottle.
     */
    private void repairMendingGear(BotRecord b) {
        EntityEquipment eq = b.zombie.getEquipment();
        if (eq == null) return;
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

    /**
     * Lowers damage by pool, stopping at 0. Example: 30 damage with a pool of 10 leaves 20; items
     * without Mending or without damage come back unchanged.
     */
    private ItemStack mendItem(ItemStack it, int pool) {
        if (it == null || it.getType() == Material.AIR || !hasMending(it)) return it;
        try {
            if (!(it.getItemMeta() instanceof Damageable dmg)) return it;
            if (dmg.getDamage() <= 0) return it;
            dmg.setDamage(Math.max(0, dmg.getDamage() - pool));
            it.setItemMeta(dmg);
        } catch (Throwable ignored) {}
        return it;
    }

    /**
     * Handles bottles thrown by a registered bot: no experience is dropped, and repairMendingGear
     * runs once for each bottle instead, so the repair reaches the bot without orbs.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onExpBottle(ExpBottleEvent e) {
        ThrownExpBottle tb = e.getEntity();
        if (tb == null) return;
        if (!(tb.getShooter() instanceof Zombie shooter)) return;
        String key = entityToBotKey.get(shooter.getUniqueId());
        if (key == null) return;
        BotRecord b = bots.get(key);
        if (b == null) return;
        e.setExperience(0); // no loose orbs; the bot's gear is repaired directly
        repairMendingGear(b);
    }

    // ==========================================
    // SPLASH POTIONS
    // ==========================================

    private static PotionEffectType effectType(String... names) {
        // Tries each name in order, first as a static field and then through a reflective
        // getByName call, and returns the first effect type found; null when none resolves. This
        // covers constants that have different names on different server versions.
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

    /**
     * Returns all custom effects when the potion has any, otherwise at most one effect from the
     * base type. Methods are found reflectively so both getBasePotionType and the older
     * getBasePotionData, with its upgraded and extended flags, work. Healing and unrecognised
     * bases return an empty list.
     */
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
            // Custom effects take precedence over the base type.
            if (!out.isEmpty()) return out;

            String key = null;
            boolean upgraded = false, extended = false;
            try {
                Object pt = pm.getClass().getMethod("getBasePotionType").invoke(pm);
                if (pt != null) key = pt.toString();
            } catch (Throwable ignored) {}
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

            // Newer base-type names carry STRONG_ or LONG_ prefixes instead of separate flags, so
            // the name sets the same two flags.
            String k = key.toUpperCase(java.util.Locale.ROOT);
            if (k.contains("STRONG")) upgraded = true;
            if (k.contains("LONG")) extended = true;

            PotionEffectType t = null;
            int dur = 180;
            // Tests run in this order on substrings of the name, so SWIFTNESS matches SWIFT and
            // REGENERATION matches REGEN. Durations are in seconds, 180 unless the branch sets
            // another.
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
            // Extended multiplies by 8/3 and upgraded halves, in integer arithmetic. Example: 180
            // becomes 480 extended or 90 upgraded; regeneration's 45 becomes 120 or 22. The
            // amplifier is 1 only when upgraded, and the duration is converted to ticks.
            int d = extended ? dur * 8 / 3 : (upgraded ? dur / 2 : dur);
            out.add(new PotionEffect(t, d * 20, upgraded ? 1 : 0, false, true));
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Uses the same two lookups as readPotion; any base name containing HEALING, the strong
     * variant included, counts.
     */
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
        // Example: 5 seconds becomes 100 ticks. An existing longer timer or higher level is kept,
        // so a weaker regeneration during a stronger one does not shorten it; the visible effect
        // is requested with this call's own duration and level.
        int ticks = seconds * 20;
        if (ticks <= 0) return;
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
        // The list holds current and older constant names; names that do not resolve are skipped,
        // and any active effect makes the answer true.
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
        // Called every 10 ticks; only acts in combat with a free hand, no mace move and the potion
        // cooldown run out. Healing potions need health at or under potionHealthThreshold; other
        // potions need none of their effects to be active already.
        if (!plugin.usePotions) return;
        if (b.potionCooldown > 0) return;
        if (!handFree(b)) return;
        if (b.maceState != 0) return;
        if (b.targets.isEmpty()) return;

        // Health as a fraction of max health; the floor of 1 on the divisor avoids dividing by a
        // zero maximum.
        double hpFrac = b.zombie.getHealth() / Math.max(getMaxHp(b), 1);

        // first usable splash potion: healing only at/below the health threshold,
        // any other potion only if none of its effects is already active
        int slot = -1;
        // Slots are scanned in order and the first usable potion wins, so a buff potion in an
        // earlier slot is thrown before a healing potion in a later one.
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

        // The single potion is copied before consumeOne, which may clear the slot when it held the
        // last one.
        ItemStack thrown = b.gui.getItem(slot).clone();
        thrown.setAmount(1);
        consumeOne(b, slot);
        showInMainHand(b, thrown, 10);

        // look straight down so the potion lands on the bot itself
        try { b.zombie.lookAt(b.zombie.getLocation().clone().add(0, -1.0, 0)); }
        catch (Throwable ignored) {}

        // Thrown from head height with a tiny random sideways part and 0.5 downward speed, so it
        // splashes at the bot's feet; a failed spawn falls back to applying it directly.
        Location throwFrom = b.zombie.getLocation().clone().add(0, 1.4, 0);
        boolean thrownOk = false;
        try {
            ThrownPotion tp = b.zombie.getWorld().spawn(throwFrom, ThrownPotion.class);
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

    /**
     * Only splashes thrown by a registered bot are considered. Potions whose effects include
     * regeneration, healing, harming or an instant effect, or whose effects cannot be read, are
     * cancelled and applied to the bot alone; all other potions splash normally.
     */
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
        // Unreadable effects count as this handler's case, and the thrown item itself is read
        // instead below.
        boolean ours = effs == null || effs.isEmpty();
        if (effs != null) {
            for (PotionEffect pe : effs) {
                String k = pe.getType() == null ? "" : String.valueOf(pe.getType()).toUpperCase(java.util.Locale.ROOT);
                if (k.contains("REGEN") || k.contains("HEAL") || k.contains("HARM") || k.contains("INSTANT")) {
                    ours = true;
                    break;
                }
            }
        }
        if (!ours) return; // no regen/heal/harm effect — vanilla splash handles it

        e.setCancelled(true); // the effects are applied to the bot below instead
        playSoundSafe(b.zombie.getWorld(), b.zombie.getLocation(), "ENTITY_SPLASH_POTION_BREAK", 1.0f, 1.0f);

        if (effs == null || effs.isEmpty()) {
            // no readable effects — fall back to the thrown item
            ItemStack it = null;
            // getItem is called reflectively; if that fails the item is null and applyPotion only
            // plays the break sound.
            try { it = (ItemStack) tp.getClass().getMethod("getItem").invoke(tp); } catch (Throwable ignored) {}
            applyPotion(b, it);
            return;
        }

        // Each effect is applied to the bot only: regeneration through the bot's regen timer,
        // instant health as a direct heal, harming and instant damage not at all, and any other
        // effect as is.
        for (PotionEffect pe : effs) {
            String k = pe.getType() == null ? "" : String.valueOf(pe.getType()).toUpperCase(java.util.Locale.ROOT);
            if (k.contains("REGEN")) {
                grantRegen(b, Math.max(1, pe.getDuration() / 20), pe.getAmplifier());
            } else if (k.contains("HEAL") || (k.contains("INSTANT") && !k.contains("DAMAGE"))) {
                // Instant health heals 4, or 8 at amplifier 1 and above, capped at max health.
                double heal = pe.getAmplifier() >= 1 ? 8.0 : 4.0;
                b.zombie.setHealth(Math.min(b.zombie.getHealth() + heal, getMaxHp(b)));
            } else if (k.contains("HARM") || k.contains("DAMAGE")) {
                // do nothing to self
            } else {
                try { b.zombie.addPotionEffect(pe); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Used when a thrown potion cannot be spawned and for splashes with unreadable effects.
     * Effects readPotion finds are applied first; a healing potion yields none, so it continues to
     * the direct heal below.
     */
    private void applyPotion(BotRecord b, ItemStack it) {
        Location loc = b.zombie.getLocation();
        playSoundSafe(b.zombie.getWorld(), loc, "ENTITY_SPLASH_POTION_BREAK", 1.0f, 1.0f);
        if (it == null) return;

        boolean applied = false;
        for (PotionEffect pe : readPotion(it)) {
            applyEffectSmart(b, pe);
            applied = true;
        }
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
                    // On the older API the strength comes from the base data's upgraded flag; on
                    // the newer one from a STRONG prefix in the base-type name. Either way a
                    // strong potion heals 8 instead of 4.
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

    /**
     * Regeneration goes through grantRegen so the upkeep task heals on the bot's own timer; every
     * other effect is added to the zombie unchanged.
     */
    private void applyEffectSmart(BotRecord b, PotionEffect pe) {
        String k = pe.getType() == null ? "" : String.valueOf(pe.getType()).toUpperCase(java.util.Locale.ROOT);
        if (k.contains("REGEN")) {
            // regeneration goes through the bot's own regen timer
            grantRegen(b, Math.max(1, pe.getDuration() / 20), pe.getAmplifier());
        } else {
            try { b.zombie.addPotionEffect(pe); } catch (Throwable ignored) {}
        }
    }

    // ---------- Spawning / Lifecycle ----------

    /** Spawn a static zombie anchor. */
    public String spawnBot(String displayName, Location loc) {
        // Delegates with offset index 0, which spawns exactly at loc. A null return means success,
        // otherwise it is a message for the caller, as with the other public String methods here.
        return spawnBot(displayName, loc, 0);
    }

    /**
     * Spawn a static bot with a slight offset for multiple bots, preventing collisions in crowded areas.
     */
    public String spawnBot(String displayName, Location loc, int offsetIndex) {
        // Keys are lower-cased, so names that differ only in case collide and the second spawn is
        // refused.
        String key = displayName.toLowerCase();
        if (bots.containsKey(key)) return "A bot named '" + displayName + "' already exists.";

        // Add gentle circular offset for multiple bots to prevent collisions
        Location spawnLoc = loc.clone();
        if (offsetIndex > 0) {
            // Calculate offset in a spiral pattern to avoid crowding
            int ring = (int) Math.ceil((Math.sqrt(offsetIndex + 1) - 1) / 2);
            if (ring < 1) ring = 1;
            double angle = 2.399963 * offsetIndex; // golden angle approx
            double dist = ring * 1.5;
            double dx = Math.cos(angle) * dist;
            double dz = Math.sin(angle) * dist;
            spawnLoc.add(dx, 0, dz);
        }

        // The zombie is set persistent and exempt from distance despawning, so it stays until
        // removeBot or death.
        Zombie z = spawnLoc.getWorld().spawn(spawnLoc, Zombie.class);
        z.setCustomName(ChatColor.WHITE + displayName);
        z.setCustomNameVisible(true);
        z.setBaby(false);
        z.setPersistent(true);
        z.setRemoveWhenFarAway(false);
        // Not available on every server version
        try { z.setShouldBurnInDay(false); } catch (Throwable ignored) {}
        // Silent, so the zombie's own sounds do not play; this class plays player hurt and death
        // sounds itself in its damage and death handlers.
        z.setSilent(true);
        z.setCanPickupItems(false); // Prevent bots from picking up items

        // Attributes: set health/speed/damage
        AttributeInstance hp = ATTR_MAX_HEALTH != null ? z.getAttribute(ATTR_MAX_HEALTH) : null;
        AttributeInstance spd = ATTR_SPEED != null ? z.getAttribute(ATTR_SPEED) : null;
        AttributeInstance atk = ATTR_DAMAGE != null ? z.getAttribute(ATTR_DAMAGE) : null;
        // An attribute whose constant or instance is unavailable is simply left at its default
        // value.
        if (hp != null) hp.setBaseValue(MAX_HEALTH);
        if (spd != null) spd.setBaseValue(plugin.moveSpeed);
        if (atk != null) atk.setBaseValue(plugin.attackDamage);
        // Health is set after the max-health base value is raised, so 40 lies inside the new
        // maximum.
        z.setHealth(MAX_HEALTH);
        z.setAI(false); // static anchor
        z.setGravity(true); // enable gravity so bot falls naturally into water/ground

        // Ensure zombie does not spawn with default gear; equipped items always drop
        EntityEquipment eq = z.getEquipment();
        if (eq != null) {
            // Clearing removes any vanilla spawn gear; a drop chance of 1 makes every worn item
            // drop on death, while onDeath adds the GUI items and any saved hand or chest items.
            eq.clear();
            eq.setHelmetDropChance(1f);
            eq.setChestplateDropChance(1f);
            eq.setLeggingsDropChance(1f);
            eq.setBootsDropChance(1f);
            eq.setItemInMainHandDropChance(1f);
            eq.setItemInOffHandDropChance(1f);
        }

        // The 45-slot inventory is the bot's whole item store: slots 0 to 5 mirror helmet,
        // chestplate, leggings, boots, off-hand and main hand when the screen opens, slots 6 to 44
        // hold items, and 14 to 44 are the general storage the restock and pickup code use.
        Inventory inv = Bukkit.createInventory(null, 45, ChatColor.WHITE + displayName + ChatColor.GRAY + " Equipment");
        BotRecord rec = new BotRecord(displayName, z, inv);
        // Both maps are filled together; event handlers go from zombie UUID to key through
        // entityToBotKey, then from key to record through bots.
        bots.put(key, rec);
        entityToBotKey.put(z.getUniqueId(), key);

        // Apply the initial disguise
        applyDisguise(rec, false); // false = not from respawn

        // null tells the caller the spawn succeeded.
        return null;
    }

    // ---------- GUI ----------

    private void openGui(Player player, BotRecord record) {
        // Refresh contents from live equipment
        EntityEquipment eq = record.zombie.getEquipment();
        // Slots 0 to 5 are refreshed from the live equipment on every open, with the true items
        // substituted while a swap runs, in the same priority order as trueWeapon. The snapshot
        // kept in guiShown is what edited compares against when the screen closes.
        if (eq != null) {
            record.gui.setItem(0, nvl(eq.getHelmet()));
            // Prefer the saved chest item while macing
            ItemStack chestToShow = eq.getChestplate();
            if (record.maceSavedChest != null) chestToShow = record.maceSavedChest;
            record.gui.setItem(1, nvl(chestToShow));
            record.gui.setItem(2, nvl(eq.getLeggings()));
            record.gui.setItem(3, nvl(eq.getBoots()));
            record.gui.setItem(4, nvl(eq.getItemInOffHand()));
            // Show the stashed main-hand item while the hand is temporarily occupied
            ItemStack shownHand = eq.getItemInMainHand();
            if (record.eating) {
                shownHand = record.savedMainHand;
            } else if (record.axeSwapTicks > 0) {
                // During an axe swap, show the stashed weapon
                shownHand = record.savedWeapon;
            } else if (record.maceSavedHand != null) {
                // During mace phases, hand contains the mace; show the saved original weapon
                shownHand = record.maceSavedHand;
            } else if (record.handBusy) {
                shownHand = record.savedHandItem;
            }
            record.gui.setItem(5, nvl(shownHand));
            // Copies go into guiShown, so later changes to the GUI stacks do not also change the
            // snapshot.
            for (int i = 0; i < 6; i++) record.guiShown[i] = cloneItem(record.gui.getItem(i));
        }

        player.openInventory(record.gui);
        // Stored under the lowercase key so onInventoryClose can find the record; the entry is
        // removed when the screen closes.
        openGuis.put(player.getUniqueId(), record.name.toLowerCase());
    }

    /**
     * Writes back only the equipment slots the player changed, since the bot may have equipped,
     * used or broken gear while the screen was open. Slots 6 to 44 need no write-back, because the
     * GUI inventory is itself the bot's storage.
     */
    private void applyGui(BotRecord record) {
        EntityEquipment eq = record.zombie.getEquipment();
        if (eq == null) return;
        // A slot left as it was shown is not written back, so gear the bot equipped, used or broke
        // while the screen was open stays as it is now.
        if (edited(record, 0)) eq.setHelmet(nvl(record.gui.getItem(0)));
        // While macing, store chestplate to restore later
        ItemStack chest = nvl(record.gui.getItem(1));
        if (record.maceSavedChest != null) {
            // During a mace move the chestplate slot shows the saved chestplate, so an edit
            // replaces the item to be restored later rather than the worn elytra.
            if (edited(record, 1)) record.maceSavedChest = chest;
        } else if (edited(record, 1)) {
            eq.setChestplate(chest);
        }
        if (edited(record, 2)) eq.setLeggings(nvl(record.gui.getItem(2)));
        if (edited(record, 3)) eq.setBoots(nvl(record.gui.getItem(3)));
        if (edited(record, 4)) eq.setItemInOffHand(nvl(record.gui.getItem(4)));
        if (!edited(record, 5)) return;
        ItemStack newHand = nvl(record.gui.getItem(5));
        // A new main-hand item goes into whichever saved field will be put back in hand when the
        // current phase ends, in the same order openGui used to show it.
        if (record.eating) {
            // Store new main-hand to restore after eating completes
            record.savedMainHand = newHand;
        } else if (record.axeSwapTicks > 0) {
            // Update the stashed weapon during an axe swap
            record.savedWeapon = newHand;
        } else if (record.maceSavedHand != null) {
            // During mace phases, store new hand for later restore
            record.maceSavedHand = newHand;
        } else if (record.handBusy) {
            // Adjust which item will be restored after apple/bow
            record.savedHandItem = newHand;
        } else {
            eq.setItemInMainHand(newHand);
        }
    }

    /** True when the screen's slot no longer holds what it showed when it was opened. */
    private boolean edited(BotRecord record, int slot) {
        // isSimilar ignores the amount, so the count is compared as well. Example: 16 pearls shown
        // and 15 now counts as edited; an item placed into a slot shown empty also counts, because
        // isSimilar with null is false.
        ItemStack now = nvl(record.gui.getItem(slot)), was = record.guiShown[slot];
        return now == null ? was != null : !now.isSimilar(was) || now.getAmount() != was.getAmount();
    }

    /**
     * Starts a fight against the given players, replacing any earlier fight, roam or patrol.
     * Returns null on success or a message. The repeating task below holds the whole fight loop
     * and runs once per second.
     */
    public String setTarget(String botName, java.util.List<Player> targets) {
        BotRecord b = bots.get(botName.toLowerCase());
        if (b == null) return "No bot named '" + botName + "'.";
        // A dead or invalid zombie is dropped from the maps here, so later commands report that no
        // such bot exists.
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
        // Targets are stored by UUID in the given order; that order drives the round-robin
        // fallback while the switch cooldown runs.
        for (Player p : targets) b.targets.add(p.getUniqueId());
        b.currentTargetIndex = 0;
        b.healing = false;
        b.roaming = false;
        // The first sprint comes after 40 to 79 ticks of countdown, two to four runs in, because
        // each run subtracts 20.
        b.sprintCooldown = 40 + rng.nextInt(40);
        b.dodgeCooldown = 0;
        b.comboCount = 0;
        b.wtapCooldown = 0;
        b.wtapPhase = false;
        b.switchCooldown = 0;
        b.eatCooldown = 0;
        b.pearlCooldown = 0;
        // The crystal beta notice is shown once per fight started here.
        b.crystalBetaNotified = false;
        b.lastTargetLoc = null;

        b.zombie.setAI(true);
        // Vanilla targeting starts on the first player; the task below may then switch to the
        // nearest one.
        b.zombie.setTarget(targets.get(0));
        // Only the first player's ring is recalculated, spreading every bot that targets that
        // player around it.
        reassignSurroundAngles(targets.get(0));

        // Starts at once and repeats every 20 ticks. Each run goes through the retreat, the health
        // tiers, target choice, crystal and pickaxe play, shield, movement and hazards, then the
        // combo hit. Several steps set velocity, and a later setVelocity in the same run replaces
        // an earlier one.
        b.retargetTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!b.zombie.isValid() || b.zombie.isDead()) { cancelRetarget(b); return; }

            // Thresholds are fractions of the bot's max HP.
            double maxHp = getMaxHp(b);

            // These three cooldowns are counted down only here, in 20-tick steps, and may go below
            // zero; every check uses <= 0.
            b.sprintCooldown -= 20;
            b.wtapCooldown -= 20;
            b.switchCooldown -= 20;
            // Refills an empty off-hand, a totem first and a shield second, once per run.
            ensureOffhand(b);

            // ── Retreat-heal in progress ──────────────────────────────────────
            if (b.healing) {
                // tierTicks starts at 0 in enterRetreat and grows by 20 per run, so the cap below
                // is first passed at 180, on the ninth healing run.
                b.tierTicks += 20;

                // Eat mid-fight once the target is more than 6 blocks away.
                Player nt = nearestTarget(b);
                // With no target in this world the distance is taken as 99 blocks, which passes
                // every far-away test below.
                double targetDist = nt != null ? b.zombie.getLocation().distance(nt.getLocation()) : 99.0;
                // From tier 2 up, the bot eats while retreating once the target is more than 6
                // blocks off; a started meal sets a 60-tick eat cooldown.
                if (b.retreatTier >= 2 && targetDist > 6.0 && !b.eating && b.eatCooldown <= 0
                        && hasFood(b) && startEating(b)) {
                    b.eatCooldown = 60;
                }

                double healthFrac = b.zombie.getHealth() / Math.max(getMaxHp(b), 1);
                // Any tier, the mending retreat included, ends when health reaches 85% of max or
                // the time cap passes, and the AI is switched back on.
                if (b.tierTicks > 160 || healthFrac >= 0.85) {   // 8-second cap
                    b.healing = false; b.retreatTier = 0;
                    b.zombie.setAI(true);
                    return;
                }

                // Tier 5 is the mending retreat, during which tickMending throws bottles on its
                // own 10-tick passes while this task keeps the bot away from the target.
                if (b.retreatTier == 5) {
                    // Mend retreat: keep backing off from the target while the worn Mending
                    // piece still needs repair and XP is available.
                    if (nt != null && targetDist < 8.0) {
                        org.bukkit.Location bl = b.zombie.getLocation();
                        org.bukkit.Location pl = nt.getLocation();
                        double dx = bl.getX() - pl.getX(), dz = bl.getZ() - pl.getZ();
                        double hd = Math.max(Math.sqrt(dx * dx + dz * dz), 0.01);
                        // Keep walking away from the target, not just facing away.
                        try { b.zombie.lookAt(bl.clone().add(dx / hd * 4, 0, dz / hd * 4)); } catch (Throwable ignored) {}
                        // A 0.45 push straight away from the target with 0.05 upward, each run
                        // while the target is within 8 blocks.
                        b.zombie.setVelocity(new org.bukkit.util.Vector(dx / hd * 0.45, 0.05, dz / hd * 0.45));
                    } else if (b.zombie.getHealth() < maxHp * 0.6 && !b.eating) {
                        startEating(b);
                    }
                    // The mending retreat ends once no worn piece or main-hand item is under the
                    // 15% mark, or once no bottle is left.
                    if (!needsMendingRepair(b) || !hasXp(b)) {
                        b.healing = false;
                        b.retreatTier = 0;
                        b.zombie.setAI(true);
                    }
                    return;
                }

                // Tier 3 spends its first 60 ticks, three runs, backing off at 0.35 while facing
                // the target, and may drop a cobweb at the target's feet when it comes within 3
                // blocks.
                if (b.retreatTier == 3 && b.tierTicks <= 60 && nt != null) {
                    try { b.zombie.lookAt(nt); } catch (Throwable ignored) {}
                    org.bukkit.Location bl = b.zombie.getLocation();
                    org.bukkit.Location pl = nt.getLocation();
                    double dx = bl.getX() - pl.getX(), dz = bl.getZ() - pl.getZ();
                    double hd = Math.max(Math.sqrt(dx*dx+dz*dz), 0.01);
                    b.zombie.setVelocity(new org.bukkit.util.Vector(dx/hd * 0.35, 0.05, dz/hd * 0.35));

                    if (plugin.useCobwebs && b.webCooldown <= 0 && targetDist < 3.0
                            && slotStocked(b, plugin.webSlot, IS_WEB) && handFree(b)) {
                        // The web goes into the target's own block, which works when that block is
                        // air over a solid floor; one web is taken from the web slot and shown in
                        // hand, with a 20-tick cooldown.
                        if (placeWebAt(pl.getBlock())) {
                            consumeOne(b, plugin.webSlot);
                            showInMainHand(b, new ItemStack(Material.COBWEB, 1), 8);
                            b.webCooldown = 20;
                        }
                    }
                } else if (nt != null && targetDist < 12.0 && !b.eating) {
                    // Walk away while the target is within 12 blocks.
                    org.bukkit.Location bl = b.zombie.getLocation();
                    org.bukkit.Location pl = nt.getLocation();
                    double dx = bl.getX() - pl.getX(), dz = bl.getZ() - pl.getZ();
                    double hd = Math.max(Math.sqrt(dx * dx + dz * dz), 0.01);
                    // Clearing the vanilla target keeps the zombie's own chase from pulling it
                    // back toward the player while it is pushed away.
                    b.zombie.setTarget(null);
                    // Face away from the target and walk out along that direction.
                    try { b.zombie.lookAt(bl.clone().add(dx / hd * 4, 0, dz / hd * 4)); } catch (Throwable ignored) {}
                    org.bukkit.util.Vector walk = new org.bukkit.util.Vector(dx / hd * 0.42, 0.05, dz / hd * 0.42);
                    // The task runs only once a second, so the same push is applied again 10 ticks
                    // later while the bot is still healing and not eating.
                    b.zombie.setVelocity(walk);
                    // Re-apply the push half a second later.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (b.zombie.isValid() && b.healing && !b.eating) b.zombie.setVelocity(walk);
                    }, 10L);
                } else {
                    // Out of the target's reach, or with no target, the bot eats; if no meal can
                    // start, the retreat ends and normal combat resumes at once.
                    if (!b.eating && !startEating(b)) { b.healing = false; b.retreatTier = 0; b.zombie.setAI(true); return; }
                    if (nt != null && b.eating) {
                        org.bukkit.Location bl = b.zombie.getLocation();
                        org.bukkit.Location pl = nt.getLocation();
                        double dx = bl.getX() - pl.getX(), dz = bl.getZ() - pl.getZ();
                        double hd = Math.max(Math.sqrt(dx * dx + dz * dz), 0.01);
                        // While eating, a gentle 0.2 push keeps the bot drifting away from the
                        // target.
                        b.zombie.setVelocity(new Vector(dx/hd * 0.2, 0.05, dz/hd * 0.2));
                    }
                }
                // Full health also ends any retreat early, before the time cap.
                if (b.zombie.getHealth() >= maxHp) { b.healing = false; b.retreatTier = 0; b.zombie.setAI(true); }
                return; // still healing — skip combat
            }

            // ── Tier check ────────────────────────────────────────────────────
            double hpFrac = b.zombie.getHealth() / Math.max(maxHp, 1);

            // Gear Mending: once a worn piece needs repair and XP is available, a bot above
            // the tier-2 band retreats instead of fighting.
            if (plugin.gearMending && hpFrac > plugin.tier2 && needsMendingRepair(b) && hasXp(b)) {
                // The mending retreat is checked before any health tier, but only while health is
                // above tier2, so at lower health the eating tiers take over.
                enterRetreat(b, 5);
                return;
            }

            // Tier 4 throws a pearl in a random horizontal direction, 1.3 sideways and 0.45 up,
            // and retreats. throwPearl may refuse the throw when a block is in the way; the
            // retreat starts anyway.
            if (hpFrac <= plugin.tier4 && plugin.usePearls
                    && b.pearlCooldown <= 0 && slotStocked(b, plugin.pearlSlot, IS_PEARL)) {
                double a = rng.nextDouble() * Math.PI * 2;
                try { b.zombie.lookAt(b.zombie.getLocation().clone().add(Math.cos(a) * 8, 0, Math.sin(a) * 8)); } catch (Throwable ignored) {}
                throwPearl(b, new org.bukkit.util.Vector(Math.cos(a) * 1.3, 0.45, Math.sin(a) * 1.3));
                enterRetreat(b, 4);
                return;
            }
            // Tiers are tried from 4 down to 1 and the first one hpFrac falls under wins; tiers 3
            // and 2 also need food, and tier 1 only eats without retreating. Example: with tier3
            // at 0.35 and tier2 at 0.5, health at 30% enters tier 3.
            if (hpFrac <= plugin.tier3 && hasFood(b)) { enterRetreat(b, 3); return; }
            if (hpFrac <= plugin.tier2 && hasFood(b)) { enterRetreat(b, 2); return; }
            if (hpFrac <= plugin.tier1 && !b.eating && b.eatCooldown <= 0 && hasFood(b)) {
                if (startEating(b)) b.eatCooldown = 60;
            }

            // Everything below is melee and movement; a running mace move steers the bot from its
            // own loop, so none of it runs.
            if (b.maceState != 0) return;   // mid-combo — don't interfere

            // ── Multi-target switching ────────────────────────────────────────
            Player bestTarget = null;
            // While the switch cooldown runs, the current target is kept if it is still valid;
            // otherwise the next valid target in list order is taken, wrapping round.
            if (b.switchCooldown > 0) {
                // Keep current unless dead or in another world
                for (int i = 0; i < b.targets.size(); i++) {
                    // Example: with three targets and the current index at 2, the indices tried
                    // are 2, 0 and 1.
                    int idx = (b.currentTargetIndex + i) % b.targets.size();
                    Player t = Bukkit.getPlayer(b.targets.get(idx));
                    if (t != null && t.isOnline() && !t.isDead() && b.zombie.getWorld().equals(t.getWorld())) { bestTarget = t; b.currentTargetIndex = idx; break; }
                }
            } else {
                // Pick closest alive target in the bot's world
                double bestDist = Double.MAX_VALUE;
                // With the cooldown out, the nearest valid target in the bot's own world is chosen
                // by squared distance.
                for (UUID tid : b.targets) {
                    Player t = Bukkit.getPlayer(tid);
                    if (t == null || !t.isOnline() || t.isDead() || !b.zombie.getWorld().equals(t.getWorld())) continue;
                    double d = b.zombie.getLocation().distanceSquared(t.getLocation());
                    if (d < bestDist) { bestDist = d; bestTarget = t; }
                }
                // Each run subtracts 20 before this check, so 40 becomes 20 on the next run and
                // keeps the current target. It reaches 0 on the run after, and the nearest target
                // is picked again, once every two seconds.
                b.switchCooldown = 40; // re-evaluate target every 2 sec
            }

            // With no valid target the bot stands by; the task keeps running and picks up a target
            // that comes back online or into the world.
            if (bestTarget == null) {
                b.zombie.setTarget(null);
                return;
            }

            // The last location belongs to the old target, so it gives no speed for a new one.
            if (b.zombie.getTarget() != bestTarget) b.lastTargetLoc = null;
            b.zombie.setTarget(bestTarget);
            // The index follows the chosen player so the round-robin fallback starts from it; the
            // -1 of a UUID not found becomes 0.
            b.currentTargetIndex = Math.max(b.targets.indexOf(bestTarget.getUniqueId()), 0);

            org.bukkit.Location botLoc = b.zombie.getLocation();
            org.bukkit.Location pLoc = bestTarget.getLocation();
            double dist = botLoc.distance(pLoc);

            // ── Pickaxe / crystal PvP ─────────────────────────────────────────
            if (b.crystalState == 0 && findAnywhere(b, IS_PICKAXE) >= 0) {
                // Mining runs first while no crystal move is active; tickPickaxe has its own
                // distance, hand and cooldown checks, and combat continues afterwards.
                tickPickaxe(b, bestTarget, dist);
            }
            // During a crystal move the pickaxe may still dig, but melee and movement are skipped;
            // the crystal steps themselves run in the 10-tick upkeep task.
            if (b.crystalState != 0) {
                tickPickaxe(b, bestTarget, dist);
                return;
            }
            // A crystal move starts only with obsidian and end crystals stocked somewhere in slots
            // 6 to 44, the crystal cooldown out, and no meal, mace move or retreat running.
            if (crystalReady(b) && b.crystalCooldown <= 0 && !b.eating && b.maceState == 0 && !b.healing) {
                startCrystal(b, bestTarget);
                return;
            }

            // Unit vector from bot to target in three dimensions; the movement code below uses
            // only its x and z parts.
            org.bukkit.util.Vector toP = pLoc.toVector().subtract(botLoc.toVector()).normalize();
            double pDist = botLoc.distance(pLoc);

            // ── Shield raise / lower ──────────────────────────────────────────
            EntityEquipment equip = b.zombie.getEquipment();
            ItemStack offHand = equip != null ? equip.getItemInOffHand() : null;
            // A shield only counts in the off-hand, and not while eating.
            boolean shieldHeld = !b.eating && offHand != null && offHand.getType() == Material.SHIELD;
            // A raised shield lasts one run: the next run lowers it and sets a cooldown of 40 to
            // 79 ticks. A lowered shield is raised with a 50% chance within 4.5 blocks, unless an
            // axe hit has disabled it.
            if (b.shieldRaised) {
                b.shieldRaised = false;
                setOffhandRaised(b, false);
                b.shieldCooldown = 40 + rng.nextInt(40);
            } else if (shieldHeld && b.shieldDisabled <= 0 && b.shieldCooldown <= 0 && pDist < 4.5 && rng.nextDouble() < 0.5) {
                b.shieldRaised = true;
                setOffhandRaised(b, true);
            }

            // ── Back off while eating ─────────────────────────────────────────
            if (b.eating && pDist < 6.0) {
                // While eating close to the target the bot backs off at 0.25, keeping its vertical
                // speed.
                org.bukkit.util.Vector retreat = toP.clone().multiply(-0.25);
                b.zombie.setVelocity(new org.bukkit.util.Vector(retreat.getX(), b.zombie.getVelocity().getY(), retreat.getZ()));
            }

            // ── Target velocity tracking ──────────────────────────────────────
            org.bukkit.util.Vector tVel = new org.bukkit.util.Vector(0, 0, 0);
            // Target movement is the horizontal change since the previous run, 20 ticks ago, so
            // tSpeed is in blocks per second; the first run after a target change has no previous
            // location and measures zero.
            if (b.lastTargetLoc != null && pLoc.getWorld() != null && pLoc.getWorld().equals(b.lastTargetLoc.getWorld())) {
                tVel = new org.bukkit.util.Vector(pLoc.getX() - b.lastTargetLoc.getX(), 0, pLoc.getZ() - b.lastTargetLoc.getZ());
            }
            b.lastTargetLoc = pLoc.clone();
            double tSpeed = Math.sqrt(tVel.getX()*tVel.getX() + tVel.getZ()*tVel.getZ());
            // Example: a target that came 3 blocks closer gives tSpeed 3, above 2.5, and a
            // negative dot product with the bot-to-target direction, so targetMovingToward is
            // true.
            boolean targetMovingToward = tSpeed > 2.5 && (tVel.getX()*toP.getX() + tVel.getZ()*toP.getZ()) < 0;

            // ── Axe-swap: break shield, then restore weapon ───────────────────
            if (plugin.useAxeSwap && !b.eating && b.savedWeapon == null && !b.handBusy && b.maceSavedHand == null
                    && pDist < 4.0 && bestTarget.isBlocking()
                    && slotStocked(b, plugin.axeSlot, IS_AXE)) {
                // Against a blocking target within 4 blocks, the axe from the axe slot is swapped
                // into hand for 40 ticks with the weapon saved; onBotHitPlayer ends the swap once
                // the shield is broken, or the upkeep task does when time runs out.
                EntityEquipment axeEquip = b.zombie.getEquipment();
                if (axeEquip != null) {
                    b.savedWeapon = cloneItem(axeEquip.getItemInMainHand());
                    axeEquip.setItemInMainHand(b.gui.getItem(plugin.axeSlot));
                    b.gui.setItem(plugin.axeSlot, null);
                    b.axeSwapTicks = 40;
                }
            }

            // ── Web trap ──────────────────────────────────────────────────────
            if (plugin.useCobwebs && b.webCooldown <= 0 && targetMovingToward
                    && !b.eating && pDist > 3.0 && pDist < 9.0
                    && slotStocked(b, plugin.webSlot, IS_WEB)) {
                // The web is placed 2 blocks ahead of the target along its movement so it lands in
                // its path; the web cooldown is then 40 ticks.
                double spd = Math.max(tSpeed, 0.01);
                double vx = tVel.getX() / spd, vz = tVel.getZ() / spd;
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
                // A pearl toward an approaching target 10 to 24 blocks away. lead places the aim
                // just ahead of or behind the target: tSpeed 4 gives 0.5 block ahead, tSpeed 2.6
                // gives 0.2 behind.
                double spd = Math.max(tSpeed, 0.01);
                double vx = tVel.getX() / spd, vz = tVel.getZ() / spd;
                double lead = tSpeed * 0.5 - 1.5;
                org.bukkit.Location aim = pLoc.clone().add(vx * lead, 0, vz * lead);
                try { b.zombie.lookAt(aim); } catch (Throwable ignored) {}
                org.bukkit.util.Vector ad = aim.toVector().subtract(botLoc.toVector());
                double h = Math.max(Math.sqrt(ad.getX()*ad.getX() + ad.getZ()*ad.getZ()), 0.01);
                double dY = aim.getY() - botLoc.getY();
                // Throw strength and lift grow with horizontal distance and height difference,
                // each clamped. Example: 15 blocks away on level ground gives power 1.175 and lift
                // 0.65.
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
                // With a pearl anywhere the aerial version is used, otherwise the wind-charge
                // jump; either way this run ends here and the mace loop takes over.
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
                // Two blocks ahead, lava, or water with air beneath it, is a hazard; near the
                // bottom of the world, below y 1.0, air under the step also counts.
                if (stepBlock.getType() == Material.LAVA || (stepBlock.getType() == Material.WATER && stepBlockBelow.getType() == Material.AIR)) {
                    hazard = true;
                } else if (stepBlockBelow.getType() == Material.AIR && step.getY() < 1.0) {
                    hazard = true;
                }
            }

            org.bukkit.Location directlyAhead = botLoc.clone().add(toP.getX(), 0, toP.getZ());
            // Checks the feet and head blocks one step ahead; a closed door, gate or trapdoor is
            // opened and closed again 60 ticks later if still open then.
            for (int yOff = 0; yOff <= 1; yOff++) {
                org.bukkit.Location checkLoc = directlyAhead.clone().add(0, yOff, 0);
                org.bukkit.block.Block doorBlock = checkLoc.getBlock();
                if (doorBlock != null && isOpenable(doorBlock.getType())) {
                    org.bukkit.block.data.BlockData data = doorBlock.getBlockData();
                    if (data instanceof org.bukkit.block.data.Openable door) {
                        if (!door.isOpen()) {
                            door.setOpen(true);
                            doorBlock.setBlockData(data);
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
                // A hazard adds a sideways push of 0.5, perpendicular to the target direction, on
                // top of the current velocity.
                org.bukkit.util.Vector strafe = new org.bukkit.util.Vector(-toP.getZ(), 0.0, toP.getX()).multiply(0.5);
                b.zombie.setVelocity(b.zombie.getVelocity().add(strafe));
            }

            // ── W-tap ─────────────────────────────────────────────────────────
            if (b.wtapCooldown <= 0 && pDist < 4.0) {
                // Within 4 blocks the w-tap alternates: a 0.45 step back with cooldown 5, which is
                // gone by the next run, then a 0.75 step forward with 20 to 39 ticks before the
                // next step back, one or two runs later.
                if (!b.wtapPhase) {
                    org.bukkit.util.Vector backKb = toP.clone().multiply(-0.45);
                    b.zombie.setVelocity(new org.bukkit.util.Vector(backKb.getX(), b.zombie.getVelocity().getY(), backKb.getZ()));
                    b.wtapPhase = true; b.wtapCooldown = 5;
                } else {
                    org.bukkit.util.Vector fwdKb = toP.clone().multiply(0.75);
                    b.zombie.setVelocity(new org.bukkit.util.Vector(fwdKb.getX(), b.zombie.getVelocity().getY(), fwdKb.getZ()));
                    b.wtapPhase = false; b.wtapCooldown = 20 + rng.nextInt(20);
                }
            }

            // ── Pre-attack sprint ─────────────────────────────────────────────
            if (b.sprintCooldown <= 0 && pDist < 10.0 && !b.shieldRaised && !b.eating) {
                // The sprint replaces the whole velocity with 0.7 toward the target and 0.1 up,
                // then arms one or two combo hits and waits 50 to 79 ticks before the next sprint.
                org.bukkit.util.Vector sprint = toP.clone().multiply(0.7);
                sprint.setY(0.1);
                b.zombie.setVelocity(sprint);
                b.sprintCooldown = 50 + rng.nextInt(30);
                b.comboCount = 1 + rng.nextInt(2);
            }

            // ── Fall intercept ────────────────────────────────────────────────
            if (bestTarget.getVelocity().getY() < -0.1 && pDist < 8.0) {
                // A falling target within 8 blocks is met where its horizontal speed would carry
                // it in 8 ticks, moving at 0.4 and keeping the bot's vertical speed.
                org.bukkit.util.Vector tv = bestTarget.getVelocity();
                org.bukkit.util.Vector pred = pLoc.clone().add(tv.getX() * 8.0, 0, tv.getZ() * 8.0)
                        .toVector().subtract(botLoc.toVector()).normalize().multiply(0.4);
                b.zombie.setVelocity(new org.bukkit.util.Vector(pred.getX(), b.zombie.getVelocity().getY(), pred.getZ()));
            }

            // ── Horizontal surround ───────────────────────────────────────────
            double angle = Math.toRadians(b.surroundAngle);
            // Each bot aims at a point 2.5 blocks from the target at its own surroundAngle; when
            // more than 1 block off that point, a 0.12 correction is added to its velocity.
            double gx = pLoc.getX() + 2.5 * Math.cos(angle);
            double gz = pLoc.getZ() + 2.5 * Math.sin(angle);
            double goalDx = gx - botLoc.getX(), goalDz = gz - botLoc.getZ();
            double gd = Math.sqrt(goalDx*goalDx + goalDz*goalDz);
            if (gd > 1.0) {
                org.bukkit.util.Vector corr = new org.bukkit.util.Vector(goalDx/gd * 0.12, 0, goalDz/gd * 0.12);
                b.zombie.setVelocity(b.zombie.getVelocity().add(corr));
            }

            // ── Combo hit damage ──────────────────────────────────────────────
            if (b.comboCount > 0 && !b.shieldRaised && !b.eating) {
                if (pDist <= 3.5) {
                    if (plugin.comboDamage > 0.0) {
                        // Damage is the bot's attack attribute value, or plugin.attackDamage when
                        // unavailable, times comboDamage. Example: attack 6 and comboDamage 0.5
                        // deal 3 per run. Beyond 3.5 blocks the remaining combo is dropped.
                        org.bukkit.attribute.AttributeInstance damageAttr = ATTR_DAMAGE != null ? b.zombie.getAttribute(ATTR_DAMAGE) : null;
                        bestTarget.damage((damageAttr != null ? damageAttr.getValue() : plugin.attackDamage) * plugin.comboDamage, b.zombie);
                    }
                    b.comboCount--;
                } else {
                    b.comboCount = 0;
                }
            }
        }, 0L, RETARGET_TICKS);

        return null;
    }

    // ── Off-hand maintenance ──────────────────────────────────────────────────

    private void ensureOffhand(BotRecord b) {
        // Skipped while totemDelay runs after a totem pop. Only an empty off-hand is filled, a
        // totem first and a shield second, taking one item from storage slots 14 to 44.
        if (b.totemDelay > 0) return;
        EntityEquipment eq = b.zombie.getEquipment();
        if (eq == null) return;
        ItemStack offHand = eq.getItemInOffHand();
        if (offHand != null && offHand.getType() != Material.AIR) return;

        int srcSlot = findInStorage(b, Material.TOTEM_OF_UNDYING);
        if (srcSlot < 0) srcSlot = findInStorage(b, Material.SHIELD);
        if (srcSlot < 0) return;

        ItemStack item = b.gui.getItem(srcSlot);
        ItemStack toEquip = item.clone();
        toEquip.setAmount(1);
        eq.setItemInOffHand(toEquip);

        if (item.getAmount() > 1) item.setAmount(item.getAmount() - 1);
        else b.gui.setItem(srcSlot, null);

        b.zombie.getWorld().playSound(b.zombie.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.6f, 1.0f);
    }

    private int findInStorage(BotRecord b, Material type) {
        // Storage slots 14 to 44 only; returns the lowest slot with exactly that material.
        for (int i = 14; i <= 44; i++) {
            ItemStack s = b.gui.getItem(i);
            if (s != null && s.getType() == type) return i;
        }
        return -1;
    }

    /**
     * Rebuilds the player disguise from scratch: undisguise, then a new disguise named after the
     * bot, with its name hidden and the watcher invisible when hidden is true. Equipment is copied
     * first and set back afterwards. Each option call has its own try, so a missing method skips
     * only that option.
     */
    private void applyDisguise(BotRecord b, boolean hidden) {
        EntityEquipment eq = b.zombie.getEquipment();
        ItemStack h = null, c = null, l = null, bo = null, off = null, main = null;
        if (eq != null) {
            h = cloneItem(eq.getHelmet()); c = cloneItem(eq.getChestplate()); l = cloneItem(eq.getLeggings()); bo = cloneItem(eq.getBoots());
            off = cloneItem(eq.getItemInOffHand()); main = cloneItem(eq.getItemInMainHand());
        }
        try {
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
     * The disguise's watcher as a LivingWatcher, or null when the bot has no disguise or the
     * watcher is of another kind.
     */
    private me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher livingWatcher(BotRecord b) {
        try {
            Disguise dg = DisguiseAPI.getDisguise(b.zombie);
            if (dg == null) return null;
            if (dg.getWatcher() instanceof me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher lw) return lw;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Raises or lowers the off-hand on the disguise only; the actual blocking happens in
     * onBotDamaged.
     */
    private void setOffhandRaised(BotRecord b, boolean raised) {
        me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher lw = livingWatcher(b);
        if (lw != null) try { lw.setOffhandRaised(raised); } catch (Throwable ignored) {}
    }

    private void setMainHandRaised(BotRecord b, boolean raised) {
        me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher lw = livingWatcher(b);
        if (lw != null) try { lw.setMainHandRaised(raised); } catch (Throwable ignored) {}
    }

    /* ---------- GUI helpers ---------- */
    private static final java.util.function.Predicate<Material> IS_OBSIDIAN = m -> m == Material.OBSIDIAN;
    private static final java.util.function.Predicate<Material> IS_CRYSTAL  = m -> m == Material.END_CRYSTAL;
    private static final java.util.function.Predicate<Material> IS_PICKAXE  = m -> m != null && m.name().endsWith("_PICKAXE");

    /**
     * Checks a configured slot index; a value outside 0 to 44 simply reads as unstocked.
     */
    private boolean slotStocked(BotRecord b, int slot, java.util.function.Predicate<Material> isType) {
        if (slot < 0 || slot > 44) return false;
        ItemStack it = b.gui.getItem(slot); return it != null && it.getType() != Material.AIR && isType.test(it.getType());
    }

    /**
     * The whole stack is moved, so the storage slot it came from becomes empty.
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
     * Lowers the stack in place; the last item empties the slot.
     */
    private void consumeOne(BotRecord b, int slot) {
        if (slot < 0 || slot > 44) return;
        ItemStack it = b.gui.getItem(slot);
        if (it == null) return;
        if (it.getAmount() > 1) it.setAmount(it.getAmount() - 1);
        else b.gui.setItem(slot, null);
    }

    /**
     * Food counts in the food slot or anywhere in storage 14 to 44; startEating restocks the food
     * slot before eating.
     */
    private boolean hasFood(BotRecord b) {
        if (slotStocked(b, plugin.foodSlot, IS_FOOD)) return true;
        for (int i = 14; i < 45; i++) { ItemStack it = b.gui.getItem(i); if (it != null && FOODS.containsKey(it.getType())) return true; }
        return false;
    }

    /** Enter a retreat tier: end any mace or crystal attack, drop the target, tag the tier, reset tierTicks. */
    private void enterRetreat(BotRecord b, int tier) {
        // The retreat itself is carried out by the following retarget runs, which see healing set;
        // clearing the target stops the vanilla chase at once.
        endMace(b); endCrystal(b);
        b.healing = true; b.retreatTier = tier; b.tierTicks = 0; b.zombie.setTarget(null);
    }

    /**
     * Place a cobweb block at the given block if it's empty AND sits on a solid block
     * (so it doesn't float).
     * @return true if a web was placed.
     */
    private boolean placeWebAt(org.bukkit.block.Block target) {
        // The block must be air or cave air with a solid block under it.
        if (target == null) return false;
        Material tt = target.getType();
        if (tt != Material.AIR && tt != Material.CAVE_AIR) return false;
        org.bukkit.block.Block below = target.getLocation().clone().add(0, -1, 0).getBlock();
        if (below == null || !isSolid(below.getType())) return false;
        target.setType(Material.COBWEB);
        return true;
    }
    private void throwPearl(BotRecord b, Vector dir) {
        // Needs a pearl somewhere in slots 6 to 44. The throw is refused, with nothing used and no
        // cooldown set, when a solid block lies about 0.9 to 2.1 blocks along the direction from
        // head height; the vertical part of each sample is kept within half a block.
        int pearlIdx = findAnywhere(b, IS_PEARL);
        if (pearlIdx < 0) return;
        // Reject throws that would hit a block immediately in front of the throw point.
        Location up = b.zombie.getLocation().clone().add(0, 1.5, 0);
        Vector nd = dir.clone(); nd.multiply(1.0 / Math.max(nd.length(), 0.01));
        boolean wallAhead = false;
        for (double s = 0.9; s <= 2.1; s += 0.6) {
            org.bukkit.block.Block b0 = up.clone().add(nd.getX()*s, Math.max(-0.5, Math.min(0.5, nd.getY()*s)), nd.getZ()*s).getBlock();
            if (b0 != null && isSolid(b0.getType())) { wallAhead = true; break; }
        }
        if (wallAhead) return; // wall in front
        try {
            // The pearl gets the bot as shooter so onPearlLand teleports the bot where it lands;
            // one pearl is taken and the cooldown set even if spawning throws.
            EnderPearl p = b.zombie.getWorld().spawn(up, EnderPearl.class);
            p.setShooter(b.zombie);
            p.setVelocity(dir);
            b.zombie.getWorld().playSound(up, Sound.ENTITY_ENDER_PEARL_THROW, 1f, 1f);
        } catch (Throwable ignored) {}
        consumeOne(b, pearlIdx);
        b.pearlCooldown = plugin.pearlCooldownTicks;
    }

    private void endAxeSwap(BotRecord b) {
        // Nothing to undo without a saved weapon or running timer. An axe still in hand goes back
        // to the axe slot if empty, else into the first empty storage slot, else it is dropped;
        // then the saved weapon returns to the hand.
        if (b.savedWeapon == null && b.axeSwapTicks <= 0) return;
        EntityEquipment eq = b.zombie.getEquipment();
        if (eq != null) {
            ItemStack current = eq.getItemInMainHand();
            if (current != null && current.getType() != Material.AIR && IS_AXE.test(current.getType())) {
                if (plugin.axeSlot >= 0 && b.gui.getItem(plugin.axeSlot) == null) b.gui.setItem(plugin.axeSlot, current);
                else {
                    boolean moved = false;
                    for (int i = 14; i < 45 && !moved; i++) if (b.gui.getItem(i) == null) { b.gui.setItem(i, current); moved = true; }
                    if (!moved) b.zombie.getWorld().dropItemNaturally(b.zombie.getLocation(), current);
                }
            }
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
            // A name cached as null is known to be missing, so reflection is skipped; only names
            // never seen are looked up.
            Sound s = soundCache.get(name);
            if (s == null && !soundCache.containsKey(name)) {
                Sound resolved = null;
                try { resolved = (Sound) Sound.class.getField(name).get(null); } catch (Throwable ignored) {}
                soundCache.put(name, resolved);
                s = resolved;
            }
            // Nothing plays when the name has no Sound constant on this server or the world is
            // null.
            if (s != null && w != null) w.playSound(l, s, vol, pit);
        } catch (Throwable ignored) {}
    }
    /** Cache resolved Particle enums by name so reflection runs once. */
    private final java.util.Map<String, Particle> particleCache = new java.util.HashMap<>();
    /**
     * Same caching scheme as playSoundSafe, for particle names.
     */
    private void particleSafe(org.bukkit.World w, Location l, String name, int cnt, double ox, double oy, double oz, double spd) {
        try {
            Particle p = particleCache.get(name);
            if (p == null && !particleCache.containsKey(name)) {
                Particle resolved = null;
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
            // Matches a lowercase substring of each enchantment's string form, such as mending,
            // wind_burst or efficiency as used in this class.
            java.util.Map<Enchantment, Integer> m = item.getEnchantments();
            if (m == null) return false;
            java.util.Iterator<Enchantment> it = m.keySet().iterator();
            while (it.hasNext()) {
                Enchantment e = it.next();
                if (e != null && e.toString().toLowerCase().contains(needle)) return true;
            }
            return false;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * First empty storage slot from 14 to 44, otherwise the stack is dropped at the bot.
     */
    private void stashOrDrop(BotRecord me, ItemStack stack) {
        boolean moved = false;
        for (int i = 14; i < 45; i++) if (me.gui.getItem(i) == null) { me.gui.setItem(i, stack); moved = true; break; }
        if (!moved) me.zombie.getWorld().dropItemNaturally(me.zombie.getLocation(), stack);
    }

    /** Pearl launch plus wind charge burst, then a mace dive. */
    private void startMaceAerial(BotRecord me) {
        // Sets maceState 1, throws a pearl nearly straight up at 1.35, and 8 ticks later fires a
        // wind charge upward, removes the pearl, teleports the bot to where the pearl was and
        // starts the dive. Removing the pearl keeps it from landing later and moving the bot again
        // through onPearlLand.
        me.maceState = 1; me.windChain = 0;
        try { me.zombie.lookAt(me.zombie.getLocation().clone().add(0, 10, 0)); } catch (Throwable ignored) {}
        // Launch: ender pearl straight up, burst follows after a short delay
        Location start = me.zombie.getLocation().clone().add(0, 1.5, 0);
        EnderPearl launched = null;
        try {
            launched = me.zombie.getWorld().spawn(start, EnderPearl.class);
            launched.setShooter(me.zombie);
            double dx = (rng.nextDouble() - 0.5) * 0.06;
            double dz = (rng.nextDouble() - 0.5) * 0.06;
            launched.setVelocity(new Vector(dx, 1.35, dz));
            me.zombie.getWorld().playSound(start, Sound.ENTITY_ENDER_PEARL_THROW, 1f, 1f);
        } catch (Throwable ignored) {}
        // Use up one pearl from the inventory
        int ps = findAnywhere(me, IS_PEARL);
        // One pearl is used from wherever findAnywhere finds one.
        if (ps >= 0) consumeOne(me, ps);
        final EnderPearl pearl = launched;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!me.zombie.isValid() || me.zombie.isDead()) { me.maceState = 0; return; }
            // The wind charge is taken from the wind slot and shown in hand for 6 ticks.
            consumeOne(me, plugin.windSlot);
            showInMainHand(me, new ItemStack(Material.WIND_CHARGE, 1), 6);
            try {
                // Wind charge fired upward, removed shortly after
                org.bukkit.entity.WindCharge wc =
                    me.zombie.getWorld().spawn(me.zombie.getLocation().clone().add(0, 1.6, 0),
                        org.bukkit.entity.WindCharge.class);
                wc.setVelocity(new Vector(0, 1.8, 0));
                Bukkit.getScheduler().runTaskLater(plugin, () -> { try { if (wc.isValid()) wc.remove(); } catch (Throwable ignored) {} }, 9L);
            } catch (Throwable ignored) {}
            // Take the pearl's position and play the burst effects
            Location pos = null;
            if (pearl != null && pearl.isValid()) { pos = pearl.getLocation().clone(); pearl.remove(); }
            playSoundSafe(me.zombie.getWorld(), me.zombie.getLocation(), "ENTITY_WIND_CHARGE_WIND_BURST", 1f, 1f);
            particleSafe(me.zombie.getWorld(), pos != null ? pos : me.zombie.getLocation().clone().add(0,1,0),
                "GUST", 10, 0.4, 0.4, 0.4, 0.02);
            // Move the landing point up out of solid blocks, then teleport there
            if (pos != null) {
                // The landing point is raised by up to three blocks while it or the block above it
                // is solid.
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
            // The dive glides when an elytra is stocked anywhere; maceStartY, set just before, is
            // the height the strike damage is measured from.
            beginMaceDive(me, findAnywhere(me, IS_ELYTRA) >= 0);
        }, 8L);
    }

    /** Wind charge jump toward the target, then a mace dive without gliding. */
    private void startMaceWindJump(BotRecord me, Player target) {
        // Uses one wind charge and launches the bot 1.15 up with 0.4 toward the target; 8 ticks
        // later the dive starts from the height then reached, without gliding.
        me.maceState = 1; me.windChain = 0;
        consumeOne(me, plugin.windSlot);
        try { me.zombie.lookAt(me.zombie.getLocation().clone().add(0, 10, 0)); } catch (Throwable ignored) {}
        playSoundSafe(me.zombie.getWorld(), me.zombie.getLocation(), "ENTITY_WIND_CHARGE_WIND_BURST", 1f, 1.2f);
        Location t = target.getLocation(), l = me.zombie.getLocation();
        double hx = t.getX() - l.getX(), hz = t.getZ() - l.getZ();
        double h = Math.sqrt(hx*hx + hz*hz); if (h < 0.01) h = 0.01;
        me.zombie.setVelocity(new Vector(hx / h * 0.4, 1.15, hz / h * 0.4));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!me.zombie.isValid() || me.zombie.isDead()) { me.maceState = 0; return; }
            me.maceStartY = me.zombie.getLocation().getY();
            beginMaceDive(me, /*glide*/false);
        }, 8L);
    }

    private void beginMaceDive(BotRecord me, boolean glide) {
        // Enters state 2 and runs a 2-tick loop that steers toward the nearest target and strikes
        // when close. With glide set and an elytra found, the worn chestplate is kept in
        // maceSavedChest and the elytra put on; otherwise gliding stays off.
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
        // Cancels any loop left from an earlier dive so only one loop steers the bot.
        if (me.maceTask != null) me.maceTask.cancel();
        // diveTicks[0] counts elapsed ticks (+2 per 2-tick run); diveTicks[1] is the earliest tick the
        // next strike may land.
        final int[] diveTicks = {0, 0}; // elapsed, nextHit
        me.maceTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Counted before the checks, so the 140 cap ends the dive on the 71st run, after about
            // 142 ticks.
            diveTicks[0] += 2;
            if (!me.zombie.isValid() || me.zombie.isDead() || me.maceState != 2) { endMace(me); return; }
            if (diveTicks[0] > 140) { endMace(me); return; }
            Player pl = nearestTarget(me); if (pl == null || pl.isDead()) { endMace(me); return; }
            Location l = me.zombie.getLocation(), t = pl.getLocation();
            try { me.zombie.lookAt(pl); } catch (Throwable ignored) {}
            boolean noGroundBelow = true;
            // Ground counts as present when any of the 8 blocks below is solid.
            for (int up = 1; up <= 8; up++) {
                org.bukkit.block.Block b = l.clone().add(0, -up, 0).getBlock();
                if (b != null && isSolid(b.getType())) { noGroundBelow = false; break; }
            }
            double dist = l.distance(t);
            // High above the target with no ground in reach, or more than 30 blocks from it, the
            // bot drifts down at 0.1 toward it; landing or passing 40 blocks ends the move.
            if ((noGroundBelow && l.getY() > t.getY() + 3.0) || dist > 30) {
                Vector drift = t.toVector().subtract(l.toVector()).normalize().multiply(0.5);
                me.zombie.setVelocity(new Vector(drift.getX(), -0.1, drift.getZ()));
                if (me.zombie.isOnGround() || dist > 40) endMace(me);
                return;
            }
            if (me.maceGlide) {
                // A target more than 2 blocks above is chased level at 1.05; after more than 40
                // such ticks the move ends.
                if (t.getY() > l.getY() + 2.0) { me.maceHighTicks += 2;
                    Vector hv = t.clone().toVector().subtract(l.toVector());
                    double horiz = Math.max(Math.sqrt(hv.getX()*hv.getX() + hv.getZ()*hv.getZ()), 0.01);
                    me.zombie.setVelocity(new Vector(hv.getX()/horiz * 1.05, -0.05, hv.getZ()/horiz * 1.05));
                    if (me.maceHighTicks > 40) { endMace(me); return; }
                } else { me.maceHighTicks = 0;
                    Vector aim = t.clone().add(0, 0.6, 0).toVector().subtract(l.toVector()).normalize();
                    // The dive aims at the target's upper body with the downward speed kept
                    // between 0.05 and 0.7.
                    double dy = Math.max(-0.7, Math.min(aim.getY() * 0.9, -0.05));
                    me.zombie.setVelocity(new Vector(aim.getX() * 1.05, dy, aim.getZ() * 1.05));
                }
            } else {
                // Nudge the falling bot sideways toward the target
                double dx = t.getX() - l.getX(), dz = t.getZ() - l.getZ();
                double horiz = Math.max(Math.sqrt(dx*dx + dz*dz), 0.01);
                Vector v0 = me.zombie.getVelocity();
                // Without an elytra only a small 0.06 sideways nudge is added on each run.
                me.zombie.setVelocity(new Vector(v0.getX() + dx/horiz * 0.06, v0.getY(), v0.getZ() + dz/horiz * 0.06));
            }
            // A strike needs the target within 3.4 blocks, the bot no more than half a block below
            // it, and the 12-tick gap since the previous strike passed.
            if (diveTicks[0] >= diveTicks[1] && l.distance(t) < 3.4 && l.getY() > t.getY() - 0.5) {
                // false means maceStrike already ended the move, so this run stops here.
                if (!maceStrike(me, pl)) return;
                diveTicks[1] = diveTicks[0] + 12;
            }
        }, 2L, 2L);
    }

    /**
     * Restores the chestplate, stops gliding and, with no other hand user, moves the mace from the
     * mace slot into hand, saving the weapon. Damage grows with the drop from maceStartY to the
     * target's feet: min(maceMaxDamage, maceBaseDamage + fall times maceFallMult). Example: base
     * 6, multiplier 1.5, a 10-block drop and cap 30 give 21.
     */
    private boolean maceStrike(BotRecord me, Player pl) {
        EntityEquipment eq = me.zombie.getEquipment();
        if (eq == null) { endMace(me); return false; }
        if (me.maceSavedChest != null) {
            ItemStack c = eq.getChestplate();
            if (c != null && c.getType() == Material.ELYTRA) {
                if (me.gui.getItem(plugin.elytraSlot) == null) me.gui.setItem(plugin.elytraSlot, c);
                else stashOrDrop(me, c);
            }
            eq.setChestplate(me.maceSavedChest); me.maceSavedChest = null;
        }
        try { me.zombie.setGliding(false); } catch (Throwable ignored) {}
        if (me.maceSavedHand == null && !me.handBusy && !me.eating && me.savedWeapon == null) {
            ItemStack mi = me.gui.getItem(plugin.maceSlot);
            if (mi != null) { me.maceSavedHand = cloneItem(eq.getItemInMainHand());
                eq.setItemInMainHand(mi); me.gui.setItem(plugin.maceSlot, null); }
        }
        double fall = Math.max(0, me.maceStartY - pl.getLocation().getY());
        pl.damage(Math.min(plugin.maceMaxDamage, plugin.maceBaseDamage + fall * plugin.maceFallMult), me.zombie);
        Vector v0 = pl.getVelocity();
        // The target is tossed up at 0.55, keeping its horizontal speed.
        pl.setVelocity(new Vector(v0.getX(), 0.55, v0.getZ()));
        playSoundSafe(pl.getWorld(), pl.getLocation(), "ITEM_MACE_SMASH_GROUND", 1f, 1f);
        pl.getWorld().playSound(pl.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1f, 0.8f);
        pl.getWorld().spawnParticle(Particle.CRIT, pl.getLocation().add(0, 1, 0), 14, 0.4, 0.4, 0.4, 0.15);
        ItemStack mi = eq.getItemInMainHand();
        // A Wind Burst mace chains: the bot bounces up at 1.25 and, 8 ticks later, resets its drop
        // height and puts on an elytra if one is stocked, while the dive loop keeps running.
        // Without it, or once windChain reaches windChainMax, the move ends.
        if (mi != null && hasEnchant(mi, "wind_burst") && me.windChain < plugin.windChainMax) {
            me.windChain++;
            playSoundSafe(me.zombie.getWorld(), me.zombie.getLocation(), "ENTITY_WIND_CHARGE_WIND_BURST", 1f, 1f);
            me.zombie.setVelocity(new Vector(0, 1.25, 0));
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!me.zombie.isValid() || me.maceState != 2) return;
                me.maceStartY = me.zombie.getLocation().getY();
                // Re-equip an elytra for the next dive if one is stocked
                int e2 = findAnywhere(me, IS_ELYTRA);
                EntityEquipment eq2 = me.zombie.getEquipment();
                if (e2 >= 0 && eq2 != null && me.maceSavedChest == null) {
                    me.maceSavedChest = cloneItem(eq2.getChestplate());
                    eq2.setChestplate(me.gui.getItem(e2)); me.gui.setItem(e2, null);
                    try { me.zombie.setGliding(true); } catch (Throwable ignored) {}
                    me.maceGlide = true;
                } else me.maceGlide = false;
            }, 8L);
            return true;
        }
        endMace(me);
        return false;
    }

    // ---------- Mace wind-boost ----------

    // Restore body slots and drop back to normal state
    private void endMace(BotRecord r) {
        // Can be called at any time: the loop is cancelled and gliding stopped first, and the rest
        // only runs when a move is active or an item is still saved.
        if (r.maceTask != null) {
            r.maceTask.cancel();
            r.maceTask = null;
        }
        try { if (r.zombie.isValid()) r.zombie.setGliding(false); } catch (Throwable ignored) {}
        if (r.maceState == 0 && r.maceSavedChest == null && r.maceSavedHand == null) return;
        r.maceState = 0;
        r.windChain = 0;
        // The cooldown is the configured value capped at 30 ticks, three upkeep passes.
        r.maceCooldown = Math.min(plugin.maceCooldownTicks, 30);
        if (!r.zombie.isValid()) return;
        EntityEquipment eq = r.zombie.getEquipment();
        if (eq == null) return;

        // A worn elytra goes back to the elytra slot, or into storage, or onto the ground, before
        // the saved chestplate returns.
        if (r.maceSavedChest != null) {
            // Put the worn elytra back into its slot (or stash it) before restoring the chestplate
            ItemStack chest = eq.getChestplate();
            if (chest != null && chest.getType() == Material.ELYTRA) {
                if (r.gui.getItem(plugin.elytraSlot) == null) r.gui.setItem(plugin.elytraSlot, chest);
                else stashOrDrop(r, chest);
            }
            eq.setChestplate(r.maceSavedChest);
            r.maceSavedChest = null;
        }
        // Likewise the mace returns to its slot, or storage, or the ground, before the saved hand
        // item is put back.
        if (r.maceSavedHand != null) {
            // Put the held mace back into its slot (or stash it) before restoring the hand item
            ItemStack hand = eq.getItemInMainHand();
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
        // Crystal play needs the option enabled and both obsidian and end crystals somewhere in
        // slots 6 to 44.
        return plugin.useCrystal
                && findAnywhere(r, IS_OBSIDIAN) >= 0
                && findAnywhere(r, IS_CRYSTAL) >= 0;
    }

    /**
     * Searches columns within 3 blocks of the target, where dx squared plus dz squared is at most
     * 9, and in each column the first level from the target's feet down to 3 below where air sits
     * on a solid block; the lowest such spot wins, centred in its block. Returns null when none is
     * found.
     */
    private Location findCrystalSpot(BotRecord r, Player target) {
        Location loc = target.getLocation();
        Location best = null;
        double bestY = Double.MAX_VALUE;
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (dx * dx + dz * dz > 9) continue;
                Location col = loc.clone().add(dx, 0, dz);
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
        // The notice is sent to the target once per fight.
        if (!r.crystalBetaNotified) {
            r.crystalBetaNotified = true;
            try { target.sendMessage(ChatColor.GRAY + "" + ChatColor.ITALIC + "[FightBot] Crystal PvP is still in beta - expect some rough edges!"); } catch (Throwable ignored) {}
        }
        r.crystalTicks = 0;
        double distance = r.zombie.getLocation().distance(target.getLocation());
        int pearlSlot = findAnywhere(r, IS_PEARL);

        // Beyond 3 blocks with a pearl stocked, the bot pearls toward the target and stays in
        // state 1 for 6 ticks; otherwise it goes straight to state 2, ready for placing.
        if (distance > 3.0 && pearlSlot >= 0) {
            r.crystalState = 1; // pearling mid-air
            Location eye = r.zombie.getLocation().clone().add(0, 1.4, 0);
            Location targetPos = target.getLocation();
            Vector toTarget = targetPos.toVector().subtract(eye.toVector());
            double horizontal = Math.max(Math.sqrt(toTarget.getX() * toTarget.getX() + toTarget.getZ() * toTarget.getZ()), 0.01);

            // Face the target before throwing
            try { r.zombie.lookAt(target); } catch (Throwable ignored) {}

            // Scale throw strength and lift with horizontal distance and height difference
            double dy = targetPos.getY() - eye.getY();
            // Example: a target 10 blocks away horizontally and 1.4 below eye level gives power
            // 2.344 and lift 0.228.
            double power = Math.min(2.6, Math.max(0.6, 1.2 + horizontal * 0.12 + dy * 0.04));
            double lift = Math.max(0.05, Math.min(0.5, 0.12 + horizontal * 0.015 + dy * 0.03));
            Vector v = new Vector((toTarget.getX() / horizontal) * power, lift, (toTarget.getZ() / horizontal) * power);
            throwPearl(r, v);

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
        // Only when the target is more than half a block lower: a 0.2 push toward it and 0.2
        // downward.
        Location myLoc = r.zombie.getLocation();
        Location tLoc = target.getLocation();
        if (tLoc.getY() < myLoc.getY() - 0.5) {
            Vector dir = tLoc.toVector().subtract(myLoc.toVector());
            double horiz = Math.max(Math.sqrt(dir.getX() * dir.getX() + dir.getZ() * dir.getZ()), 0.01);
            r.zombie.setVelocity(new Vector((dir.getX() / horiz) * 0.20, -0.20, (dir.getZ() / horiz) * 0.20));
        }
    }

    // Called every 10 ticks during crystal PvP state
    private void tickCrystal(BotRecord r) {
        // One crystal step per call: place obsidian, then a crystal on it, then detonate it once
        // the target is within crystalHitOwnRange. The move ends without a target, beyond
        // crystalBlastRange plus 1, or after 160 ticks, on the 17th pass.
        if (r.crystalState != 2) return;
        r.crystalTicks += 10;

        Player target = nearestTarget(r);
        if (target == null || target.isDead()) { endCrystal(r); return; }

        double distance = r.zombie.getLocation().distance(target.getLocation());
        if (distance > plugin.crystalBlastRange + 1.0) { endCrystal(r); return; }
        if (r.crystalTicks > 160) { endCrystal(r); return; } // 8s cap

        seekLowGround(r, target);

        // Throttle: one action per r.crystalCooldown
        if (r.crystalCooldown > 0) return;
        if (!handFree(r)) return;

        // Find or place obsidian
        Block obsBlock = null;
        // A remembered obsidian block is reused only while it is still obsidian.
        if (r.obsidianLoc != null) {
            Block ob = r.obsidianLoc.getBlock();
            if (ob != null && ob.getType() == Material.OBSIDIAN) obsBlock = ob;
        }
        if (obsBlock == null) {
            // Place obsidian between bot and target, or at the target's feet
            Vector toT = target.getLocation().toVector().subtract(r.zombie.getLocation().toVector()).normalize();
            int obSlot = findAnywhere(r, IS_OBSIDIAN);
            Block placeAt = null;
            // Tries 1.0 and 1.6 blocks from the bot toward the target, then the target's own
            // position, and takes the first air block over solid ground.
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
            // No usable spot, or no obsidian left, ends the move.
            if (placeAt != null && obSlot >= 0) {
                placeAt.setType(Material.OBSIDIAN);
                r.obsidianLoc = placeAt.getLocation().clone();
                consumeOne(r, obSlot);
                showInMainHand(r, new ItemStack(Material.OBSIDIAN, 1), 6);
                try { r.zombie.lookAt(placeAt.getLocation()); } catch (Throwable ignored) {}
                // The action cooldown is 20 divided by crystalPerSecond, with a floor; since it
                // drops 10 per pass, crystalPerSecond 2 gives 10 ticks, the next pass.
                r.crystalCooldown = Math.max(2, (int)(20.0 / plugin.crystalPerSecond));
                return;
            } else { endCrystal(r); return; }
        }

        // Check block above obsidian
        Block above = obsBlock.getLocation().clone().add(0, 1, 0).getBlock();
        if (above == null) { endCrystal(r); return; }
        // Anything already in the block above prevents placing a new crystal.
        boolean aboveOccupied = above.getType() != Material.AIR && above.getType() != Material.CAVE_AIR;

        // Check for existing crystal entity at 'above'
        boolean crystalAtSlot = false;
        try {
            // A crystal is recognised by any EnderCrystal entity within 0.6 of the block's centre.
            for (Entity e : above.getLocation().add(0.5, 0, 0.5).getWorld().getNearbyEntities(above.getLocation().add(0.5, 0.5, 0.5), 0.6, 0.6, 0.6)) {
                if (e instanceof EnderCrystal) { crystalAtSlot = true; break; }
            }
        } catch (Throwable ignored) {}

        int crystalSlot = findAnywhere(r, IS_CRYSTAL);

        // A crystal is spawned on the obsidian with its base hidden; one crystal is used and shown
        // in hand.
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
                        e.remove();
                        detonateCrystalAt(r, crLoc);
                        // Without reuse, the next crystal goes on fresh obsidian.
                        if (!plugin.crystalReuseObsidian) r.obsidianLoc = null;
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
        // Damage falls linearly from 24 at the centre to 0 at 6 blocks, 24 times (1 - d / 6).
        // Example: an entity 3 blocks away takes 12. The bot itself is included, with its velocity
        // damped instead of pushed.
        playSoundSafe(crLoc.getWorld(), crLoc, "ENTITY_GENERIC_EXPLODE", 4.0f, 1.0f);
        try { crLoc.getWorld().spawnParticle(Particle.CRIT, crLoc, 30, 1.0, 1.0, 1.0, 0.3); } catch (Throwable ignored) {}

        // Break any blocks around the crystal (small crater)
        breakBlocksAround(crLoc, 2);

        // Manual AOE damage/knockback: 24 dmg at center, scaling linearly down to 0 at range 6
        double maxDmg = 24.0;
        double radius = 6.0;
        for (Entity e : crLoc.getWorld().getNearbyEntities(crLoc, radius, radius, radius)) {
            if (!(e instanceof LivingEntity)) continue;
            double d = e.getLocation().distance(crLoc);
            if (d > radius) continue;
            double scaled = maxDmg * (1.0 - (d / radius));
            boolean isSelf = e.getUniqueId().equals(r.zombie.getUniqueId());
            try {
                ((LivingEntity) e).damage(scaled, r.zombie);
                if (isSelf) {
                    // Self-hit: damp the bot's own velocity and cap its upward motion
                    Vector vel = r.zombie.getVelocity();
                    r.zombie.setVelocity(new Vector(vel.getX() * 0.3, Math.min(vel.getY(), 0.1), vel.getZ() * 0.3));
                } else {
                    // Others: knocked away from crystal
                    Vector kb = e.getLocation().toVector().subtract(crLoc.toVector()).normalize().multiply(0.9).setY(0.55);
                    // Others are pushed 0.9 along the line from the crystal, with the vertical
                    // part set to 0.55, added to their current velocity.
                    e.setVelocity(e.getVelocity().add(kb));
                }
            } catch (Throwable ignored) {}
        }
    }

    // Break blocks in a radius around a location (small crater)
    private void breakBlocksAround(Location center, int radius) {
        // Clears a rough sphere: offsets with dx squared plus dy squared plus dz squared up to
        // radius squared plus 1. For radius 2 that limit is 5, so (2, 1, 0) is cleared and (2, 1,
        // 1) is not. Air, obsidian, bedrock, water, lava and the listed crystal material are left.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius + 1) continue;
                    Block b = center.clone().add(dx, dy, dz).getBlock();
                    if (b == null) continue;
                    Material mt = b.getType();
                    if (mt == Material.AIR || mt == Material.CAVE_AIR) continue;
                    if (mt == Material.OBSIDIAN || mt == Material.BEDROCK) continue;
                    if (mt == Material.END_CRYSTAL || mt == Material.WATER || mt == Material.LAVA) continue;
                    try { b.setType(Material.AIR); } catch (Throwable ignored) {}
                }
            }
        }
    }

    /**
     * Resets the move; the 10-tick cooldown clears on the next pass, and the next crystal needs
     * fresh obsidian.
     */
    private void endCrystal(BotRecord r) {
        r.crystalState = 0;
        r.crystalTicks = 0;
        r.obsidianLoc = null;
        r.crystalCooldown = 10;
    }

    // ---------- Pickaxe mining ----------

    private void tickPickaxe(BotRecord r, Player target, double distance) {
        // Mines one block toward the target within 5 blocks: the feet-level block one step ahead,
        // else the head-level one, skipping air, bedrock, water and lava. The pickaxe is shown in
        // hand for 10 ticks and used as the tool for the drops.
        int slot = findAnywhere(r, IS_PICKAXE);
        if (slot < 0) return;
        if (!handFree(r)) return;
        if (r.pickaxeCooldown > 0) return;
        if (distance > 5.0) return;

        // Determine which block to mine: the one directly in the bot's facing line toward target
        // First check the feet-level block, then +Y block
        Vector toT = target.getLocation().toVector().subtract(r.zombie.getLocation().toVector()).normalize();
        Block mineTarget = null;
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
        showInMainHand(r, pickOriginal.clone(), 10);
        try { r.zombie.lookAt(mineTarget.getLocation()); } catch (Throwable ignored) {}

        // Break the block server-side with the pickaxe as the tool
        try {
            mineTarget.breakNaturally(pickOriginal);
        } catch (Throwable t) {
            try { mineTarget.breakNaturally(); } catch (Throwable ignored) {}
        }

        int tier = pickTier(pickOriginal);
        int effBonus = 0;
        try { if (hasEnchant(pickOriginal, "efficiency")) effBonus = 5; } catch (Throwable ignored) {}
        // Cooldown = max(6, 30 - 3 times tier - 5 with Efficiency). Example: a diamond pickaxe
        // with Efficiency gives 10, a netherite one 7, a plain wooden one 27. It drops by 10 per
        // upkeep pass.
        r.pickaxeCooldown = Math.max(6, 30 - tier * 3 - effBonus);
    }

    /**
     * Tiers by material-name prefix; wooden and any other pickaxe count as 1.
     */
    private int pickTier(ItemStack pick) {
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
        // Two modes per 10-tick pass. While bucketBusy, the bot waits to scoop its placed water
        // back: vanished water ends it without a refill, in range with a free hand it scoops and
        // refills, otherwise it walks toward it and gives up after waterTimeoutTicks. Otherwise it
        // may pour water to escape a cobweb or to break a fall.
        if (!plugin.useWaterBucket) return;

        if (r.bucketBusy) {
            // waterResolving keeps finishWater from being entered twice for one pour.
            if (r.waterResolving) return;
            if (r.waterBlock == null) { r.waterResolving = true; finishWater(r, false); return; }
            r.waterTicks += 10;
            Block wb = r.waterBlock.getBlock();
            boolean missing = (wb == null) || (wb.getType() != Material.WATER);
            // Water left in another world is out of reach until the timeout.
            double d = r.zombie.getWorld().equals(r.waterBlock.getWorld()) ? r.zombie.getLocation().distance(r.waterBlock) : Double.MAX_VALUE;
            // Water left in another world is treated as out of reach, so only the timeout ends
            // that pour.
            if (missing) {
                r.waterResolving = true;
                finishWater(r, false);
            } else if (d <= plugin.waterPickupRange && handFree(r)) {
                // Collect the water block back into the bucket
                r.waterResolving = true;
                try { r.zombie.lookAt(r.waterBlock); } catch (Throwable ignored) {}
                showInMainHand(r, new ItemStack(Material.BUCKET, 1), 10);
                // The water block is removed; finishWater then turns the empty bucket in the
                // bucket slot back into a water bucket.
                wb.setType(Material.AIR);
                playSoundSafe(r.zombie.getWorld(), r.waterBlock, "ITEM_BUCKET_FILL", 0.8f, 1.0f);
                finishWater(r, true);
            } else {
                // Not within range yet - nudge toward collection point when calm
                if (r.maceState == 0 && d < 14.0) {
                    // Within 14 blocks and not macing, the bot moves at 0.28 toward the water,
                    // keeping its vertical speed.
                    Vector dir = r.waterBlock.toVector().subtract(r.zombie.getLocation().toVector());
                    double horiz = Math.max(Math.sqrt(dir.getX() * dir.getX() + dir.getZ() * dir.getZ()), 0.01);
                    r.zombie.setVelocity(new Vector((dir.getX() / horiz) * 0.28, r.zombie.getVelocity().getY(), (dir.getZ() / horiz) * 0.28));
                    try { r.zombie.lookAt(r.waterBlock); } catch (Throwable ignored) {}
                }
                // On timeout, water still in place is removed and the bucket slot keeps its empty
                // bucket.
                if (r.waterTicks > plugin.waterTimeoutTicks) {
                    // give up - remove the placed water
                    r.waterResolving = true;
                    if (wb != null && wb.getType() == Material.WATER) wb.setType(Material.AIR);
                    finishWater(r, false);
                }
            }
            return;
        }

        // Pouring needs a water bucket in the bucket slot and a free hand.
        if (!slotStocked(r, plugin.bucketSlot, IS_BUCKET)) return;
        if (!handFree(r)) return;

        // Web trap: if bot stands in cobweb, delay reaction then place water to dissolve it
        Block footBlk = r.zombie.getLocation().getBlock();
        if (footBlk != null && footBlk.getType() == Material.COBWEB) {
            // Stuck in a web, the bot waits webReactionTicks in 10-tick steps, then pours water
            // into the web's block if the block below is solid.
            if (r.webStuckTicks < plugin.webReactionTicks) {
                r.webStuckTicks += 10;
                return;
            }
            r.webStuckTicks = 0;
            useBucketAt(r, footBlk);
            return;
        }
        r.webStuckTicks = 0;

        // Only deploy for a real fall, and not during a mace attack
        if (r.maceState != 0) return;
        // A real fall is more than 3.5 blocks fallen while dropping faster than 0.4 per tick.
        if (r.zombie.getFallDistance() > 3.5f && r.zombie.getVelocity().getY() < -0.4) {
            Location loc = r.zombie.getLocation();
            // find nearest solid ground within 12 blocks directly below
            int groundDepth = -1;
            // Looks down up to 12 blocks, passing through air and cobweb; water or lava below
            // cancels the pour, and so does finding no ground.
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
            // The water goes into the block directly above the ground. Example: ground 5 blocks
            // below puts the water 4 blocks below the feet.
            Block place = loc.clone().add(0, -(groundDepth - 1), 0).getBlock();
            if (place == null) return;
            Material pmt = place.getType();
            if (pmt != Material.AIR && pmt != Material.CAVE_AIR) return;
            useBucketAt(r, place);
        }
    }

    /**
     * Needs a solid block under the place. Marks the bucket busy with the water location, places
     * the water and leaves an empty bucket in the bucket slot until the water is collected.
     */
    private void useBucketAt(BotRecord r, Block place) {
        Block under = place.getLocation().clone().add(0, -1, 0).getBlock();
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

    /**
     * Clears the pour state; a collected pour turns the empty bucket back into a water bucket, but
     * only if the slot still holds an empty bucket.
     */
    private void finishWater(BotRecord r, boolean collected) {
        r.bucketBusy = false;
        r.waterBlock = null;
        r.waterTicks = 0;
        if (collected) {
            ItemStack inSlot = r.gui.getItem(plugin.bucketSlot);
            if (inSlot != null && inSlot.getType() == Material.BUCKET) {
                r.gui.setItem(plugin.bucketSlot, new ItemStack(Material.WATER_BUCKET, 1));
            }
        }
        r.waterResolving = false;
    }

    /** Start eating from the food slot. Returns true if the bot is (now) eating. */
    private boolean startEating(BotRecord b) {
        // Returns true if already eating. An axe swap is ended first; any other hand use refuses.
        // One food item is taken from the food slot after restocking and shown in hand, and 32
        // ticks later the saved hand item returns and health rises.
        if (b.eating) return true;
        endAxeSwap(b);
        if (b.handBusy || b.maceSavedHand != null || b.savedWeapon != null) return false;

        restockSlot(b, plugin.foodSlot, IS_FOOD);
        int slot = plugin.foodSlot;
        if (!slotStocked(b, slot, IS_FOOD)) return false;

        EntityEquipment eq = b.zombie.getEquipment();
        if (eq == null) return false;

        ItemStack food = b.gui.getItem(slot);
        Material type = food.getType();
        // The heal value comes from FOODS, such as 6.0 for cooked beef or 16.0 for an enchanted
        // golden apple; 4.0 is the fallback.
        double heal = FOODS.getOrDefault(type, 4.0);
        if (food.getAmount() > 1) food.setAmount(food.getAmount() - 1);
        else b.gui.setItem(slot, null);

        b.eating = true;
        // Eating lowers a raised shield.
        b.shieldRaised = false;
        b.savedMainHand = cloneItem(eq.getItemInMainHand());
        eq.setItemInMainHand(new ItemStack(type, 1));
        setMainHandRaised(b, true);
        b.zombie.getWorld().playSound(b.zombie.getLocation(), Sound.ENTITY_GENERIC_EAT, 0.8F, 1.0F);

        // finish eating after the eat animation
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // eating is cleared even if the zombie has died, so the flag does not stay set on the
            // record.
            b.eating = false;
            if (!b.zombie.isValid() || b.zombie.isDead()) return;

            setMainHandRaised(b, false);
            EntityEquipment e = b.zombie.getEquipment();
            if (e != null) e.setItemInMainHand(b.savedMainHand);
            b.savedMainHand = null;

            b.zombie.setHealth(Math.min(b.zombie.getHealth() + heal, getMaxHp(b)));
            b.zombie.getWorld().playSound(b.zombie.getLocation(), Sound.ENTITY_PLAYER_BURP, 0.7F, 1.0F);

            // A golden apple adds 5 seconds of level-1 regeneration, about 8.3 health through the
            // upkeep timer, plus absorption; an enchanted one 20 seconds of it, stronger
            // absorption, resistance and fire resistance. Other food adds 4 seconds at level 0:
            // cooked beef heals 6 at once and 3.2 more over 80 ticks.
            if (type == Material.GOLDEN_APPLE) {
                grantRegen(b, 5, 1);
                try {
                    b.zombie.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 2400, 0, false, true));
                } catch (Throwable ignored) {}
            } else if (type == Material.ENCHANTED_GOLDEN_APPLE) {
                grantRegen(b, 20, 1);
                try {
                    b.zombie.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 2400, 3, false, true));
                    PotionEffectType resistance = effectType("RESISTANCE", "DAMAGE_RESISTANCE");
                    PotionEffectType fireRes = effectType("FIRE_RESISTANCE");
                    if (resistance != null) b.zombie.addPotionEffect(new PotionEffect(resistance, 6000, 0, false, true));
                    if (fireRes != null) b.zombie.addPotionEffect(new PotionEffect(fireRes, 6000, 0, false, true));
                } catch (Throwable ignored) {}
            } else {
                grantRegen(b, 4, 0);
            }
        }, 32L);

        return true;
    }

    /** The closest online target of this bot in its world, or null. */
    private Player nearestTarget(BotRecord b) {
        // Unlike the target switch in setTarget, dead players are not skipped here; the crystal
        // and mace callers check isDead themselves.
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (UUID id : b.targets) {
            Player p = Bukkit.getPlayer(id);
            if (p == null || !p.isOnline() || !b.zombie.getWorld().equals(p.getWorld())) continue;
            double d = b.zombie.getLocation().distanceSquared(p.getLocation());
            if (d < bestDist) { bestDist = d; best = p; }
        }
        return best;
    }

    /** Spread every bot fighting this player evenly around a ring. */
    private void reassignSurroundAngles(Player target) {
        // Bots with this player as a target, sorted by name, get angles 360 / count times i, with
        // integer division. Example: three bots get 0, 120 and 240; seven bots get steps of 51.
        List<BotRecord> ring = bots.values().stream().filter(b -> b.targets.contains(target.getUniqueId()))
                .sorted(Comparator.comparing(b -> b.name)).toList();
        int count = Math.max(ring.size(), 1);
        for (int i = 0; i < ring.size(); i++) ring.get(i).surroundAngle = 360 / count * i;
    }

    /** Doors, fence gates and trapdoors. */
    private boolean isOpenable(Material type) {
        if (type == null) return false;
        String n = type.name();
        return n.endsWith("_DOOR") || n.endsWith("_FENCE_GATE") || n.endsWith("_TRAPDOOR");
    }

    /**
     * Bot zombies never transform; a bot that would turn into a drowned dies instead.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTransform(EntityTransformEvent event) {
        // Cancels every transformation of a bot zombie. A drowning conversion instead marks the
        // UUID in drownedBots and sets health to 0, so deathMessage reports that the bot drowned.
        Entity e = event.getEntity();
        
        if (!(e instanceof Zombie z)) return;

        if (!entityToBotKey.containsKey(z.getUniqueId())) return;

        event.setCancelled(true);
        
        if (event.getTransformReason() == EntityTransformEvent.TransformReason.DROWNED) {
            drownedBots.add(z.getUniqueId());
            z.setHealth(0);
        }
    }

    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCombust(EntityCombustEvent event) {
        
        Entity e = event.getEntity();
        
        // Only registered bots are affected. Combustion caused by an entity or a block goes ahead;
        // the plain event, used for other causes such as daylight, is cancelled.
        if (!entityToBotKey.containsKey(e.getUniqueId())) return;
        
        if (event instanceof EntityCombustByEntityEvent || event instanceof EntityCombustByBlockEvent) return;
        
        event.setCancelled(true);
    }


	/**
	 * Iterates over a copy of the keys because setTarget may remove a dead bot through cleanup.
	 * Every bot gets the same player list, and the count is of successful starts.
	 */
	public int setTargetAll(java.util.List<Player> players) {
		int ok = 0;
		
		for (String key : new java.util.ArrayList<>(bots.keySet()))
			if (setTarget(bots.get(key).name, players) == null) ok++;
		return ok;
	}
	
	/**
	 * Group names are lower-cased and unknown groups skipped. A bot in two listed groups is
	 * started twice and counted twice.
	 */
	public int setTargetGroups(java.util.List<String> groupNames, java.util.List<Player> players) {
		
		int ok = 0;
		
		for (String g : groupNames) {
			
			java.util.List<String> members = groups.get(g.toLowerCase());
			
			if (members == null) continue;
			
			for (String key : new java.util.ArrayList<>(members)) {
				
				BotRecord b = bots.get(key);
				
				if (b != null && setTarget(b.name, players) == null) ok++;
			}
		}
		return ok;
	}
	
	/**
	 * Each member of one group fights the members of the other; both groups must exist. The count
	 * adds one for each bot that started.
	 */
	public int setGroupVsGroup(String groupA, String groupB) {
		
		List<String> membersA = groups.get(groupA.toLowerCase());
		List<String> membersB = groups.get(groupB.toLowerCase());
		
		if (membersA == null || membersB == null) return 0;
		
		int ok = 0;
		for (String key : new ArrayList<>(membersA)) {
			BotRecord b = bots.get(key);
			if (b != null) ok += startBotVsBotFight(b, new ArrayList<>(membersB));
		}
		
		for (String key : new ArrayList<>(membersB)) {
			
			BotRecord b = bots.get(key);
			
			if (b != null) ok += startBotVsBotFight(b, new ArrayList<>(membersA));
		}
		
		return ok;
	}
	
	/**
	 * A bot-versus-bot fight: every 20 ticks the bot heals when at or under retreatHealth with
	 * food, otherwise it targets the first living enemy in list order. When all enemies are gone
	 * it stops: no target, AI off and the task cancelled.
	 */
	private int startBotVsBotFight(BotRecord self, java.util.List<String> enemyKeys) {
		if (!self.zombie.isValid() || self.zombie.isDead()) return 0;
		
		cancelRetarget(self);
		stopPatrol(self.name);
		
		self.targets.clear();
		self.healing = false;
		self.roaming = false;
		
		self.zombie.setAI(true);
		
		// The enemies are looked up once, so one renamed mid-fight is still found.
		java.util.List<BotRecord> enemies = new java.util.ArrayList<>();
		for (String key : enemyKeys) { BotRecord e = bots.get(key); if (e != null) enemies.add(e); }
		
		self.retargetTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
			
			if (!self.zombie.isValid() || self.zombie.isDead()) { cancelRetarget(self); return; }
			
			double maxHp = getMaxHp(self);
			
			ensureOffhand(self);
			
			
			// retreatHealth is compared with raw health points, not a fraction of max health.
			if (!self.healing && self.zombie.getHealth() <= plugin.retreatHealth && hasFood(self)) {
				self.healing = true;
				self.zombie.setTarget(null);
			}
			
			if (self.healing) {
				
				// Healing here means eating meal after meal until health is full; if no meal can
				// start, the bot goes back to fighting.
				if (self.eating || startEating(self)) {
					if (self.zombie.getHealth() >= maxHp) self.healing = false;
					return;
					
				} else self.healing = false;
				
			}
			
			Zombie target = null;
			
			for (BotRecord b : enemies) {
				
				if (b.zombie.isValid() && !b.zombie.isDead()) { target = b.zombie; break; }
			}
			
			if (target != null) self.zombie.setTarget(target);
			else { self.zombie.setTarget(null); self.zombie.setAI(false); cancelRetarget(self); }
			
		}, 0L, RETARGET_TICKS);
		
		return 1;
	}

	
	/**
	 * Ends any fight, roam, patrol and mace move and leaves the bot standing with AI off; returns
	 * false only for an unknown name.
	 */
	public boolean stopFighting(String name) {
		BotRecord bot = bots.get(name.toLowerCase());
		
		if (bot == null) return false;
		
		cancelRetarget(bot); stopPatrol(name);
		
		endMace(bot);
		
		bot.targets.clear();

		bot.healing = false; 
		bot.roaming = false;
		
		if (bot.zombie.isValid()) 
		{ bot.zombie.setTarget(null); bot.zombie.setAI(false); }
		
		return true;
	}

	/** Remove a single bot (despawn disguise/zombie). */
	public boolean removeBot(String name) {
		// Removes the bot completely: tasks, mace state, chunk ticket, drowned mark, entity
		// mapping, open-screen entries, team entries and disguise, then the zombie itself. Its
		// stored items are not dropped.
		BotRecord b = bots.remove(name.toLowerCase());
		
		if (b == null) return false;

		cancelRetarget(b); stopPatrol(name);
		
		endMace(b);
		
		releaseChunkTicket(b);

		drownedBots.remove(b.zombie.getUniqueId());
		entityToBotKey.remove(b.zombie.getUniqueId());
		
		// Drops the screen tracking for this bot so closing an open screen no longer writes
		// anything back.
		openGuis.values().removeIf(name.toLowerCase()::equals);

		try {
			org.bukkit.scoreboard.Team t = org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard().getTeam("fightbot_invis");
			if (t != null) { t.removeEntry(b.zombie.getUniqueId().toString()); t.removeEntry(b.name); }
			
		} catch (Throwable ignored) {}
		
		try { me.libraryaddict.disguise.DisguiseAPI.undisguiseToAll(b.zombie); } catch (Throwable ignored) {}
		
		if (b.zombie.isValid()) b.zombie.remove();
		
		return true;
	}

	/** Reload config values without restart. */
	public void reloadPluginConfig() {
		// Reload goes through the plugin; this class reads plugin fields at each use, so new
		// values apply from their next read.
		plugin.loadConfig();
    }

    public void removeAll() {
        // Works on a copy of the keys because removeBot changes the map.
        for (String key : new java.util.ArrayList<>(bots.keySet())) removeBot(key);
    }

    public List<String> getBotNames() {
        // Display names, sorted in String order, which is case-sensitive.
        return bots.values().stream().map(b -> b.name).sorted().toList();
    }

    public boolean botExists(String name) { return bots.containsKey(name.toLowerCase()); }

    /** Random unique name (configured list first, then generic). */
    public String randomName() {
        // Tries the configured or default names in shuffled order, then Bot2 up to Bot9998, then
        // Bot followed by four characters of a random UUID.
        List<String> pool = (plugin.botNames == null || plugin.botNames.isEmpty()) ? DEFAULT_NAMES : plugin.botNames;
        List<String> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled);
        
        for (String n : shuffled) if (!bots.containsKey(n.toLowerCase())) return n;
        
        for (int i = 2; i < 9999; i++)
        {
        
        	String n = "Bot" + i;
        	
        	if (!bots.containsKey(n.toLowerCase())) return n;
        }
        return "Bot" + UUID.randomUUID().toString().substring(0, 4);
    }

    /** Spawn a copy of a bot next to it, with its items, armour and targets. */
    public String cloneBot(String sourceName, String newName) {
        // Spawns the copy 1.5 blocks along x from the source, then copies slots 6 to 44 and the
        // worn gear, using the true chestplate and hand item when a move has swapped them, and
        // finally the source's online targets.
        BotRecord src = bots.get(sourceName.toLowerCase());
        if (src == null) return "No bot named '" + sourceName + "'.";
        if (bots.containsKey(newName.toLowerCase())) return "A bot named '" + newName + "' already exists.";

        // Offset index 0 places the copy exactly at the given location.
        String err = spawnBot(newName, src.zombie.getLocation().clone().add(1.5, 0.0, 0.0), 0);
        if (err != null) return err;

        BotRecord copy = bots.get(newName.toLowerCase());
        if (copy == null) return "Failed to create cloned bot.";

        // item slots 6..44 of the equipment GUI
        for (int i = 6; i < 45; i++) {
            ItemStack it = src.gui.getItem(i);
            copy.gui.setItem(i, it != null ? it.clone() : null);
        }

        EntityEquipment from = src.zombie.getEquipment();
        EntityEquipment to = copy.zombie.getEquipment();
        if (from != null && to != null) {
            to.setHelmet(cloneItem(from.getHelmet()));
            to.setChestplate(cloneItem(src.maceSavedChest != null ? src.maceSavedChest : from.getChestplate()));
            to.setLeggings(cloneItem(from.getLeggings()));
            to.setBoots(cloneItem(from.getBoots()));
            to.setItemInOffHand(cloneItem(from.getItemInOffHand()));
            to.setItemInMainHand(cloneItem(trueWeapon(src, from)));
            // An axe, mace or elytra that a move took out of its slot goes back to that slot.
            if (src.axeSwapTicks > 0) copy.gui.setItem(plugin.axeSlot, cloneItem(from.getItemInMainHand()));
            // An item a running move took from its slot, the axe, mace or elytra, is copied back
            // into that slot on the clone, replacing whatever was copied there.
            if (src.maceSavedHand != null) copy.gui.setItem(plugin.maceSlot, cloneItem(from.getItemInMainHand()));
            if (src.maceSavedChest != null) copy.gui.setItem(plugin.elytraSlot, cloneItem(from.getChestplate()));
        }

        // Only the source's currently online targets carry over; with none online the copy stays
        // idle.
        if (!src.targets.isEmpty()) {
            List<Player> online = new ArrayList<>();
            for (UUID id : src.targets) {
                Player p = Bukkit.getPlayer(id);
                if (p != null && p.isOnline()) online.add(p);
            }
            if (!online.isEmpty()) setTarget(newName, online);
        }
        return null;
    }

    /** Re-skin a bot to a new name. */
    public String renameBot(String oldName, String newName) {
    	
        // Moves the record to the new key in bots, entityToBotKey and every group, rebuilds the
        // GUI inventory with the new title, and re-disguises with the new player name.
        String oldKey = oldName.toLowerCase();
        BotRecord b = bots.get(oldKey);
        if (b == null) return "No bot named '" + oldName + "'.";
        
        if (bots.containsKey(newName.toLowerCase())) return "A bot named '" + newName + "' already exists.";
        
        bots.remove(oldKey);
        // drop the old name from the invis Team
        try { org.bukkit.scoreboard.Team t = org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard().getTeam("fightbot_invis"); if (t != null) t.removeEntry(b.name); } catch (Throwable ignored) {}
        
        b.name = newName;
        bots.put(newName.toLowerCase(), b);
        entityToBotKey.put(b.zombie.getUniqueId(), newName.toLowerCase());
        if (b.zombie.isValid()) b.zombie.setCustomName(ChatColor.WHITE + newName);
        // lastInvis null makes the 4-tick task resync name tag, team and disguise on its next
        // pass.
        b.lastInvis = null;

        Inventory fresh = Bukkit.createInventory(null, 45, ChatColor.WHITE + newName + ChatColor.GRAY + " Equipment");
        
        // Items move into the new inventory as the same stack objects; the old inventory is no
        // longer used by the record.
        for (int i = 0; i < 45; i++) fresh.setItem(i, b.gui.getItem(i));
        
        b.gui = fresh;
        // A player with the old screen open loses the tracking entry, so closing that screen
        // writes nothing back.
        openGuis.values().removeIf(oldKey::equals);
        
        // The renamed key is appended, so it moves to the end of each group list that held it.
        for (java.util.List<String> g : groups.values()) if (g.remove(oldKey)) g.add(newName.toLowerCase());
        
        boolean wasInvis = false;
        
        try { wasInvis = b.zombie.hasPotionEffect(org.bukkit.potion.PotionEffectType.INVISIBILITY); } catch (Throwable ignored) {}
        applyDisguise(b, wasInvis);
        
        return null;
    }

    /* ------------------------------------------------------------------ */
    /* Groups / botvbot fights                                            */
    /* ------------------------------------------------------------------ */
    
    public String createGroup(String name) {
    	
        // Groups are keyed by lowercase name and start empty.
        String g = name.toLowerCase();
        if (groups.containsKey(g)) return "Group '" + name + "' already exists.";
        groups.put(g, new java.util.ArrayList<>());
        
        return null;
    }

    public String addToGroup(String bot, String group) {
        // The bot must exist; adding one already in the group does nothing. A bot may belong to
        // several groups.
        if (!bots.containsKey(bot.toLowerCase())) return "No bot '" + bot + "'.";
        String g = group.toLowerCase();
        if (!groups.containsKey(g)) return "No group '" + group + "'.";
        if (!groups.get(g).contains(bot.toLowerCase())) groups.get(g).add(bot.toLowerCase());
        return null;
    }

    public String removeFromGroup(String bot, String group) {
        String g = group.toLowerCase();
        if (!groups.containsKey(g)) return "No group '" + group + "'.";
        // Removal does not check that the bot still exists, so keys of bots already gone can be
        // taken out too.
        if (!groups.get(g).remove(bot.toLowerCase())) return "'" + bot + "' is not in group '" + group + "'.";
        return null;
    }

    public String renameGroup(String oldName, String newName) {
    	
        String o = oldName.toLowerCase();
        
        if (!groups.containsKey(o)) return "No group '" + oldName + "'.";
        
        if (groups.containsKey(newName.toLowerCase())) return "Group '" + newName + "' already exists.";
        
        // The renamed group keeps its member list object but moves to the end of the creation
        // order.
        groups.put(newName.toLowerCase(), groups.remove(o));
        
        return null;
    }

    public boolean deleteGroup(String group) { return groups.remove(group.toLowerCase()) != null; }
    
    /**
     * Returns the live map, so callers see and can change the stored groups.
     */
    public java.util.Map<String, java.util.List<String>> getGroups() { return groups; }
    
    public boolean groupExists(String group) { return groups.containsKey(group.toLowerCase()); }

    /** Bots in a group (by display name), or empty if the group doesn't exist. */
    public java.util.List<String> getGroupMembers(String group) {
        
    	// Keys whose bot no longer exists are skipped; members come back as display names.
    	java.util.List<String> g = groups.get(group.toLowerCase());
        
        if (g == null) return java.util.List.of();
        
        java.util.List<String> out = new java.util.ArrayList<>();
        
        for (String key : g) { BotRecord b = bots.get(key); if (b != null) out.add(b.name); }
        
        return out;
    }

    /** The group (lowercase name) a bot belongs to, or null. */
    private String findBotGroup(String botKeyLower) {
    	
        // The first group in creation order that holds the key; later groups holding the same bot
        // are not found.
        for (java.util.Map.Entry<String, java.util.List<String>> e : groups.entrySet())
            if (e.getValue().contains(botKeyLower)) return e.getKey();
        
        return null;
    }

    /* ------------------------------------------------------------------ */
    /* Roaming — bot wanders looking for players; a single hit locks on   */
    /* them and drags the rest of its group in with it.                   */
    /* ------------------------------------------------------------------ */

    /** Make one bot roam. Returns null on success, or an error message. */
    public String roamBot(String name) {
        // Roaming hands movement to the zombie's own AI with no target; onBotDamaged turns a
        // player's hit into a fight through onRoamingBotHit.
        BotRecord b = bots.get(name.toLowerCase());
        if (b == null) return "No bot named '" + name + "'.";
        if (!b.zombie.isValid() || b.zombie.isDead()) { cleanup(name.toLowerCase()); return "Bot '" + name + "' is gone."; }

        cancelRetarget(b); stopPatrol(name);
        b.targets.clear();
        b.healing = false;
        b.roaming = true;
        b.zombie.setAI(true);   // vanilla pathing walks the world for us
        b.zombie.setTarget(null);
        
        return null;
    }

    /** Roam every bot. Returns how many started. */
    public int roamAll() {
    	
        int ok = 0;
        
        for (String key : new java.util.ArrayList<>(bots.keySet()))
            if (roamBot(bots.get(key).name) == null) ok++;
        
        return ok;
    }

    /** Roam every bot in a group. Returns -1 if the group doesn't exist. */
    public int roamGroup(String group) {
        // -1 marks an unknown group; otherwise the result is the number of bots that started
        // roaming.
        java.util.List<String> g = groups.get(group.toLowerCase());
        if (g == null) return -1;
        
        int ok = 0;
        
        for (String key : new java.util.ArrayList<>(g)) {
        	
            BotRecord b = bots.get(key);
            
            if (b != null && roamBot(b.name) == null) ok++;
        }
        
        return ok;
    }

    /**
     * A roaming bot just took damage from a player: stop roaming, lock on to
     * them, and pull every roaming bot in the hit bot's group to join the fight.
     */
    public void onRoamingBotHit(BotRecord attacked, Player attacker) {
        
    	// The hit bot fights its attacker, then the other roaming members of its first group join
    	// against the same player; members that are not roaming are left alone.
    	attacked.roaming = false;
        
        setTarget(attacked.name, java.util.List.of(attacker));

        String g = findBotGroup(attacked.name.toLowerCase());
        
        if (g == null) return;
        
        java.util.List<String> members = groups.get(g);
        
        if (members == null) return;
        for (String key : new java.util.ArrayList<>(members)) {
        	
            if (key.equals(attacked.name.toLowerCase())) continue;
            
            BotRecord m = bots.get(key);
            
            if (m != null && m.roaming) { m.roaming = false; setTarget(m.name, java.util.List.of(attacker)); }
        }
    }

    /* ------------------------------------------------------------------ */
    /* Patrol — bot walks to manually-set points in looping order        */
    /* Points can be added dynamically while the bot is patrolling.       */
    /* ------------------------------------------------------------------ */

    /** Add a patrol waypoint the bot will walk to (in insertion order). */
    public String addPatrolPoint(String botName, Location loc) {
        // Points are copied and kept in insertion order; points added while a patrol runs join the
        // loop.
        BotRecord b = bots.get(botName.toLowerCase());
        if (b == null) return "No bot named '" + botName + "'.";
        b.patrolPoints.add(loc.clone());
        return null;
    }

    /** Clear every patrol waypoint for a bot. */
    public String clearPatrolPoints(String botName) {
        BotRecord b = bots.get(botName.toLowerCase());
        if (b == null) return "No bot named '" + botName + "'.";
        // The patrol is stopped before the list is emptied, so no running patrol is left with no
        // points.
        stopPatrol(botName);
        b.patrolPoints.clear();
        return null;
    }

    /** Start patrolling the configured waypoints (loops forever). */
    public String startPatrol(String botName) {
        BotRecord b = bots.get(botName.toLowerCase());
        if (b == null) return "No bot named '" + botName + "'.";
        if (b.patrolPoints.isEmpty()) return "No patrol points set for '" + botName + "'. Use /fightbot patrol add <bot> first.";

        // Restarting cancels the old task; the patrol restarts from the first point.
        if (b.patrolling) stopPatrol(botName);
        b.patrolling = true;
        b.patrolIndex = 0;

        // cancel roaming and chase.
        cancelRetarget(b);
        b.targets.clear();
        b.roaming = false;
        b.zombie.setAI(true);
        b.zombie.setTarget(null);

        // Every 10 ticks the bot is pushed at 0.3 toward the current point, keeping vertical
        // speed; within 1.5 blocks it moves to the next point, wrapping after the last. Example:
        // three points are visited 0, 1, 2, 0 and so on. A point in another world pauses the
        // patrol.
        b.patrolTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The task cancels itself through the record once the zombie is gone or patrolling was
            // cleared.
            if (!b.zombie.isValid() || b.zombie.isDead() || !b.patrolling) {
                // cancel through the record, the bot may already be removed or renamed
                b.patrolling = false;
                if (b.patrolTask != null) { b.patrolTask.cancel(); b.patrolTask = null; }
                return;
            }
            if (b.patrolPoints.isEmpty()) return;

            Location target = b.patrolPoints.get(b.patrolIndex);
            Location here = b.zombie.getLocation();
            if (here.getWorld() == null || !here.getWorld().equals(target.getWorld())) return;

            double dist = here.distance(target);
            if (dist <= 1.5) { b.patrolIndex = (b.patrolIndex + 1) % b.patrolPoints.size(); return; }

            Vector dir = target.toVector().subtract(here.toVector()).normalize().multiply(0.3);
            b.zombie.setVelocity(new Vector(dir.getX(), b.zombie.getVelocity().getY(), dir.getZ()));
            try { b.zombie.lookAt(target); } catch (Throwable ignored) {}

        }, 0L, 10L); // every 10 ticks (~0.5s per step)

        return null;
    }

    /** Stop patrolling (keeps waypoints so you can resume later). */
    public boolean stopPatrol(String botName) {
        // True if a patrol was running; the points are kept for a later startPatrol.
        BotRecord b = bots.get(botName.toLowerCase());
        if (b == null) return false;
        boolean wasPatrolling = b.patrolling || b.patrolTask != null;
        b.patrolling = false;
        if (b.patrolTask != null) { b.patrolTask.cancel(); b.patrolTask = null; }
        return wasPatrolling;
    }

    /** Get all patrol waypoints for a bot. */
    public java.util.List<Location> getPatrolPoints(String botName) {
        BotRecord b = bots.get(botName.toLowerCase());
        // Returns the record's live list, or an immutable empty list for an unknown bot.
        return b != null ? b.patrolPoints : java.util.List.of();
    }

    /* ------------------------------------------------------------------ */
    /* Teleport — instantly move a bot (or all bots / a group) to a loc   */
    /* ------------------------------------------------------------------ */

    /** Teleport a single bot to a location. */
    public String teleportBot(String name, Location loc) {
        BotRecord b = bots.get(name.toLowerCase());
        if (b == null) return "No bot named '" + name + "'.";
        if (!b.zombie.isValid() || b.zombie.isDead()) return "Bot '" + name + "' is gone.";
        // Fight and patrol state are not touched; their tasks carry on from the new position.
        b.zombie.teleport(loc);
        return null;
    }

    /** Teleport all bots to a location. Returns how many were moved. */
    public int teleportAllBots(Location loc) {
        int ok = 0;
        for (BotRecord b : bots.values()) {
            if (b.zombie.isValid() && !b.zombie.isDead()) { b.zombie.teleport(loc); ok++; }
        }
        return ok;
    }

    /** Teleport all bots in a group to a location. Returns -1 if group doesn't exist. */
    public int teleportGroupBots(String group, Location loc) {
        java.util.List<String> g = groups.get(group.toLowerCase());
        if (g == null) return -1;
        int ok = 0;
        for (String key : new java.util.ArrayList<>(g)) {
            BotRecord b = bots.get(key);
            if (b != null && b.zombie.isValid() && !b.zombie.isDead()) { b.zombie.teleport(loc); ok++; }
        }
        return ok;
    }


    @EventHandler(priority = EventPriority.HIGH)
    public void onBotEnvDamage(EntityDamageEvent event) {
        // Entity attacks are handled by the entity-damage listeners below.
        if (event instanceof EntityDamageByEntityEvent) return;
        // Plays the player hurt sound for damage to a bot that does not come from an entity;
        // entity hits get it in onBotDamaged.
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
        // Any right-click on a bot is cancelled; only Creative players get the equipment screen.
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
        // Closing removes the tracking entry first, then writes edits back only while the bot
        // still exists.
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
        // When an effect is added or changed, a change to a lower amplifier is cancelled; equal or
        // higher amplifiers go through.
        if (oe.getAmplifier() > ne.getAmplifier()) event.setCancelled(true);
    }

    /** Totem pop → sound, then refill the off-hand after the auto-totem delay. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onResurrect(EntityResurrectEvent event) {
        // Listens at MONITOR and skips cancelled events, so it acts only on a totem that really
        // fired. totemDelay, at least 1 tick, keeps ensureOffhand from refilling before the
        // delayed task runs.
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
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            r.totemDelay = 0;
            if (!r.zombie.isValid()) return;
            ensureOffhand(r);   // put a totem back in the off-hand
        }, dur);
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

        // The landing location is copied now; the teleport runs on the next tick.
        final Location pearlLoc = pearl.getLocation().clone();
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Runs on the next tick.
            if (!r.zombie.isValid() || r.zombie.isDead()) return;
            // Step up from the pearl's landing point until the feet AND
            // head blocks are clear (not fully solid).
            Location dest = null;
            Location cur = pearlLoc.clone();
            // Up to four levels upward from the landing point, each trying the point and its four
            // side neighbours; the first spot where neither the feet nor the head block is solid
            // wins.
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
                // Pearl self-damage takes 5 health but leaves at least 1.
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
        // Runs for a registered bot's melee hit on a player: weapon wear, an axe disabling a
        // raised shield, then a random crit.
        if (!(event.getDamager() instanceof Zombie)) return;
        Zombie z = (Zombie) event.getDamager();
        String key = entityToBotKey.get(z.getUniqueId());
        if (key == null || event.isCancelled()) return;
        if (!(event.getEntity() instanceof Player)) return;
        Player target = (Player) event.getEntity();

        EntityEquipment eq = z.getEquipment();
        // Every melee hit wears down the weapon, unless the hand is busy,
        // axe-swapped or eating. This runs before the axe swap ends below.
        BotRecord swingBot = bots.get(key);
        if (swingBot != null && plugin.gearDurability && eq != null
                && !swingBot.eating && swingBot.axeSwapTicks <= 0 && !swingBot.handBusy) {
            // A weapon that breaks leaves the hand empty; wear is skipped while the hand shows a
            // temporary item.
            eq.setItemInMainHand(wearDown(swingBot, eq.getItemInMainHand(), 1, "weapon"));
        }

        // Axe disables target's shield (post-hit cooldown).
        ItemStack hand = (eq != null) ? eq.getItemInMainHand() : null;
        if (hand != null && hand.getType() != null
                && hand.getType().name().endsWith("_AXE") && target.isBlocking()) {
            // Puts a 100-tick cooldown on the player's shield; a failure is ignored.
            try { target.setCooldown(Material.SHIELD, 100); }
            catch (Throwable ignored) { }
            target.getWorld().playSound(target.getLocation(),
                    Sound.ITEM_SHIELD_BREAK, 1f, 1f);
            // The axe swap is done once the shield is broken.
            if (swingBot != null) endAxeSwap(swingBot);
        }

        // Crit — 1.5× damage and crit particles + sound.
        if (rng.nextDouble() < plugin.critChance) {
            // With chance critChance, this hit's damage is multiplied by 1.5.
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
        // Handles a bot being hit by an entity: roaming aggro, a chance to block with an off-hand
        // shield, a sideways dodge from projectiles, gear wear and the hurt sound.
        if (!(event.getEntity() instanceof Zombie)) return;
        Zombie z = (Zombie) event.getEntity();
        String key = entityToBotKey.get(z.getUniqueId());
        if (key == null) return;
        BotRecord r = bots.get(key);
        if (r == null || event.isCancelled()) return;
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
            boolean isAxe = false;
            if (pl != null && pl.getEquipment() != null) {
                ItemStack attHand = pl.getEquipment().getItemInMainHand();
                if (attHand != null && attHand.getType() != null) {
                    // Material.getMaterial returns null where no MACE exists, so isMace is false
                    // there; a mace only counts while the attacker has fallen more than 1 block.
                    isMace = attHand.getType() == Material.getMaterial("MACE")
                             && pl.getFallDistance() > 1f;
                    isAxe = attHand.getType().name().endsWith("_AXE");
                }
            }
            // A mace smash is blocked 70% of the time, anything else 35%, unless the shield is
            // already raised.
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
                    // A shield raised by a block lowers itself after 15 ticks, with at least 30
                    // ticks of cooldown before the retarget task may raise it again.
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
                // A blocked hit is cancelled outright, so no damage, gear wear or dodge follows.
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
                    // The bot is pushed 0.15 away from the attacker, keeping its vertical speed.
                    z.setVelocity(new Vector(dx / len * 0.15, cur.getY(), dz / len * 0.15));
                }
                // Axe disables shield for ~5 s (100 ticks).
                if (isAxe) {
                    // An axe hit that is blocked disables the shield for 100 ticks, counted down
                    // in the upkeep task.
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
            // The dodge is perpendicular to the projectile's velocity with 0.2 up, scaled to 0.6
            // and flipped at random, followed by a 40-tick cooldown.
            Vector pv = ((Projectile) event.getDamager()).getVelocity();
            Vector sideways = new Vector(-pv.getZ(), 0.2, pv.getX()).normalize().multiply(0.6);
            if (rng.nextBoolean()) sideways = sideways.multiply(-1);
            z.setVelocity(sideways);
            r.dodgeCooldown = 40;
        }

        // Taking damage wears down the bot's gear.
        damageGear(r, event.getDamage());
        // The hurt sound plays for every entity hit that was not blocked.
        z.getWorld().playSound(z.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 1f);
    }

    /**
     * Picks the chat line from the last damage cause, naming the killer when one is found:
     * getKiller, then a player or player-shot projectile in the last cause, then another bot by
     * display name. A drowned mark from onTransform takes precedence and is consumed here.
     */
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
        EntityDamageEvent.DamageCause cause = lc != null ? lc.getCause() : null;
        if (cause == null) return killer != null ? name + " was slain by " + killer : name + " died";
        switch (cause) {
            case ENTITY_ATTACK:
            case ENTITY_SWEEP_ATTACK:
                return killer != null ? name + " was slain by " + killer : name + " died";
            case PROJECTILE:
                return killer != null ? name + " was shot by " + killer : name + " was shot";
            case FALL:
                return name + " fell from a high place";
            case LAVA:
                return name + " tried to swim in lava";
            case FIRE:
                return name + " went up in flames";
            case FIRE_TICK:
                return killer != null ? name + " was burned to a crisp while fighting " + killer : name + " burned to death";
            case HOT_FLOOR:
                return name + " discovered the floor was lava";
            case DROWNING:
                return name + " drowned";
            case ENTITY_EXPLOSION:
            case BLOCK_EXPLOSION:
                return killer != null ? name + " was blown up by " + killer : name + " blew up";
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
                return killer != null ? name + " was killed while trying to hurt " + killer : name + " was killed by magic";
            case FALLING_BLOCK:
                return name + " was squashed by a falling block";
            case LIGHTNING:
                return name + " was struck by lightning";
            case SONIC_BOOM:
                return name + " was obliterated by a sonically-charged shriek";
            case DRAGON_BREATH:
                return name + " was roasted in dragon's breath";
            default:
                return killer != null ? name + " was slain by " + killer : name + " died";
        }
    }

    // ── Loot drops & exit ─────────────────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(EntityDeathEvent event) {
        // Only registered bots. The record leaves both maps first, then its tasks, chunk ticket
        // and team entries are cleared. Vanilla rotten flesh, heads and experience are removed,
        // and everything the bot carried drops with a push away from the killer.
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
        // An item only shown in the hand (eaten, thrown, placed or a copy) is no drop; the saved
        // hand item below is.
        if ((r.handBusy || r.eating) && z.getEquipment() != null)
            event.getDrops().remove(z.getEquipment().getItemInMainHand());
        // The remaining drops, the worn gear, are gathered with the saved hand and chest items and
        // slots 6 to 44, then dropped manually.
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
        // pop is the unit horizontal direction from the killer to the bot; each item gets 0.10 to
        // 0.22 of it, a small random spread and 0.18 to 0.30 upward.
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
        // Cancels rotten flesh and zombie head drops from a bot's entity item drops.
        if (!(event.getEntity() instanceof Zombie)) return;
        if (!entityToBotKey.containsKey(event.getEntity().getUniqueId())) return;
        Material mt = event.getItemDrop().getItemStack().getType();
        if (mt == Material.ROTTEN_FLESH || mt == Material.ZOMBIE_HEAD) event.setCancelled(true);
    }

    // ── World cleanup ─────────────────────────────────────────────────────────

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A quitting player is removed from every target list; a bot whose list becomes empty
        // stops fighting, unless it is roaming or patrolling.
        UUID uid = event.getPlayer().getUniqueId();
        bots.values().forEach(r -> {
            if (r.targets.remove(uid) && r.targets.isEmpty() && !r.roaming && !r.patrolling && r.zombie.isValid()) {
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
        // Reads the attribute's current value, modifiers included; 40 when it cannot be read.
        AttributeInstance mh =
                (ATTR_MAX_HEALTH != null) ? r.zombie.getAttribute(ATTR_MAX_HEALTH) : null;
        return (mh != null) ? mh.getValue() : MAX_HEALTH;
    }

    /**
     * Also ends a running mace or crystal move, so every command that resets a fight leaves no
     * move half finished.
     */
    private void cancelRetarget(BotRecord r) {
        if (r.retargetTask != null) { r.retargetTask.cancel(); r.retargetTask = null; }
        if (r.maceState != 0) endMace(r);       // finish any mace move
        if (r.crystalState != 0) endCrystal(r); // finish any crystal move
    }

    /**
     * Used when a command finds the zombie gone: drops the record, its running task and its entity
     * mapping.
     */
    private void cleanup(String key) {
        BotRecord r = bots.remove(key);
        if (r != null) { cancelRetarget(r); entityToBotKey.remove(r.zombie.getUniqueId()); }
    }

    /** null if item is null or AIR — used to safely read back GUI slots. */
    private ItemStack nvl(ItemStack s) {
        // Treats air as null so GUI slots and equipment compare the same way.
        return (s == null || s.getType() == Material.AIR) ? null : s;
    }

    /** Clone guard — never expose the live GUI item object. */
    private ItemStack cloneItem(ItemStack s) {
        // null for empty, otherwise a copy, so saved items are separate from the live equipment
        // and GUI stacks.
        return (s == null || s.getType() == Material.AIR) ? null : s.clone();
    }
}
