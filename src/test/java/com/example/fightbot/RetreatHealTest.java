package com.example.fightbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** A hurt bot eats, backs off, webs its target or pearls away, by how hurt it is. */
class RetreatHealTest extends PluginTest {

    /** A new player at x with a bot of that health fighting him, its screen filled with the gear. */
    private Player foeOf(String bot, double x, double health, Object... gear) {
        Player foe = server.join("Foe" + bot, at(x, 64, 0.5));
        run(foe, "/fightbot spawn " + bot);
        equip(bot, gear);
        bot(bot).setHealth(health);
        run("/fightbot target " + bot + " Foe" + bot);
        return foe;
    }

    @Test
    void eatsBacksOffWebsAndPearlsAwayByRetreatTier() {
        // 55%, 40%, 25% and 10% of 40 health: tiers 1 to 4, each bot 100 blocks from the next
        Player foe1 = foeOf("One", 0.5, 22, 5, item(Material.IRON_SWORD, 1), 20, item(Material.GOLDEN_APPLE, 1));
        Player foe2 = foeOf("Two", 100.5, 16, 7, item(Material.BREAD, 1));
        foeOf("Three", 200.5, 10, 7, item(Material.BREAD, 1), 8, item(Material.COBWEB, 1));
        Player foe4 = foeOf("Four", 300.5, 4, 9, item(Material.ENDER_PEARL, 1));
        foe4.teleport(at(306.5, 64, 0.5));
        Zombie one = bot("One"), two = bot("Two"), three = bot("Three"), four = bot("Four");

        server.tick(40);
        // tier 1: the golden apple came from storage to the food slot and was eaten mid-fight
        assertEquals(30.0, one.getHealth(), 1e-9);
        assertEquals(Material.IRON_SWORD, one.getEquipment().getItemInMainHand().getType());
        assertNull(screen("One").getItem(20));
        assertNull(screen("One").getItem(7));
        assertEquals(foe1, one.getTarget());
        assertTrue(one.hasPotionEffect(PotionEffectType.ABSORPTION));
        // tier 3: a web on the close target
        assertEquals(Material.COBWEB, server.getWorld().getType(200, 64, 0));
        assertNull(screen("Three").getItem(8));
        assertNull(three.getTarget());
        // tier 4: pearled away, paying 5 health for it (down to the floor of 1)
        assertNull(screen("Four").getItem(9));
        assertTrue(server.getWorld().sounds.contains(Sound.ENTITY_ENDERMAN_TELEPORT));
        assertTrue(four.getLocation().distance(at(300.5, 64, 0.5)) > 10, "landed far off");
        assertEquals(1.0, four.getHealth());

        server.tick(120);
        // the apple's regen: ten 10-tick passes of 0.83
        assertEquals(38.3, one.getHealth(), 1e-9);
        // tier 2: walked more than 6 blocks off before eating the bread
        assertTrue(two.getLocation().distance(foe2.getLocation()) > 6, "backed off");
        assertNull(screen("Two").getItem(7));
        assertTrue(two.getHealth() >= 20.0, "ate");
    }
}
