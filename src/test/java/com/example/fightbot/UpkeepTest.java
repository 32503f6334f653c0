/*
 * Checks what the plug-in keeps up for a bot on its timers and what its listeners shield the bot
 * from. The tests cover hiding the name and disguise while invisible, restoring a lost disguise,
 * restocking pearls, picking up ground items, holding a chunk ticket, and mending armour out of
 * combat. They also cover blocking daylight burning, flesh drops and drowned conversion, keeping
 * the stronger of two potion effects, and playing a player's hurt sound. Most checks run after
 * ticks of the server; the event checks call listeners directly through the plugin manager and
 * read isCancelled.
 */
package com.example.fightbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.PlayerDisguise;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

/** What the timers keep up for every bot, and what the listeners protect it from. */
class UpkeepTest extends PluginTest {

    @Test
    void invisibilityHidesTheNameAndDisguiseUntilItEnds() {
        run("/fightbot spawn Bob");
        Zombie bob = bot("Bob");
        server.tick(5);
        // Forty ticks of invisibility; the next 5 ticks let upkeep notice it.
        bob.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 40, 0, false, true));
        server.tick(5);
        PlayerDisguise d = (PlayerDisguise) DisguiseAPI.getDisguise(bob);
        assertTrue(d.getWatcher().isInvisible());
        assertFalse(d.isNameVisible());
        assertFalse(bob.isCustomNameVisible());
        // The bot is on this team under both its UUID and its shown name, and the team hides name
        // tags.
        Team team = Bukkit.getScoreboardManager().getMainScoreboard().getTeam("fightbot_invis");
        assertEquals(Team.OptionStatus.NEVER, team.getOption(Team.Option.NAME_TAG_VISIBILITY));
        assertTrue(team.hasEntry(bob.getUniqueId().toString()) && team.hasEntry("Bob"));
        // Forty-five ticks have passed since the effect began, so it has ended and everything
        // hidden must be shown again.
        server.tick(40);
        d = (PlayerDisguise) DisguiseAPI.getDisguise(bob);
        assertFalse(d.getWatcher().isInvisible());
        // The custom name comes back with its colour prefix.
        assertEquals("\u00a7fBob", bob.getCustomName());
        // Only the name entry is checked as removed after the effect ends.
        assertFalse(team.hasEntry("Bob"));
    }

    @Test
    void upkeepRestoresTheDisguiseRestocksPicksUpHoldsTheChunkAndMendsArmour() {
        run("/fightbot spawn Bob");
        ItemStack helmet = item(Material.IRON_HELMET, 1);
        Damageable worn = (Damageable) helmet.getItemMeta();
        // 100 points of damage, which upkeep must mend fully.
        worn.setDamage(100);
        helmet.setItemMeta(worn);
        // Four pearls in storage slot 20, none yet in the pearl slot.
        equip("Bob", 0, helmet, 20, item(Material.ENDER_PEARL, 4));
        Zombie bob = bot("Bob");
        // Strips the disguise so that upkeep must put it back.
        DisguiseAPI.undisguiseToAll(bob);
        server.getWorld().dropItemNaturally(bob.getLocation(), item(Material.DIRT, 2));
        // Eighty ticks lets every upkeep timer run at least once.
        server.tick(80);
        assertTrue(DisguiseAPI.isDisguised(bob), "a lost disguise comes back");
        assertEquals(0, damageOf(bob.getEquipment().getHelmet()), "armour kept whole out of combat");
        assertTrue(groundItems().isEmpty(), "the ground item was picked up");
        Inventory gui = screen("Bob");
        // All 4 pearls moved from slot 20 into the pearl slot, leaving slot 20 empty.
        assertEquals(4, gui.getItem(plugin.pearlSlot).getAmount(), "the pearl slot was restocked");
        assertNull(gui.getItem(20));
        // The picked-up dirt lands in slot 14 of the screen.
        assertEquals(Material.DIRT, gui.getItem(14).getType());
        Chunk chunk = bob.getLocation().getChunk();
        assertTrue(chunk.getPluginChunkTickets().contains(plugin));
        run("/fightbot remove Bob");
        // Removing the bot must release the chunk it held.
        assertFalse(chunk.getPluginChunkTickets().contains(plugin), "the ticket goes with the bot");
    }

    @Test
    void botsDoNotBurnConvertOrDropFleshKeepStrongerEffectsAndSoundHurt() {
        run("/fightbot spawn Bob");
        Zombie bob = bot("Bob");
        EntityCombustEvent daylight = new EntityCombustEvent(bob);
        // Burning with no attacker is cancelled.
        server.getPluginManager().callEvent(daylight);
        assertTrue(daylight.isCancelled());
        EntityCombustEvent byEntity = new EntityCombustByEntityEvent(bob);
        server.getPluginManager().callEvent(byEntity);
        assertFalse(byEntity.isCancelled(), "fire from an attacker still burns");

        bob.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 200, 1, false, true));
        // A longer but weaker Strength is added after Strength II.
        bob.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 400, 0, false, true));
        // Amplifier 1 shows that the stronger effect was kept over the longer one.
        assertEquals(1, bob.getPotionEffect(PotionEffectType.STRENGTH).getAmplifier());

        EntityDropItemEvent flesh = new EntityDropItemEvent(bob,
                server.getWorld().dropItemNaturally(bob.getLocation(), item(Material.ROTTEN_FLESH, 1)));
        server.getPluginManager().callEvent(flesh);
        assertTrue(flesh.isCancelled());

        // An 8-block drop, enough to cause fall damage within 40 ticks.
        bob.teleport(bob.getLocation().add(0, 8, 0));
        server.getWorld().sounds.clear();
        server.tick(40);
        assertTrue(bob.getHealth() < 40, "fall damage");
        // Hurt bots play the player hurt sound.
        assertTrue(server.getWorld().sounds.contains(Sound.ENTITY_PLAYER_HURT));

        EntityTransformEvent drown = new EntityTransformEvent(bob, EntityTransformEvent.TransformReason.DROWNED);
        server.getPluginManager().callEvent(drown);
        // The conversion itself is cancelled; the bot is killed and a death message is sent.
        assertTrue(drown.isCancelled());
        assertTrue(bob.isDead(), "a drowned conversion kills the bot instead");
        assertTrue(steve.messages.contains("\u00a7fBob drowned"));
    }
}
