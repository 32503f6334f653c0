package com.example.fightbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.libraryaddict.disguise.DisguiseAPI;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** End crystals, pickaxe mining, pillaring and bridging toward the target. */
class CrystalBuildTest extends PluginTest {

    @Test
    void minesThroughAWallThenPlacesAndBlowsUpACrystalNextToTheTarget() {
        plugin.critChance = 0;
        plugin.attackDamage = 0; // only the crystal hurts Steve
        World w = server.getWorld();
        // A pickaxe in storage: the bot mines the 2-high wall between it and Steve.
        run("/fightbot spawn Bob");
        equip("Bob", 30, item(Material.IRON_PICKAXE, 1));
        w.setType(2, 64, 0, Material.DIRT);
        w.setType(2, 65, 0, Material.DIRT);
        steve.teleport(at(4.5, 64, 0.5));
        run("/fightbot target Bob Steve");
        for (int i = 0; i < 40 && w.getType(2, 64, 0) == Material.DIRT; i++) server.tick();
        assertEquals(Material.IRON_PICKAXE, bot("Bob").getEquipment().getItemInMainHand().getType());
        assertTrue(groundItems().stream().anyMatch(it -> it.getItemStack().getType() == Material.DIRT), "the block dropped");
        for (int i = 0; i < 60 && w.getType(2, 65, 0) == Material.DIRT; i++) server.tick();
        server.tick(20);
        assertTrue(bot("Bob").getLocation().getX() > 2, "walked through the hole");
        run("/fightbot remove Bob");

        // Obsidian and crystals in storage: obsidian next to Steve, a crystal on it, then the blast.
        steve.teleport(at(20.5, 64, 0.5));
        run("/fightbot spawn Cy");
        equip("Cy", 20, item(Material.OBSIDIAN, 4), 21, item(Material.END_CRYSTAL, 4));
        Inventory gui = screen("Cy");
        Zombie cy = bot("Cy");
        steve.teleport(at(23.5, 64, 0.5));
        w.setType(23, 65, 2, Material.DIRT);
        Player alex = server.join("Alex", at(26.5, 64, 0.5));
        run("/fightbot target Cy Steve");
        EnderCrystal crystal = null;
        for (int i = 0; i < 100 && crystal == null; i++) {
            server.tick();
            for (Entity e : w.getEntities()) if (e instanceof EnderCrystal c) crystal = c;
        }
        assertNotNull(crystal);
        Location c = crystal.getLocation();
        assertEquals(Material.OBSIDIAN, w.getType(c.getBlockX(), c.getBlockY() - 1, c.getBlockZ()));
        assertEquals(3, gui.getItem(20).getAmount());
        assertEquals(3, gui.getItem(21).getAmount());
        for (int i = 0; i < 40 && crystal.isValid(); i++) server.tick();
        // 24 at the crystal, falling to 0 at 6 blocks; Steve, next to it, dies
        assertEquals(Math.max(0, 20 - 24 * (1 - steve.getLocation().distance(c) / 6)), steve.getHealth(), 1e-9);
        assertEquals(40 - 24 * (1 - cy.getLocation().distance(c) / 6), cy.getHealth(), 1e-9);
        assertEquals(20 - 24 * (1 - alex.getLocation().distance(c) / 6), alex.getHealth(), 1e-9, "a bystander");
        assertEquals(Material.AIR, w.getType(23, 65, 2), "the crater");
        assertEquals(Material.OBSIDIAN, w.getType(c.getBlockX(), c.getBlockY() - 1, c.getBlockZ()), "obsidian stays");

        // Without reuse: the new obsidian takes its crystal, and after the blast fresh obsidian is placed.
        plugin.crystalReuseObsidian = false;
        Player eve = server.join("Eve", at(103.5, 64, 0.5));
        eve.getEquipment().setItemInOffHand(item(Material.TOTEM_OF_UNDYING, 1));
        run("/fightbot spawn Di");
        bot("Di").teleport(at(100.5, 64, 0.5));
        equip("Di", 20, item(Material.OBSIDIAN, 4), 21, item(Material.END_CRYSTAL, 4));
        Inventory di = screen("Di");
        run("/fightbot target Di Eve");
        tickUntil(() -> di.getItem(20).getAmount() == 2);
        assertEquals(2, di.getItem(20).getAmount());
        assertEquals(3, di.getItem(21).getAmount());
        assertTrue(eve.getHealth() < 20, "the first crystal blew up");
    }

    @Test
    void pillarsUpUnderAHighTargetAndBridgesAGapTowardAFarOne() {
        plugin.attackDamage = 0;
        World w = server.getWorld();
        // Steve on a 4-high tower next to the bot: it jumps and puts cobblestone under itself.
        for (int y = 64; y < 68; y++) w.setType(2, y, 0, Material.DIRT);
        run("/fightbot spawn Bob");
        steve.teleport(at(2.5, 68, 0.5));
        run("/fightbot target Bob Steve");
        Zombie bob = bot("Bob");
        for (int i = 0; i < 200 && !(bob.isOnGround() && bob.getLocation().getY() >= 66); i++) server.tick();
        Location l = bob.getLocation();
        assertEquals(66, l.getY(), 1e-9, "stands two blocks up");
        assertEquals(Material.COBBLESTONE, w.getType(l.getBlockX(), 65, l.getBlockZ()));
        assertEquals(Material.COBBLESTONE, w.getType(l.getBlockX(), 64, l.getBlockZ()));
        run("/fightbot remove Bob");

        // Steve on a tower far across a 5-wide, 4-deep trench: the bot sneaks and bridges it. It
        // walks slowly so the 15-tick bridging passes, not its own steps, carry it over.
        plugin.moveSpeed = 0.03;
        for (int x = 3; x < 8; x++) for (int y = 60; y < 64; y++) for (int z = 8; z < 13; z++) w.setType(x, y, z, Material.AIR);
        for (int y = 64; y < 67; y++) w.setType(20, y, 10, Material.DIRT);
        steve.teleport(at(0.5, 64, 10.5));
        run("/fightbot spawn Max");
        steve.teleport(at(20.5, 67, 10.5));
        run("/fightbot target Max Steve");
        Zombie max = bot("Max");
        boolean sneaked = false;
        for (int i = 0; i < 400 && max.getLocation().getX() < 8.5; i++) {
            server.tick();
            sneaked |= DisguiseAPI.getDisguise(max).getWatcher().isSneaking();
        }
        assertTrue(sneaked);
        assertEquals(64, max.getLocation().getY(), 1e-9, "crossed without falling in");
        for (int x = 3; x < 8; x++) assertEquals(Material.COBBLESTONE, w.getType(x, 63, 10), "x=" + x);
    }
}
