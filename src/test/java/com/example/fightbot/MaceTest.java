/*
 * Tests the mace combos of a bot fighting Steve at range: a pearl launch with an elytra glide and
 * a single strike, then a wind-charge jump with a wind_burst mace that chains strikes. Each phase
 * fills the bot's screen slots through equip, ticks the server, and reads slot contents, Steve's
 * health and the world's recorded sounds. Health is compared with 1e-9 tolerance, so the damage
 * formulas must hold exactly.
 */
package com.example.fightbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Mace combos of a bot whose target stands 3 to 28 blocks away. */
class MaceTest extends PluginTest {

    @Test
    void pearlLaunchGlidesAndStrikesAndAWindBurstMaceChainsAfterAWindJump() {
        plugin.critChance = 0;
        // With no crits and no plain damage, Steve's health loss equals the mace damage alone.
        plugin.attackDamage = 0; // only the mace hurts Steve
        // With a pearl in storage: pearl launch, wind charge, elytra glide, one strike.
        run("/fightbot spawn Bob");
        // Slots: 1 chestplate, 5 sword, 11 wind charge, 12 mace, 13 elytra, 20 two pearls.
        equip("Bob", 1, item(Material.IRON_CHESTPLATE, 1), 5, item(Material.IRON_SWORD, 1),
                11, item(Material.WIND_CHARGE, 1), 12, item(Material.MACE, 1), 13, item(Material.ELYTRA, 1),
                20, item(Material.ENDER_PEARL, 2));
        Inventory gui = screen("Bob");
        Zombie bob = bot("Bob");
        // 10 blocks lies inside the 3 to 28 range that sets off a combo.
        steve.teleport(at(10.5, 64, 0.5));
        run("/fightbot target Bob Steve");
        server.tick(1);
        assertEquals(1, gui.getItem(20).getAmount(), "a pearl thrown up");
        assertTrue(server.getWorld().sounds.contains(Sound.ENTITY_ENDER_PEARL_THROW));
        server.tick(8);
        assertNull(gui.getItem(11), "the wind charge used");
        double startY = bob.getLocation().getY();
        assertTrue(startY > 70, "teleported to the pearl, high up: " + startY);
        assertEquals(Material.ELYTRA, bob.getEquipment().getChestplate().getType());
        assertTrue(bob.isGliding());
        assertNull(gui.getItem(13));
        // Ticks until Steve first loses health, capped at 100 ticks.
        for (int i = 0; i < 100 && steve.getHealth() == 20; i++) server.tick();
        // Damage grows with the height of the glide start above ground at 64; starting at y=74,
        // for example, gives maceBaseDamage + 10 × maceFallMult.
        assertEquals(20 - (plugin.maceBaseDamage + (startY - 64) * plugin.maceFallMult), steve.getHealth(), 1e-9);
        assertEquals(Material.IRON_CHESTPLATE, bob.getEquipment().getChestplate().getType());
        assertEquals(Material.IRON_SWORD, bob.getEquipment().getItemInMainHand().getType());
        assertEquals(Material.ELYTRA, gui.getItem(13).getType());
        // The single strike wore the mace by exactly one point.
        assertEquals(1, damageOf(gui.getItem(12)), "the mace was in hand for the hit and is back in its slot");
        assertFalse(bob.isGliding());

        // Without a pearl: a wind-charge jump; the wind_burst mace strikes 1 + windChainMax times,
        // each capped at maceMaxDamage.
        run("/fightbot remove Bob");
        steve.teleport(server.getSpawn());
        steve.setHealth(20);
        server.getWorld().sounds.clear();
        // Each strike is now capped at 4, making the total loss strikes × 4.
        plugin.maceMaxDamage = 4;
        run("/fightbot spawn Max");
        ItemStack mace = item(Material.MACE, 1);
        mace.addUnsafeEnchantment(Enchantment.WIND_BURST, 1);
        equip("Max", 5, item(Material.IRON_SWORD, 1), 11, item(Material.WIND_CHARGE, 1), 12, mace);
        gui = screen("Max");
        steve.teleport(at(6.5, 64, 0.5));
        run("/fightbot target Max Steve");
        server.tick(9);
        assertNull(gui.getItem(11), "the wind charge used");
        assertTrue(bot("Max").getLocation().getY() > 68, "jumped");
        // If windChainMax were 2, there would be 3 strikes and Steve would end at 20 − 3 × 4 = 8.
        int strikes = 1 + plugin.windChainMax;
        for (int i = 0; i < 300 && smashes() < strikes; i++) server.tick();
        assertEquals(20 - strikes * plugin.maceMaxDamage, steve.getHealth(), 1e-9);
        // 60 more ticks must add no smash beyond the chain's count.
        server.tick(60);
        assertEquals(strikes, smashes(), "no strike past the chain");
        assertEquals(Material.MACE, gui.getItem(12).getType());
        assertEquals(Material.IRON_SWORD, bot("Max").getEquipment().getItemInMainHand().getType());
    }

    private long smashes() {
        // Each strike plays one ground-smash sound, so counting them counts strikes.
        return server.getWorld().sounds.stream().filter(s -> s == Sound.ITEM_MACE_SMASH_GROUND).count();
    }
}
