package com.example.fightbot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.PlayerDisguise;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in loaded by the stand-in server from its plugin.yml, with Steve online at spawn. */
abstract class PluginTest {
    @TempDir
    File pluginsFolder;
    Server server;
    FightBotPlugin plugin;
    Player steve;

    @BeforeEach
    void startServer() throws Exception {
        server = new Server(pluginsFolder);
        plugin = (FightBotPlugin) server.loadPlugin();
        steve = server.join("Steve", server.getSpawn());
    }

    @AfterEach
    void stopServer() {
        server.disablePlugin();
        assertEquals(List.of(), server.errors, "tasks and listeners ran without errors");
    }

    /** Runs a command as the player and returns the last reply, colours stripped. */
    String run(Player p, String command) {
        server.dispatchCommand(p, command);
        return ChatColor.stripColor(p.messages.get(p.messages.size() - 1));
    }

    String run(String command) { return run(steve, command); }

    /** The zombie disguised as the named bot, or null. */
    Zombie bot(String name) {
        for (Entity e : server.getWorld().getEntities())
            if (e instanceof Zombie z && z.isValid() && DisguiseAPI.getDisguise(z) instanceof PlayerDisguise d
                    && d.getName().equals(name)) return z;
        return null;
    }

    Location at(double x, double y, double z) { return new Location(server.getWorld(), x, y, z); }

    /** The bot's equipment screen, opened by a creative player as in game. */
    Inventory screen(String name) {
        Player p = server.getPlayer("Admin") != null ? server.getPlayer("Admin") : server.join("Admin", at(40.5, 64, 40.5));
        p.setGameMode(GameMode.CREATIVE);
        server.getPluginManager().callEvent(new PlayerInteractEntityEvent(p, bot(name)));
        return p.getOpenInventory();
    }

    /** Opens the bot's equipment screen, fills it and closes it, which saves it. */
    void equip(String name, Object... slotsAndItems) {
        Inventory gui = screen(name);
        for (int i = 0; i < slotsAndItems.length; i += 2)
            gui.setItem((Integer) slotsAndItems[i], (ItemStack) slotsAndItems[i + 1]);
        server.getPlayer("Admin").closeInventory();
    }

    /** Ticks until done holds, 100 ticks at the most; returns how many it took. */
    int tickUntil(BooleanSupplier done) {
        int n = 0;
        for (; n < 100 && !done.getAsBoolean(); n++) server.tick();
        return n;
    }

    static ItemStack item(Material m, int amount) { return new ItemStack(m, amount); }

    static int damageOf(ItemStack it) { return ((Damageable) it.getItemMeta()).getDamage(); }

    List<Item> groundItems() {
        return server.getWorld().getEntities().stream().filter(e -> e instanceof Item && e.isValid()).map(e -> (Item) e).toList();
    }
}
