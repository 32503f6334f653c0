/*
 * Types /fightbot commands as a player would and compares the replies, without colour codes,
 * against the exact text, then checks the effect on the bot zombies and on the config in the data
 * folder. Each test starts from the player steve standing in an empty world and uses the
 * PluginTest helpers to find bots by name, equip them and advance ticks.
 */
package com.example.fightbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;

/** /fightbot as a player types it, through the plug-in as the stand-in loads it. */
class CommandTest extends PluginTest {

    @Test
    void spawnsByNameAndByCountAndRefusesATakenName() {
        assertEquals("[FightBot] Spawned Bob.", run("/fightbot spawn Bob"));
        Zombie bob = bot("Bob");
        assertNotNull(bob);
        // A new bot starts at 40 health, not the 20 of a plain zombie.
        assertEquals(40.0, bob.getHealth());
        assertEquals(plugin.moveSpeed, bob.getAttribute(Attribute.MOVEMENT_SPEED).getValue());
        assertTrue(run("/fightbot spawn 3").startsWith("[FightBot] Spawned 3 bots: "));
        assertTrue(run("/fightbot list").startsWith("[FightBot] Bots (4): "));
        // The lower-case spelling is refused, so names are compared ignoring case.
        assertEquals("[FightBot] A bot named 'bob' already exists.", run("/fightbot spawn bob"));
    }

    @Test
    void listsBotsInNameOrder() {
        assertEquals("[FightBot] No bots.", run("/fightbot list"));
        run("/fightbot spawn Zed");
        run("/fightbot spawn Amy");
        // Amy is listed first although it was spawned second: the list is sorted by name, not by
        // order of creation.
        assertEquals("[FightBot] Bots (2): Amy, Zed", run("/fightbot list"));
    }

    @Test
    void removesOneBotAllBotsAndRefusesAnUnknownOne() {
        run("/fightbot spawn Bob");
        run("/fightbot spawn Ann");
        Zombie bob = bot("Bob");
        assertEquals("[FightBot] Removed Bob.", run("/fightbot remove Bob"));
        assertFalse(bob.isValid());
        // A removed name can no longer be found, so the second remove gets the unknown-bot reply.
        assertEquals("[FightBot] No bot named 'Bob'.", run("/fightbot remove Bob"));
        assertEquals("[FightBot] Removed all bots.", run("/fightbot remove all"));
        assertEquals("[FightBot] No bots.", run("/fightbot list"));
        assertNull(bot("Ann"));
    }

    @Test
    void stopEndsAFightAndRefusesAnUnknownBot() {
        run("/fightbot spawn Bob");
        run("/fightbot target Bob Steve");
        Zombie bob = bot("Bob");
        assertEquals(steve, bob.getTarget());
        assertEquals("[FightBot] Bob stopped fighting.", run("/fightbot stop Bob"));
        assertNull(bob.getTarget());
        // Stopping clears the target and also turns the zombie's AI off, so it does not go on to
        // pick a target of its own.
        assertFalse(bob.hasAI());
        assertEquals("[FightBot] No bot named 'Nobody'.", run("/fightbot stop Nobody"));
    }

    @Test
    void reloadReadsTheDataFolderConfig() throws Exception {
        Path config = new File(pluginsFolder, "FightBot/config.yml").toPath();
        // Edits the text of the copied default file; if it did not contain exactly moveSpeed: 0.25
        // the replace would change nothing and the assertion after the reload would fail.
        Files.writeString(config, Files.readString(config).replace("moveSpeed: 0.25", "moveSpeed: 0.4"));
        // Editing the file alone changes nothing until the reload command runs.
        assertEquals(0.25, plugin.moveSpeed);
        assertEquals("[FightBot] Settings reloaded.", run("/fightbot reload"));
        assertEquals(0.4, plugin.moveSpeed);
        run("/fightbot spawn Bob");
        // A bot spawned after the reload gets the new speed as its movement attribute.
        assertEquals(0.4, bot("Bob").getAttribute(Attribute.MOVEMENT_SPEED).getValue());
    }

    @Test
    void clonesABotWithItsGearAndRefusesATakenName() {
        run("/fightbot spawn Bob");
        equip("Bob", 5, item(org.bukkit.Material.IRON_SWORD, 1), 20, item(org.bukkit.Material.BREAD, 5));
        assertEquals("[FightBot] Cloned Bob as Rob.", run("/fightbot clone Bob Rob"));
        Zombie rob = bot("Rob");
        assertEquals(org.bukkit.Material.IRON_SWORD, rob.getEquipment().getItemInMainHand().getType());
        // The copy stands about 1.5 blocks along x from its source, within 0.5.
        assertEquals(1.5, rob.getLocation().getX() - bot("Bob").getLocation().getX(), 0.5);
        assertEquals("[FightBot] A bot named 'Rob' already exists.", run("/fightbot clone Bob Rob"));
        assertTrue(run("/fightbot clone Bob").startsWith("[FightBot] Cloned Bob as "));
        // a clone of a bot that is eating holds the sword, not the food
        equip("Bob", 7, item(org.bukkit.Material.GOLDEN_APPLE, 1));
        // Same eating setup as in BotLifeTest: health under 40, then wait until the golden apple
        // is shown in the main hand.
        bot("Bob").setHealth(22);
        run("/fightbot target Bob Steve");
        tickUntil(() -> bot("Bob").getEquipment().getItemInMainHand().getType() == org.bukkit.Material.GOLDEN_APPLE);
        run("/fightbot clone Bob Eve");
        assertEquals(org.bukkit.Material.IRON_SWORD, bot("Eve").getEquipment().getItemInMainHand().getType());
    }

