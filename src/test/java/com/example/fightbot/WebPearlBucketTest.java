package com.example.fightbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;

/** Webs and pearls against a charging target, and the water bucket under a fall and in a web. */
class WebPearlBucketTest extends PluginTest {

    @Test
    void websAndPearlsMeetAChargeAndWaterBreaksAFallAndAWeb() {
        World w = server.getWorld();
        run("/fightbot spawn Bob");
        Zombie bob = bot("Bob");
        equip("Bob", 8, item(Material.COBWEB, 5), 9, item(Material.ENDER_PEARL, 5));
        steve.teleport(at(40.5, 64, 0.5));
        run("/fightbot target Bob Steve");
        server.tick(20);
        // Steve charges to 6 blocks off: a web goes two blocks ahead of him
        Location s = bob.getLocation().add(6, 0, 0);
        steve.teleport(s);
        server.tick(1);
        Block web = s.clone().add(-2, 0, 0).getBlock();
        assertEquals(Material.COBWEB, web.getType());
        assertEquals(Material.COBWEB, bob.getEquipment().getItemInMainHand().getType());
        web.setType(Material.AIR);
        // Steve runs off, then charges back to 15 blocks off: the bot throws a pearl and lands where it falls, losing 5 health
        steve.teleport(bob.getLocation().add(40, 0, 0));
        server.tick(39);
        steve.teleport(bob.getLocation().add(15, 0, 0));
        server.tick(1);
        EnderPearl pearl = (EnderPearl) w.getEntities().stream().filter(e -> e instanceof EnderPearl).findFirst().orElse(null);
        assertNotNull(pearl);
        tickUntil(() -> !pearl.isValid());
        assertEquals(pearl.getLocation().getX(), bob.getLocation().getX(), 1e-9);
        assertTrue(w.sounds.contains(Sound.ENTITY_ENDERMAN_TELEPORT));
        assertEquals(35, bob.getHealth(), 1e-9);
        run("/fightbot stop Bob");

        // Ann falls 16 blocks with a water bucket: water below, no fall damage, then she takes it back
        steve.teleport(at(0.5, 64, 50.5));
        run("/fightbot spawn Ann");
        Zombie ann = bot("Ann");
        equip("Ann", 10, item(Material.WATER_BUCKET, 1));
        steve.teleport(at(10.5, 64, 0.5));
        ann.teleport(at(0.5, 80.5, 50.5));
        Block below = at(0.5, 64, 50.5).getBlock();
        tickUntil(() -> below.getType() == Material.WATER);
        assertEquals(Material.WATER, below.getType());
        tickUntil(() -> below.getType() != Material.WATER);
        assertEquals(Material.AIR, below.getType());
        assertEquals(40, ann.getHealth());
        assertTrue(w.sounds.contains(Sound.ITEM_BUCKET_FILL));

        // standing in a web, she pours the water back into it after the reaction time
        Block cobweb = ann.getLocation().getBlock();
        cobweb.setType(Material.COBWEB);
        int waited = tickUntil(() -> cobweb.getType() != Material.COBWEB);
        assertEquals(Material.WATER, cobweb.getType());
        assertTrue(waited >= plugin.webReactionTicks);
        // taken to another world, she leaves that water until the timeout removes it
        ann.teleport(new Location(new World("nether"), 0.5, 64, 0.5));
        server.tick(plugin.waterTimeoutTicks + 20);
        assertEquals(Material.AIR, cobweb.getType());
    }

    @Test
    void aStandingTargetSwitchedToGetsNoWeb() {
        Player alex = server.join("Alex", at(3.5, 64, 3.5));
        run("/fightbot spawn Bob");
        equip("Bob", 8, item(Material.COBWEB, 5));
        steve.teleport(at(17.5, 64, 0.5));
        run("/fightbot target Bob Alex Steve");
        server.tick(2);
        // Alex goes far past Steve, so the bot turns to Steve, who never moves
        alex.teleport(at(40.5, 64, 0.5));
        tickUntil(() -> bot("Bob").getTarget() == steve);
        server.tick(20);
        assertEquals(5, screen("Bob").getItem(8).getAmount());
    }
}
