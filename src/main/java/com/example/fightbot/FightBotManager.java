package com.example.fightbot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

public class FightBotManager implements Listener {

    // FOODS is read lazily so it is already set when the predicate runs
    private static final Predicate<Material> IS_FOOD = material -> FightBotManager.FOODS.containsKey(material);
    private static final Predicate<Material> IS_AXE = material -> material != null && material.name().endsWith("_AXE");
    private static final Predicate<Material> IS_WEB = material -> material == Material.COBWEB;
    private static final Predicate<Material> IS_PEARL = material -> material == Material.ENDER_PEARL;
    private static final Predicate<Material> IS_BUCKET = material -> material == Material.WATER_BUCKET;
    private static final Predicate<Material> IS_MACE = material -> material != null && material.name().equals("MACE");
    private static final Predicate<Material> IS_WIND = material -> material != null
            && material.name().equals("WIND_CHARGE");
    private static final Predicate<Material> IS_ELYTRA = material -> material == Material.ELYTRA;

    static final String PREFIX = ChatColor.GRAY + "[" + ChatColor.RED + "FightBot"
            + ChatColor.GRAY + "] " + ChatColor.RESET;

    private static final long RETARGET_TICKS = 20L;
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

    static final List<String> DEFAULT_NAMES = new ArrayList<>(Arrays.asList(
        "BlockBuddy22", "CraftyAlex99", "MineRunnerX7", "PixelSteve55", "DirtBuilderHD",
        "StoneCrafter21", "LavaWalker88", "CreeperKidYT", "OakPlanks12", "DiamondDude77",
        "RedstoneGuy24", "BuildMasterX9", "CaveMiner44", "IronHunter360", "FastPickaxeX",
        "GrassBlocker5", "TNTPlayer99", "ZombieDodger7", "SnowySteve11", "FarmBuilderHD",
        "BirchWood88", "NetherKid22", "TorchPlacerX", "GoldMiner101", "VillageHero77",
        "EnderWalker5", "CubeCrafter64", "MiningTimeYT", "BedrockBoy22", "RiverCrafter9"));

    private final FightBotPlugin plugin;
    /** Bot key -> record. */
    private final Map<String, BotRecord> bots = new ConcurrentHashMap<>();
    /** Entity UUID -> bot key. */
    private final Map<UUID, String> entityToBotKey = new ConcurrentHashMap<>();
    /** Player UUID -> key of the bot whose GUI is open. */
    private final Map<UUID, String> openGuis = new HashMap<>();
    /** Named groups of bot names. */
    private final Map<String, List<String>> groups = new LinkedHashMap<>();
    /** Attribute constants looked up by their newer or older name. */
    private static final Attribute ATTR_MAX_HEALTH = resolveAttr("MAX_HEALTH", "GENERIC_MAX_HEALTH");
    private static final Attribute ATTR_SPEED = resolveAttr("MOVEMENT_SPEED", "GENERIC_MOVEMENT_SPEED");
    private static final Attribute ATTR_DAMAGE = resolveAttr("ATTACK_DAMAGE", "GENERIC_ATTACK_DAMAGE");
    /**
     * Tries the newer field name, then the older one. Any failure moves on. Null when neither
     * exists, so the ATTR constants may be null.
     */
    private static Attribute resolveAttr(String modern, String legacy) {
        for (String name : new String[] { modern, legacy }) {
            try { return (Attribute) Attribute.class.getField(name).get(null); }
            catch (Throwable ignored) {}
        }
        return null;
    }
    private final Random rng = new Random();
    /** Counts the 10-tick upkeep passes. */
    private int upkeepCounter = 0;
    private final Set<UUID> drownedBots = new HashSet<>();