    @Test
    void renamesABotAndRefusesATakenName() {
        run("/fightbot spawn Bob");
        run("/fightbot spawn Ann");
        Zombie z = bot("Bob");
        assertEquals("[FightBot] Renamed Bob to Max.", run("/fightbot rename Bob Max"));
        // Renaming keeps the same zombie and only changes the name it is looked up by.
        assertEquals(z, bot("Max"));
        // The shown name carries the white colour code in front of the new name.
        assertEquals("\u00a7fMax", z.getCustomName());
        assertEquals("[FightBot] A bot named 'Ann' already exists.", run("/fightbot rename Max Ann"));
        assertEquals("[FightBot] Bots (2): Ann, Max", run("/fightbot list"));
    }

    @Test
    void groupsAreCreatedFilledListedRenamedAndDeleted() {
        run("/fightbot spawn Bob");
        assertEquals("[FightBot] Group red created.", run("/fightbot group create red"));
        // Group names clash ignoring case, just as bot names do.
        assertEquals("[FightBot] Group 'RED' already exists.", run("/fightbot group create RED"));
        assertEquals("[FightBot] Bob joined red.", run("/fightbot group add red Bob"));
        assertEquals("[FightBot] No bot 'Ghost'.", run("/fightbot group add red Ghost"));
        assertEquals("[FightBot] red: Bob", run("/fightbot group members red"));
        assertEquals("[FightBot] Group red renamed to blue.", run("/fightbot group rename red blue"));
        assertEquals("[FightBot] Groups: blue (1)", run("/fightbot group list"));
        // After a rename the old name is gone entirely, with no alias left behind.
        assertEquals("[FightBot] No group 'red'.", run("/fightbot group members red"));
        assertEquals("[FightBot] Bob left blue.", run("/fightbot group remove blue Bob"));
        assertEquals("[FightBot] 'Bob' is not in group 'blue'.", run("/fightbot group remove blue Bob"));
        assertEquals("[FightBot] Group blue deleted.", run("/fightbot group delete blue"));
        assertEquals("[FightBot] No group 'blue'.", run("/fightbot group delete blue"));
    }

    @Test
    void patrolWaypointsAreAddedListedAndWalked() {
        run("/fightbot spawn Bob");
        // Starting a patrol with no waypoints is refused, and the reply names the command that
        // adds one.
        assertEquals("[FightBot] No patrol points set for 'Bob'. Use /fightbot patrol add <bot> first.",
                run("/fightbot patrol start Bob"));
        // A waypoint is taken from where the sending player stands, so the player moves there
        // first.
        steve.teleport(at(10.5, 64, 0.5));
        assertEquals("[FightBot] Waypoint 1 added for Bob.", run("/fightbot patrol add Bob"));
        assertEquals("[FightBot] Waypoints of Bob: 10.5 64.0 0.5", run("/fightbot patrol list Bob"));
        steve.teleport(at(0.5, 64, 20.5));
        assertEquals("[FightBot] Bob is patrolling.", run("/fightbot patrol start Bob"));
        server.tick(200);
        // After 200 ticks the bot has moved from its spawn point near x 0.5 to past x 8 on its way
        // to the waypoint at x 10.5.
        assertTrue(bot("Bob").getLocation().getX() > 8, "walked to the first waypoint");
        assertEquals("[FightBot] Bob stopped patrolling.", run("/fightbot patrol stop Bob"));
        assertEquals("[FightBot] Waypoints of Bob cleared.", run("/fightbot patrol clear Bob"));
    }

    @Test
    void teleportsOneBotAllBotsAndAGroup() {
        run("/fightbot spawn 3");
        run("/fightbot spawn Bob");
        run("/fightbot group create g");
        run("/fightbot group add g Bob");
        steve.teleport(at(30.5, 64, 30.5));
        assertEquals("[FightBot] Teleported Bob.", run("/fightbot tp Bob"));
        assertEquals(30.5, bot("Bob").getLocation().getX());
        assertEquals("[FightBot] No bot named 'Ghost'.", run("/fightbot tp Ghost"));
        steve.teleport(at(-20.5, 64, 0.5));
        // Only one bot is in group g, although four bots exist: three with random names plus the
        // named one.
        assertEquals("[FightBot] Teleported 1 bots.", run("/fightbot tp group g"));
        assertEquals("[FightBot] No group 'h'.", run("/fightbot tp group h"));
        // tp all moves all four bots, which is why the last position is read from a bot that was
        // not in the group.
        assertEquals("[FightBot] Teleported 4 bots.", run("/fightbot tp all"));
        Location l = bot("Bob").getLocation();
        assertEquals(-20.5, l.getX());
    }

    @Test
    void aWrongCallShowsTheUsageLine() {
        // Both calls end in a false return, so the server answers with the usage line instead of a
        // plug-in reply.
        assertTrue(run("/fightbot").startsWith("/fightbot <spawn|remove|list"));
        assertTrue(run("/fightbot rename Bob").startsWith("/fightbot <spawn"));
    }
}
