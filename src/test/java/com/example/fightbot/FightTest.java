/*
 * Drives the plug-in's fight commands as Steve and checks, after ticking the server, which player
 * or bot each zombie bot targets and who lost health. Each test gets a fresh server from
 * PluginTest with Steve online at spawn. It issues /fightbot commands through run, finds bots by
 * their player-disguise name with bot, and moves time on with server.tick. Because the shared
 * teardown asserts that no task or listener raised an error, cases such as a target in another
 * world or a quitting player must pass quietly as well as give the asserted result.
 */
package com.example.fightbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.Openable;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/** Bots fighting players and each other in the stand-in world. */
class FightTest extends PluginTest {

    @Test
    void aBotOnSteveHitsHimAndGoesForTheNearerOfTwoTargets() {
        // Steve stands at spawn and Bob is spawned where Steve stands, so Alex starts 15 blocks
        // farther away than Steve.
        Player alex = server.join("Alex", at(15.5, 64, 0.5));
        run("/fightbot spawn Bob");
        // Alex is listed first, so the bot begins on him; the next assertion relies on that order.
        assertEquals("[FightBot] Bob is fighting.", run("/fightbot target Bob Alex Steve"));
        Zombie bob = bot("Bob");
        assertEquals(alex, bob.getTarget());
        // Within 5 ticks the bot re-ranks its targets by distance, about 15 blocks for Alex
        // against 0 for Steve, and switches.
        server.tick(5);
        assertEquals(steve, bob.getTarget(), "switched to the nearer target");
        // This brings the total to 100 ticks, long enough for several hits while the bot keeps
        // within 3 blocks.
        server.tick(95);
        assertTrue(steve.getHealth() < 20, "Steve was hit");
        assertTrue(bob.getLocation().distance(steve.getLocation()) < 3, "the bot stays beside Steve");
        // Full health of 20 shows that the unchosen target was never hit.
        assertEquals(20, alex.getHealth());
        // Alex in another world is passed over, with no error
        steve.setHealth(20);
        // A newly created world, so Alex can no longer be compared by distance and must be skipped
        // rather than cause an error.
        alex.teleport(new Location(new World("nether"), 0.5, 64, 0.5));
        server.tick(40);
        assertEquals(steve, bob.getTarget());
        // A name that matches no online player leaves the list empty, and the command refuses it.
        assertEquals("[FightBot] No valid targets.", run("/fightbot target Bob Nobody"));
    }

    @Test
    void allBotsOrAGroupsBotsAreSetOnPlayers() {
        // Three unnamed bots plus Bob make the four counted by the target all command below.
        run("/fightbot spawn 3");
        run("/fightbot spawn Bob");
        run("/fightbot group create g");
        run("/fightbot group add g Bob");
        // Group names are comma-separated, and the unknown group is passed over without failing,
        // so only Bob in g is counted.
        assertEquals("[FightBot] 1 bots are fighting.", run("/fightbot target group g,nogroup Steve"));
        assertEquals(steve, bot("Bob").getTarget());
        assertEquals("[FightBot] 4 bots are fighting.", run("/fightbot target all Steve"));
        // Non-zombie entities, such as Steve himself, pass through the first half of the test.
        assertTrue(server.getWorld().getEntities().stream()
                .allMatch(e -> !(e instanceof Zombie z) || z.getTarget() == steve));
    }

    @Test
    void groupAgainstGroupBotsHitTheOtherGroups() {
        // Bob spawns at spawn, Ann 6 blocks east of him, and then Steve moves far off so that
        // neither bot is near him.
        run("/fightbot spawn Bob");
        steve.teleport(at(6.5, 64, 0.5));
        run("/fightbot spawn Ann");
        steve.teleport(at(40.5, 64, 40.5));
        ItemStack helmet = item(Material.IRON_HELMET, 1);
        Damageable worn = (Damageable) helmet.getItemMeta();
        worn.setDamage(5);
        helmet.setItemMeta(worn);
        // The helmet starts with 5 points of damage, so the check below can tell whether upkeep
        // mended it during the fight.
        equip("Bob", 0, helmet);
        run("/fightbot group create red");
        run("/fightbot group create blue");
        run("/fightbot group add red Bob");
        run("/fightbot group add blue Ann");
        // green was never created, so the command must fail before any bot is set on another.
        assertEquals("[FightBot] Both groups must exist and hold bots.", run("/fightbot gvg red green"));
        assertEquals("[FightBot] 2 bots are fighting.", run("/fightbot gvg red blue"));
        server.tick(100);
        Zombie bob = bot("Bob"), ann = bot("Ann");
        assertEquals(ann, bob.getTarget());
        assertEquals(bob, ann.getTarget());
        // Bots have 40 health, so anything below 40 means a hit landed.
        assertTrue(bob.getHealth() < 40 && ann.getHealth() < 40, "both were hit");
        assertEquals(20, steve.getHealth());
        // Upkeep mends armour out of combat, so wear of at least 5 shows that the mending is held
        // back while the bot fights.
        assertTrue(damageOf(bob.getEquipment().getHelmet()) >= 5, "a fighting bot's worn helmet is not made whole");
        // neither a quit of a player out of the fight nor renaming a fighter ends it
        server.quit(server.getPlayer("Admin"));
        run("/fightbot rename Ann Zoe");
        server.tick(40);
        // ann still refers to the same entity after the rename, so the target must be unchanged.
        assertEquals(ann, bob.getTarget());
    }

