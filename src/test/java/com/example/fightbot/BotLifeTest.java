/*
 * Drives one bot through events and server ticks and checks what the players and the world see:
 * the equipment screen that opens on a right-click, what a dead bot drops and announces, the
 * refilling of a popped totem, and the move to a landed pearl. The server, the plugin, the player
 * steve and helpers such as run, bot, equip, item and screen are inherited from PluginTest.
 */
package com.example.fightbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/** A bot's equipment screen, its death, its totem and its pearl. */
class BotLifeTest extends PluginTest {

    @Test
    void creativeRightClickOpensTheEquipmentScreenAndClosingSavesIt() {
        run("/fightbot spawn Bob");
        Zombie bob = bot("Bob");
        PlayerInteractEntityEvent click = new PlayerInteractEntityEvent(steve, bob);
        server.getPluginManager().callEvent(click);
        // A survival click is still cancelled, so it never reaches normal zombie interaction, but
        // it opens no screen.
        assertTrue(click.isCancelled());
        assertNull(steve.getOpenInventory(), "survival players open nothing");
        steve.setGameMode(GameMode.CREATIVE);
        server.getPluginManager().callEvent(new PlayerInteractEntityEvent(steve, bob));
        Inventory gui = steve.getOpenInventory();
        // Slot 0 maps to the helmet, slot 4 to the off hand and slot 5 to the main hand, while
        // slot 20 is storage that is not worn.
        assertEquals(45, gui.getSize());
        gui.setItem(0, item(Material.DIAMOND_HELMET, 1));
        gui.setItem(4, item(Material.SHIELD, 1));
        gui.setItem(5, item(Material.IRON_SWORD, 1));
        gui.setItem(20, item(Material.BREAD, 8));
        steve.closeInventory();
        assertEquals("[FightBot] Bob's equipment saved!", org.bukkit.ChatColor.stripColor(steve.messages.get(steve.messages.size() - 1)));
        assertEquals(Material.DIAMOND_HELMET, bob.getEquipment().getHelmet().getType());
        assertEquals(Material.SHIELD, bob.getEquipment().getItemInOffHand().getType());
        assertEquals(Material.IRON_SWORD, bob.getEquipment().getItemInMainHand().getType());
        server.getPluginManager().callEvent(new PlayerInteractEntityEvent(steve, bob));
        // Storage that was edited before the close is still there when the screen is opened again.
        assertEquals(8, steve.getOpenInventory().getItem(20).getAmount(), "storage slots stay");
    }

    @Test
    void aDeadBotDropsItsGearAndStorageButNoFleshAndLeavesTheGame() {
        Player alex = server.join("Alex", at(20.5, 64, 0.5));
        run("/fightbot spawn Bob");
        equip("Bob", 0, item(Material.IRON_HELMET, 1), 5, item(Material.IRON_SWORD, 1),
                6, item(Material.IRON_AXE, 1), 7, item(Material.GOLDEN_APPLE, 1), 30, item(Material.BREAD, 3));
        Zombie bob = bot("Bob");
        // killed mid-eat: the apple shown in its hand is eaten already, so the sword drops instead
        bob.setHealth(22);
        run("/fightbot target Bob Steve");
        tickUntil(() -> bob.getEquipment().getItemInMainHand().getType() == Material.GOLDEN_APPLE);
        // A one-element array lets the anonymous listener hand a value back; -1 would mean the
        // death handler never ran.
        int[] exp = { -1 };
        server.getPluginManager().registerEvents(new Listener() {
            // MONITOR runs after every other priority, so it reads the experience amount as the
            // plug-in's own handlers left it.
            @EventHandler(priority = EventPriority.MONITOR)
            public void onDeath(EntityDeathEvent e) { exp[0] = e.getDroppedExp(); }
        }, plugin);
        bob.damage(100, steve);
        assertTrue(bob.isDead());
        assertEquals(0, exp[0], "no experience");
        List<Material> dropped = groundItems().stream().map(i -> i.getItemStack().getType()).toList();
        assertTrue(dropped.containsAll(List.of(Material.IRON_HELMET, Material.IRON_SWORD, Material.IRON_AXE, Material.BREAD)));
        assertFalse(dropped.contains(Material.ROTTEN_FLESH));
        assertFalse(dropped.contains(Material.GOLDEN_APPLE));
        for (Player p : List.of(steve, alex))
            assertTrue(p.messages.contains("\u00a7fBob was slain by Steve"), "death message to " + p.getName());
        // The leave message comes some ticks after the death message, so the test waits before
        // looking for it.
        server.tick(10);
        for (Player p : List.of(steve, alex)) assertTrue(p.messages.contains("\u00a7eBob left the game"));
        assertEquals("[FightBot] No bots.", run("/fightbot list"));
    }

    @Test
    void aPoppedTotemIsRefilledFromStorageAfterTheDelay() {
        run("/fightbot spawn Bob");
        equip("Bob", 4, item(Material.TOTEM_OF_UNDYING, 1), 25, item(Material.TOTEM_OF_UNDYING, 1));
        Zombie bob = bot("Bob");
        screen("Bob");
        bob.damage(100, steve);
        assertTrue(bob.isValid(), "the totem saved it");
        // Health 1 after damage far above the maximum shows that the totem, not the damage,
        // decided the outcome.
        assertEquals(1, bob.getHealth());
        // Closes the screen opened before the pop; its stale off-hand slot must not put the used
        // totem back.
        server.getPlayer("Admin").closeInventory();
        assertNull(bob.getEquipment().getItemInOffHand(), "a screen opened before the pop brings back no totem");
        // One tick past the configured delay, so the refill from storage slot 25 has had its turn
        // to run.
        server.tick(plugin.autoTotemDelay + 1);
        assertEquals(Material.TOTEM_OF_UNDYING, bob.getEquipment().getItemInOffHand().getType());
        bob.damage(100, steve);
        assertTrue(bob.isValid(), "the refilled totem pops too");
    }

    @Test
    void aLandedPearlMovesItsBotThere() {
        run("/fightbot spawn Bob");
        steve.teleport(at(0.5, 64, -10.5));
        Zombie bob = bot("Bob");
        EnderPearl pearl = server.getWorld().spawn(bob.getLocation().add(0, 1.5, 0), EnderPearl.class);
        pearl.setShooter(bob);
        pearl.setVelocity(new Vector(1.0, 0.3, 0));
        server.tick(40);
        assertFalse(pearl.isValid());
        assertTrue(bob.getLocation().getX() > 8, "moved to where the pearl landed");
        // 40 maximum health minus 5 self-damage from the pearl leaves 35.
        assertEquals(35, bob.getHealth(), "pearl self-damage");
    }
}
