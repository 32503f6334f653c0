package com.example.fightbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;

/** The bot's shield, its axe against a blocking player, crits, and the wear and refill of its gear. */
class ShieldGearTest extends PluginTest {

    @Test
    void shieldBlocksAxeDisablesItBotsAxeBreaksPlayersShieldAndCritsHitHarder() {
        run("/fightbot spawn Bob");
        Zombie bob = bot("Bob");
        equip("Bob", 4, item(Material.SHIELD, 1), 5, item(Material.IRON_SWORD, 1), 6, item(Material.IRON_AXE, 1));
        List<Sound> sounds = server.getWorld().sounds;
        // Steve's sword: some hits (35%) are blocked, costing no health
        steve.getEquipment().setItemInMainHand(item(Material.DIAMOND_SWORD, 1));
        for (int i = 0; i < 30 && !sounds.contains(Sound.ITEM_SHIELD_BLOCK); i++) bob.damage(1, steve);
        assertTrue(sounds.contains(Sound.ITEM_SHIELD_BLOCK));
        double hp = bob.getHealth();
        // the raised shield takes the axe too, and the axe disables it: the next hits all land
        steve.getEquipment().setItemInMainHand(item(Material.DIAMOND_AXE, 1));
        bob.damage(1, steve);
        assertEquals(hp, bob.getHealth());
        assertTrue(sounds.contains(Sound.ITEM_SHIELD_BREAK));
        for (int i = 0; i < 8; i++) bob.damage(1, steve);
        assertEquals(hp - 8, bob.getHealth());

        // Steve blocks: the bot takes its axe, its hit puts his shield on cooldown, the sword returns
        plugin.critChance = 1;
        plugin.comboDamage = 0;
        steve.getEquipment().setItemInMainHand(null);
        steve.setBlocking(true);
        steve.teleport(at(bob.getLocation().getX() + 3, 64, bob.getLocation().getZ()));
        run("/fightbot target Bob Steve");
        server.tick(1);
        assertEquals(Material.IRON_AXE, bob.getEquipment().getItemInMainHand().getType());
        // a clone made now has the axe in its axe slot
        run("/fightbot clone Bob Cy");
        assertEquals(Material.IRON_AXE, screen("Cy").getItem(6).getType());
        run("/fightbot remove Cy");
        tickUntil(() -> steve.getCooldown(Material.SHIELD) > 0);
        assertTrue(steve.getCooldown(Material.SHIELD) > 0);
        assertEquals(20, steve.getHealth());
        assertEquals(Material.IRON_SWORD, bob.getEquipment().getItemInMainHand().getType());
        assertEquals(Material.IRON_AXE, screen("Bob").getItem(6).getType());
        // the axe-swapped hit wears neither the axe nor the sword
        assertEquals(0, damageOf(bob.getEquipment().getItemInMainHand()));
        assertEquals(0, damageOf(screen("Bob").getItem(6)));
        // the next hit lands, a crit: 2 x 1.5
        tickUntil(() -> steve.getHealth() < 20);
        assertEquals(17, steve.getHealth(), 1e-9);
    }

    @Test
    void hitsWearGearAndABrokenPieceIsReplacedByTheBestInStorage() {
        run("/fightbot spawn Bob");
        Zombie bob = bot("Bob");
        ItemStack helmet = item(Material.LEATHER_HELMET, 1);
        Damageable meta = (Damageable) helmet.getItemMeta();
        meta.setDamage(Material.LEATHER_HELMET.getMaxDurability() - 2);
        helmet.setItemMeta(meta);
        equip("Bob", 0, helmet, 5, item(Material.IRON_SWORD, 1),
                14, item(Material.IRON_HELMET, 1), 20, item(Material.DIAMOND_HELMET, 1));
        // about a third of Steve's hits wear the helmet by a point: one more and it breaks
        for (int i = 0; i < 100 && damageOf(helmet) == 53; i++) bob.damage(0.1, steve);
        assertEquals(54, damageOf(bob.getEquipment().getHelmet()));
        for (int i = 0; i < 100 && bob.getEquipment().getHelmet() != null; i++) bob.damage(0.1, steve);
        assertNull(bob.getEquipment().getHelmet());
        assertTrue(server.getWorld().sounds.contains(Sound.ENTITY_ITEM_BREAK));
        // after the delay the best helmet in storage is put on
        server.tick(plugin.replaceDelayTicks);
        assertEquals(Material.DIAMOND_HELMET, bob.getEquipment().getHelmet().getType());
        assertNull(screen("Bob").getItem(20));
        assertEquals(Material.IRON_HELMET, screen("Bob").getItem(14).getType());

        // each hit of the bot wears its sword
        plugin.comboDamage = 0;
        steve.teleport(at(bob.getLocation().getX() + 3, 64, bob.getLocation().getZ()));
        run("/fightbot target Bob Steve");
        tickUntil(() -> steve.getHealth() < 20);
        assertEquals(1, damageOf(bob.getEquipment().getItemInMainHand()));
    }
}