    @Test
    void aPlayersHitLocksTheRoamingBotAndItsRoamingGroupMateOn() {
        // Bob is at spawn; Ann and Cal are spawned 5 blocks east, and only Bob and Ann join the
        // pack.
        run("/fightbot spawn Bob");
        steve.teleport(at(5.5, 64, 0.5));
        run("/fightbot spawn Ann");
        run("/fightbot spawn Cal");
        run("/fightbot group create pack");
        run("/fightbot group add pack Bob");
        run("/fightbot group add pack Ann");
        // Only the two pack members are set roaming; Cal is left as he was.
        assertEquals("[FightBot] 2 bots are roaming.", run("/fightbot roam group pack"));
        assertEquals("[FightBot] No group 'herd'.", run("/fightbot roam group herd"));
        server.tick(5);
        // Roaming means no target of its own choosing, even with Steve beside it.
        assertNull(bot("Bob").getTarget());
        // The hit is dealt directly with no tick after it, so the lock-on must happen while the
        // damage event is handled.
        bot("Bob").damage(1, steve);
        assertEquals(steve, bot("Bob").getTarget());
        assertEquals(steve, bot("Ann").getTarget(), "the roaming group mate joins");
        assertNull(bot("Cal").getTarget(), "a bot outside the group stays out");
    }

    @Test
    void aPlayerWhoQuitsIsDroppedAsATarget() {
        // Alex stands 3 blocks from both bots, so they reach him within the first ticks.
        Player alex = server.join("Alex", at(3.5, 64, 0.5));
        run("/fightbot spawn Bob");
        run("/fightbot spawn Ann");
        run("/fightbot target Bob Alex");
        run("/fightbot target Ann Alex Steve");
        server.tick(3);
        // Quitting is handled at once; the following assertions run before any further tick.
        server.quit(alex);
        Zombie bob = bot("Bob");
        assertNull(bob.getTarget());
        // Bob's only target left, so its AI is switched off instead of leaving it to wander.
        assertFalse(bob.hasAI(), "a bot with no other target stops");
        server.tick(25);
        // Ann keeps Steve from its list and takes him up within 25 ticks.
        assertEquals(steve, bot("Ann").getTarget(), "a bot with another target goes on");
    }

    @Test
    void aSprintArmsComboHitsOnTopOfTheMobsOwnHits() {
        // With no crits, every hit is exactly attackDamage or attackDamage times comboDamage, so
        // the recorded values can be compared exactly.
        plugin.critChance = 0;
        List<Double> hits = new ArrayList<>();
        // Records the damage of every hit on Steve, whatever the source, for the two contains
        // checks below.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onHit(EntityDamageByEntityEvent e) { if (e.getEntity() == steve) hits.add(e.getDamage()); }
        }, plugin);
        run("/fightbot spawn Bob");
        run("/fightbot target Bob Steve");
        // 200 ticks gives the bot time to sprint and land combo hits as well as plain ones.
        server.tick(200);
        assertTrue(hits.contains(plugin.attackDamage), "the mob's own hits");
        assertTrue(hits.contains(plugin.attackDamage * plugin.comboDamage), "combo hits after a sprint");
    }

    @Test
    void aBotSidestepsLavaAheadAndOpensADoorInItsWay() {
        run("/fightbot spawn Bob");
        steve.teleport(at(8.5, 64, 0.5));
        // Lava at x=2 lies on the straight line from the bot at x=0.5 to Steve at x=8.5.
        server.getWorld().setType(2, 64, 0, Material.LAVA);
        run("/fightbot target Bob Steve");
        server.tick(1);
        Zombie bob = bot("Bob");
        // A sideways speed above 0.3 after a single tick shows the bot moved around the hazard
        // rather than into it.
        assertTrue(Math.abs(bob.getVelocity().getZ()) > 0.3, "strafes beside the lava");

        server.getWorld().setType(2, 64, 0, Material.AIR);
        // Bot and Steve both moved to z=4.5, level with the door, and the bot's speed cleared so
        // that the strafe does not carry over.
        bob.teleport(at(0.5, 64, 4.5));
        bob.setVelocity(new Vector(0, 0, 0));
        steve.teleport(at(8.5, 64, 4.5));
        // a wall with a door in it
        for (int z = 0; z < 10; z++)
            for (int y = 64; y < 66; y++) server.getWorld().setType(1, y, z, z == 4 ? Material.OAK_DOOR : Material.STONE);
        // Twenty ticks lets the bot walk to the wall at x=1 and open the door blocking its
        // straight path.
        server.tick(20);
        assertTrue(doorOpen(), "the door opened");
        // The bot is moved beyond the wall's end at z=9, away from the door, so nothing holds the
        // door open.
        bob.teleport(at(0.5, 64, 10.5));
        server.tick(61);
        // 61 ticks after the bot leaves, the door must have shut by itself.
        assertFalse(doorOpen(), "and closed again");
    }

    /** Either half of the door at (1, 64..65, 4) is open. */
    private boolean doorOpen() {
        // A door is two blocks high; either half may carry the open state, so both are read.
        return ((Openable) server.getWorld().getBlockAt(1, 64, 4).getBlockData()).isOpen()
                || ((Openable) server.getWorld().getBlockAt(1, 65, 4).getBlockData()).isOpen();
    }
}
