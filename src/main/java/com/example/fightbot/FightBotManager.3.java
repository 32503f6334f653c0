package com.example.fightbot;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class FightBotManager implements Listener {

    private final Map<String, BotRecord> bots = new ConcurrentHashMap<>();
    private final Map<UUID, String> entityToBotKey = new ConcurrentHashMap<>();
    private final Map<UUID, String> openGuis = new HashMap<>();

    // Attribute names differ across server versions
    private static final Attribute ATTR_MAX_HEALTH = resolveAttr("MAX_HEALTH", "GENERIC_MAX_HEALTH");
    private static final Attribute ATTR_SPEED = resolveAttr("MOVEMENT_SPEED", "GENERIC_MOVEMENT_SPEED");
    private static final Attribute ATTR_DAMAGE = resolveAttr("ATTACK_DAMAGE", "GENERIC_ATTACK_DAMAGE");
    private final FightBotPlugin plugin;

    // ---------- Spawning / Lifecycle ----------

    /** Spawn a static zombie anchor. */
    public String spawnBot(String displayName, Location loc) {
        return spawnBot(displayName, loc, 0);
    }

    /**
     * Spawn a static bot with a slight offset for multiple bots, preventing collisions in crowded areas.
     */
    public String spawnBot(String displayName, Location loc, int offsetIndex) {
        // Bot names are unique regardless of case; this lowercased key is also what openGuis
        // stores for an open GUI.
        String key = displayName.toLowerCase();
        // Returns an error message on failure and null on success.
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

        Zombie z = (Zombie) spawnLoc.getWorld().spawn(spawnLoc, Zombie.class);
        z.setCustomName(ChatColor.WHITE + displayName);
        z.setCustomNameVisible(true);
        z.setBaby(false);
        z.setPersistent(true);
        z.setRemoveWhenFarAway(false);
        // Not available on every server version
        try { z.setShouldBurnInDay(false); } catch (Throwable ignored) {}
        z.setSilent(true);
        z.setCanPickupItems(false); // Prevent bots from picking up items

        // Attributes: set health/speed/damage
        AttributeInstance hp = ATTR_MAX_HEALTH != null ? z.getAttribute(ATTR_MAX_HEALTH) : null;
        AttributeInstance spd = ATTR_SPEED != null ? z.getAttribute(ATTR_SPEED) : null;
        AttributeInstance atk = ATTR_DAMAGE != null ? z.getAttribute(ATTR_DAMAGE) : null;
        // Skipped when the attribute could not be resolved on this server version.
        if (hp != null) hp.setBaseValue(40);
        if (spd != null) spd.setBaseValue(plugin.moveSpeed);
        if (atk != null) atk.setBaseValue(plugin.attackDamage);
        // Max health is raised to 40 first so the current health can be set to 40.
        z.setHealth(40);
        z.setAI(false); // static anchor
        z.setGravity(true); // enable gravity so bot falls naturally into water/ground

        // Ensure zombie does not spawn with default gear; equipped items always drop
        EntityEquipment eq = z.getEquipment();
        if (eq != null) {
            eq.clear();
            eq.setHelmetDropChance(1f);
            eq.setChestplateDropChance(1f);
            eq.setLeggingsDropChance(1f);
            eq.setBootsDropChance(1f);
            eq.setItemInMainHandDropChance(1f);
            eq.setItemInOffHandDropChance(1f);
        }

        // Slots 0 to 5 mirror helmet, chest, leggings, boots, off hand and main hand; the
        // remaining slots are not read back.
        Inventory inv = Bukkit.createInventory(null, 45, ChatColor.WHITE + displayName + ChatColor.GRAY + " Equipment");
        BotRecord rec = new BotRecord(displayName, z, inv);
        // Both maps are filled before applyDisguise runs, so lookups by name or by entity id
        // already resolve during it.
        bots.put(key, rec);
        entityToBotKey.put(z.getUniqueId(), key);

        // Apply the initial disguise
        applyDisguise(rec, false); // false = not from respawn

        return null;
    }

    // ---------- GUI ----------

    private void openGui(Player player, BotRecord record) {
        // Refresh contents from live equipment
        EntityEquipment eq = record.zombie.getEquipment();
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
            // The stash checks here run in the same order as in applyGui, so the item shown in
            // slot 5 is the one an edit writes back to. Changing one order without the other would
            // show one stash and update a different one.
            if (record.eating && record.savedMainHand != null) {
                shownHand = record.savedMainHand;
            } else if (record.axeSwapTicks > 0 && record.savedWeapon != null) {
                // During an A2A axe swap, show the stashed weapon
                shownHand = record.savedWeapon;
            } else if (record.maceSavedHand != null) {
                // During mace phases, hand contains the mace; show the saved original weapon
                shownHand = record.maceSavedHand;
            } else if (record.handBusy && record.savedHandItem != null) {
                shownHand = record.savedHandItem;
            }
            record.gui.setItem(5, nvl(shownHand));
        }

        player.openInventory(record.gui);
        openGuis.put(player.getUniqueId(), record.name.toLowerCase());
    }

    private void applyGui(BotRecord record) {
        EntityEquipment eq = record.zombie.getEquipment();
        if (eq == null) return;
        eq.setHelmet(nvl(record.gui.getItem(0)));
        // While macing, store chestplate to restore later
        ItemStack chest = nvl(record.gui.getItem(1));
        // A non-null saved chest marks a mace phase; the edit replaces the saved chest and the
        // worn chest slot stays untouched.
        if (record.maceSavedChest != null) {
            record.maceSavedChest = chest;
        } else {
            eq.setChestplate(chest);
        }
        eq.setLeggings(nvl(record.gui.getItem(2)));
        eq.setBoots(nvl(record.gui.getItem(3)));
        eq.setItemInOffHand(nvl(record.gui.getItem(4)));
        ItemStack newHand = nvl(record.gui.getItem(5));
        // While the main hand is temporarily occupied, the edited item goes into the matching
        // stash instead of the live hand, so it is the item put back when that phase ends.
        if (record.eating) {
            // Store new main-hand to restore after eating completes
            record.savedMainHand = newHand;
        } else if (record.axeSwapTicks > 0) {
            // Update the stashed weapon during an A2A axe swap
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
}