    public FightBotManager(final FightBotPlugin plugin) {
        this.plugin = plugin;

        // Every 4 ticks: follow invisibility changes with the disguise, the
        // hidden-name team and the name tag.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (final BotRecord rec : bots.values()) {
                if (!rec.zombie.isValid()) continue;
                boolean invis = false;
                try { invis = rec.zombie.hasPotionEffect(PotionEffectType.INVISIBILITY); }
                catch (Throwable ignored) {}
                // nothing changed, or a mace move is running
                if ((rec.lastInvis != null && rec.lastInvis == invis) || rec.maceState != 0) continue;
                // Recorded before the team update, whose failures are swallowed, so a failed pass
                // is not retried until invisibility flips again.
                rec.lastInvis = invis;
                applyDisguise(rec, invis);
                // invisible bots join a team whose name tags are never shown
                try {
                    final Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
                    Team team = sb.getTeam("fightbot_invis");
                    if (team == null) {
                        team = sb.registerNewTeam("fightbot_invis");
                        team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
                    }
                    final String zid = rec.zombie.getUniqueId().toString();
                    // The entity UUID string and the bot name are added or removed together.
                    if (invis) { team.addEntry(zid); team.addEntry(rec.name); }
                    else { team.removeEntry(zid); team.removeEntry(rec.name); }
                } catch (Throwable ignored) {}
                // keep the custom name off while invisible
                if (invis) { rec.zombie.setCustomName(" "); rec.zombie.setCustomNameVisible(false); continue; }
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
            for (final BotRecord rec : bots.values()) {
                // Any reason not to bridge also drops the sneak pose.
                if (!rec.zombie.isValid() || rec.zombie.isDead()
                        || rec.healing || rec.targets.isEmpty()) { stopBridgeSneak(rec); continue; }
                Player tgt = null;
                // Uses the first target that is online and alive, in set order.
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
                double hdist = Math.sqrt(dx * dx + dz * dz);
                // Keeps ux and uz finite when the target is straight above, where hdist would be
                // 0.
                hdist = Math.max(hdist, 0.01);
                Block floor = mine.clone().add(0, -1, 0).getBlock();
                // Counts as grounded only on a solid block with vertical speed under 0.12, so a
                // bot mid-jump neither pillars nor bridges.
                boolean boostedGround = floor != null && isSolid(floor.getType())
                        && Math.abs(rec.zombie.getVelocity().getY()) < 0.12;
                // Pillaring alternates over 15-tick passes: buildPhase 0 faces the target, phase 1
                // jumps and schedules the block, then returns to 0.
                if (hdist < 3.0) {
                    // close: face the target first, then jump and place a block below
                    stopBridgeSneak(rec);
                    if (!boostedGround) { } // not standing still on solid ground: wait
                    else if (rec.buildPhase == 0) {
                        try { rec.zombie.lookAt(tgt); } catch (Throwable ignored) {}
                        rec.buildPhase = 1;
                    } else {
                        try { rec.zombie.lookAt(mine.clone().add(0, -1, 0)); } catch (Throwable ignored) {}
                        Vector in = rec.zombie.getVelocity();
                        // Horizontal speed cut to 20% and a 0.45 upward push. The block goes under
                        // wherever the bot is 6 ticks later.
                        rec.zombie.setVelocity(new Vector(in.getX() * 0.2, 0.45, in.getZ() * 0.2));
                        final Block under = floor;
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            if (!rec.zombie.isValid()) return;
                            Block h = rec.zombie.getLocation().clone().add(0, -1, 0).getBlock();
                            // Places only if the original floor is still solid and the spot below
                            // the bot is air or cave air, so no block is overwritten.
                            if (h != null && isSolid(under.getType())
                                    && (h.getType() == Material.AIR || h.getType() == Material.CAVE_AIR))
                                h.setType(Material.COBBLESTONE);
                        }, 6L);
                        rec.buildPhase = 0;
                    }
                    continue;
                }
                if (!boostedGround) continue; // only bridge from solid ground
                double ux = dx / hdist, uz = dz / hdist;
                Block inFront = mine.clone().add(ux, 0, uz).getBlock();
                Block belowFront = mine.clone().add(ux, -1, uz).getBlock();
                // A gap needs both the block at foot level and the one under it ahead to be air or
                // cave air.
                boolean gapOpen = inFront != null && belowFront != null
                        && (inFront.getType() == Material.AIR || inFront.getType() == Material.CAVE_AIR)
                        && (belowFront.getType() == Material.AIR || belowFront.getType() == Material.CAVE_AIR);
                if (!gapOpen) { stopBridgeSneak(rec); continue; } // no gap ahead: nothing to bridge
                rec.bridging = true;
                setSneakPose(rec, true);
                // look at the block about to be placed
                try { rec.zombie.lookAt(mine.clone().add(ux, -1.0, uz)); } catch (Throwable ignored) {}
                if (floor != null && isSolid(floor.getType())) {
                    // Target 5 blocks due east gives ux = 1, uz = 0: cobblestone goes one block
                    // east and one down, then the bot creeps east at 0.15.
                    belowFront.setType(Material.COBBLESTONE); // unlimited build: no item check
                    Vector in = rec.zombie.getVelocity();
                    rec.zombie.setVelocity(new Vector(ux * 0.15, in.getY(), uz * 0.15));
                }
            }
        }, 20L, 15L);

        // Every 10 ticks: cooldowns, golden-apple regen, out-of-combat upkeep,
        // then mending and potions.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (final BotRecord rec : bots.values()) {
                if (!rec.zombie.isValid() || rec.zombie.isDead()) continue;
                // Cooldowns are in ticks, reduced by 10 per pass and never below 0.
                rec.mendCooldown = Math.max(0, rec.mendCooldown - 10);
                rec.potionCooldown = Math.max(0, rec.potionCooldown - 10);
                // golden-apple regen, applied every 10 ticks
                if (rec.regenTicksLeft > 0) {
                    rec.regenTicksLeft -= 10;
                    // Regen adds 0.83 health per pass at amplifier 1 or more, else 0.4. 100 ticks
                    // left at amplifier 1 is 10 passes, about 8.3 health, capped at max.
                    double add = rec.regenAmp >= 1 ? 0.83 : 0.4;
                    double mx = getMaxHp(rec);
                    if (rec.zombie.getHealth() < mx)
                        rec.zombie.setHealth(Math.min(rec.zombie.getHealth() + add, mx));
                    // The amplifier is reset once the regen time runs out.
                    if (rec.regenTicksLeft <= 0) rec.regenAmp = 0;
                }
                // out of combat: keep the armour whole, fall, eat when hurt
                boolean inCombat = !rec.targets.isEmpty() || rec.roaming;
                if (!inCombat) {
                    freezeGearDurability(rec);
                    // pull it down while airborne
                    if (!rec.zombie.isOnGround()) {
                        Vector gv = rec.zombie.getVelocity();
                        // Adds 0.08 of downward speed per pass until falling at 0.5. -0.45 becomes
                        // -0.53, and the next pass adds nothing.
                        if (gv.getY() > -0.5)
                            rec.zombie.setVelocity(new Vector(gv.getX(), gv.getY() - 0.08, gv.getZ()));
                    }
                    final double mxCalm = getMaxHp(rec);
                    if (rec.zombie.getHealth() < mxCalm
                            && !rec.eating && rec.eatCooldown <= 0
                            && hasFood(rec)
                            && startEating(rec))
                        rec.eatCooldown = 40;
                }
                tickMending(rec);
                tickPotions(rec);
            }
        }, 60L, 10L);

        // Every 10 ticks: count down combat cooldowns and refill the gear slots
        // from storage.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Counted once per pass, not per bot, so the disguise check below runs every 40 ticks
            // for all bots together.
            upkeepCounter++;
            for (final BotRecord rec : bots.values()) {
                if (!rec.zombie.isValid() || rec.zombie.isDead()) continue;
                rec.shieldCooldown = Math.max(0, rec.shieldCooldown - 10);
                rec.shieldDisabled = Math.max(0, rec.shieldDisabled - 10);
                rec.eatCooldown = Math.max(0, rec.eatCooldown - 10);
                rec.dodgeCooldown = Math.max(0, rec.dodgeCooldown - 10);
                rec.webCooldown = Math.max(0, rec.webCooldown - 10);
                rec.pearlCooldown = Math.max(0, rec.pearlCooldown - 10);
                // when the axe-swap window closes, put the weapon back
                if (rec.axeSwapTicks > 0) {
                    rec.axeSwapTicks -= 10;
                    // endAxeSwap runs once, on the pass the window reaches zero or below.
                    if (rec.axeSwapTicks <= 0) endAxeSwap(rec);
                }
                rec.maceCooldown = Math.max(0, rec.maceCooldown - 10);
                rec.crystalCooldown = Math.max(0, rec.crystalCooldown - 10);
                rec.pickaxeCooldown = Math.max(0, rec.pickaxeCooldown - 10);
                // a crystal attack in state 2 is driven on here
                if (rec.crystalState == 2) tickCrystal(rec);
                // no axe restock during an axe swap
                if (rec.axeSwapTicks <= 0) restockSlot(rec, plugin.axeSlot, IS_AXE);
                restockSlot(rec, plugin.foodSlot, IS_FOOD);
                restockSlot(rec, plugin.webSlot, IS_WEB);
                restockSlot(rec, plugin.pearlSlot, IS_PEARL);
                restockSlot(rec, plugin.bucketSlot, IS_BUCKET);
                restockSlot(rec, plugin.windSlot, IS_WIND);
                // pearl, mace and elytra slots wait while a mace move is running
                if (rec.maceState == 0) restockSlot(rec, plugin.pearlSlot, IS_PEARL);
                // Mace and elytra slots are not refilled during a mace move.
                if (rec.maceState == 0) {
                    restockSlot(rec, plugin.maceSlot, IS_MACE);
                    restockSlot(rec, plugin.elytraSlot, IS_ELYTRA);
                }
                tickWaterBucket(rec);
                updateChunkTicket(rec);
                // every fourth pass, re-apply a lost disguise
                if (upkeepCounter % 4 == 0) try {
                    if (!DisguiseAPI.isDisguised(rec.zombie))
                        applyDisguise(rec, rec.lastInvis != null && rec.lastInvis);
                } catch (Throwable ignored) {}
                // auto-pickup: nearby ground items go into storage
                for (final Entity near
                        : rec.zombie.getNearbyEntities(1.3, 1.0, 1.3)) {
                    if (!(near instanceof Item ground)) continue;
                    // Items still under a pickup delay are left for later passes.
                    if (ground.getPickupDelay() > 0) continue;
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
        final ItemStack drop = ground.getItemStack();
        if (drop == null || drop.getType() == Material.AIR) return false;
        int left = drop.getAmount();
        // First pass only tops up similar stacks, using the drop's max stack size. A drop of 20
        // with 60 of 64 in slot 14 moves 4 there and leaves 16.
        for (int i = 14; i < 45 && left > 0; i++) {
            final ItemStack cur = rec.gui.getItem(i);
            final int max = drop.getMaxStackSize();
            if (cur != null && cur.isSimilar(drop) && cur.getAmount() < max) {
                final int move = Math.min(max - cur.getAmount(), left);
                cur.setAmount(cur.getAmount() + move);
                left -= move;
            }
        }
        // The whole remainder goes into one empty slot. It never exceeds the drop's own amount, so
        // it fits one stack.
        if (left > 0) for (int i = 14; i < 45; i++) {
            if (rec.gui.getItem(i) == null) {
                final ItemStack place = drop.clone();
                place.setAmount(left);
                rec.gui.setItem(i, place);
                left = 0;
                break;
            }
        }
        // An unchanged remainder means nothing was taken, and the ground item is left as it was.
        if (left == drop.getAmount()) return false; // storage full: leave it
        if (left == 0) ground.remove();
        else { drop.setAmount(left); ground.setItemStack(drop); }
        return true;
    }

    /**
     * Anything except air, cave air, water, lava and cobweb counts as solid here.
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
        try {
            Disguise d = DisguiseAPI.getDisguise(rec.zombie);
            if (d != null && d.getWatcher() != null) d.getWatcher().setSneaking(sneak);
        } catch (Throwable ignored) {}
    }

    private void stopBridgeSneak(BotRecord rec) {
        // Touches the disguise only when the bridging flag is set, so repeated calls do nothing.
        if (rec.bridging) { rec.bridging = false; setSneakPose(rec, false); }
    }

    /** chunkKey -> number of bots whose ticket covers it. */
    private final Map<String, Integer> chunkTicketCounts = new HashMap<>();
    /** chunkKey -> the Chunk holding the ticket. */
    private final Map<String, Chunk> chunkTicketRefs = new HashMap<>();

    /** Hold a plugin chunk ticket on the bot's current chunk, shared by all
        bots in the same chunk. */
    private void updateChunkTicket(BotRecord rec) {
        try {
            final Chunk c = rec.zombie.getLocation().getChunk();
            if (c == null) return;
            // The key is world name, chunk X and chunk Z, for example "world:3:-2".
            final String key = c.getWorld().getName() + ":" + c.getX() + ":" + c.getZ();
            // Same chunk as last pass: nothing to do. A bot that moved releases its old chunk
            // before taking the new one.
            if (key.equals(rec.chunkKey)) return;
            releaseChunkTicket(rec);
            int n = chunkTicketCounts.getOrDefault(key, 0);
            // Reference count per chunk: only the first bot in a chunk adds the plugin ticket.
            // Later bots just raise the count.
            if (n == 0) {
                c.addPluginChunkTicket(plugin);
                chunkTicketRefs.put(key, c);
            }
            chunkTicketCounts.put(key, n + 1);
            rec.chunkKey = key;
        } catch (Throwable ignored) {}
    }

    private void releaseChunkTicket(BotRecord rec) {
        if (rec.chunkKey == null) return;
        try {
            int n = chunkTicketCounts.getOrDefault(rec.chunkKey, 0) - 1;
            // The last bot leaving removes the ticket. n <= 0 also covers a key with no count.
            if (n <= 0) {
                chunkTicketCounts.remove(rec.chunkKey);
                Chunk c = chunkTicketRefs.remove(rec.chunkKey);
                if (c != null) c.removePluginChunkTicket(plugin);
            } else chunkTicketCounts.put(rec.chunkKey, n);
        } catch (Throwable ignored) {}
        // Cleared even when release threw, so the bot never releases the same chunk twice.
        rec.chunkKey = null;
    }

    // ==================================================================
    // HAND-CONTENTION HELPERS (one task may use the hand at a time)
    // ==================================================================
    /** True when no hand task is in progress. */
    private boolean handFree(BotRecord rec) {
        // The hand is free only when eating, a shown item, an axe swap and both mace and weapon
        // saves are all idle.
        return !rec.eating && !rec.handBusy && rec.axeSwapTicks <= 0
                && rec.maceSavedHand == null && rec.savedWeapon == null;
    }

    /** The weapon in the zombie's TRUE hand, even while a swap hides it. */
    private ItemStack trueWeapon(BotRecord rec,
            EntityEquipment eq) {
        // Checked in this order: eating, then axe swap, then mace mode, then a shown item. The
        // first saved item found is the true weapon.
        if (rec.eating && rec.savedMainHand != null) return rec.savedMainHand;
        if (rec.axeSwapTicks > 0 && rec.savedWeapon != null) return rec.savedWeapon;
        if (rec.maceSavedHand != null) return rec.maceSavedHand; // mace-mode: the true hand IS swapped out
        if (rec.handBusy && rec.savedHandItem != null) return rec.savedHandItem;
        return eq.getItemInMainHand();
    }

    /** Briefly put an item in the zombie's main hand, then restore the item
     *  this swap saved (after at least 4 ticks). */
    private boolean showInMainHand(BotRecord rec, ItemStack item, int ticks) {
        // Refused while any other hand task holds the hand. The caller gets false and nothing
        // changes.
        if (!handFree(rec)) return false;
        final EntityEquipment eq = rec.zombie.getEquipment();
        if (eq == null) return false;
        rec.handBusy = true;
        // The current item is cloned before the swap. It is restored after max(4, ticks) ticks, so
        // a 2-tick request still lasts 4.
        rec.savedHandItem = cloneItem(eq.getItemInMainHand());
        eq.setItemInMainHand(item);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Cleared before the validity check, so a removed bot never leaves the hand marked
            // busy.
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
        // Searches gear slots 6-13 as well as storage, while pickup fills only 14-44.
        for (int i = 6; i < 45; i++) {
            ItemStack it = rec.gui.getItem(i);
            if (it != null && it.getType() != Material.AIR && match.test(it.getType())) return i;
        }
        return -1;
    }

    private static final Predicate<Material> IS_XP = m -> m == Material.EXPERIENCE_BOTTLE;
    private static final Predicate<Material> IS_SPLASH = m -> m == Material.SPLASH_POTION;

    private boolean isArmor(Material m) {
        if (m == null) return false;
        String n = m.name();
        return n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE")
                || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS");
    }

    /** Armor quality: material tier + enchants + remaining durability. */
    private int gearScore(ItemStack it) {
        if (it == null) return -1;
        String n = it.getType().name();
        // Score is tier * 1000 + enchant count * 50 + durability tenths, so tier decides unless a
        // lower tier carries 20 or more extra enchants. Diamond with 2 enchants at 70% durability
        // scores 5000 + 100 + 7 = 5107. An unknown prefix gives tier 0, and a null item's -1 ranks
        // below every item.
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

    private boolean hasMending(ItemStack it) { return hasEnchant(it, "mending"); }

    /** Keep the worn armour at full durability. */
    private void freezeGearDurability(BotRecord rec) {
        final EntityEquipment eq = rec.zombie.getEquipment();
        if (eq == null) return;
        eq.setHelmet(fullDura(eq.getHelmet()));
        // The chestplate is left as worn while a mace move has its chest saved.
        eq.setChestplate(rec.maceSavedChest == null ? fullDura(eq.getChestplate())
                : eq.getChestplate()); // chest left alone while a mace move has swapped it
        eq.setLeggings(fullDura(eq.getLeggings()));
        eq.setBoots(fullDura(eq.getBoots()));
    }

    private ItemStack fullDura(ItemStack it) {
        // Null and air pass through unchanged.
        if (it == null || it.getType() == Material.AIR) return it;
        try {
            // Meta is rewritten only when the item is damaged.
            if (it.getItemMeta() instanceof Damageable dmg && dmg.getDamage() > 0) {
                dmg.setDamage(0);
                it.setItemMeta(dmg);
            }
        } catch (Throwable ignored) {}
        return it;
    }

    /** True when storage holds experience bottles. */
    private boolean hasXp(BotRecord rec) { return findAnywhere(rec, IS_XP) >= 0; }

}
