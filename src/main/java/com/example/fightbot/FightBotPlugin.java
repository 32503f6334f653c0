/*
 * Holds the plug-in's settings, owns the one FightBotManager, and turns each /fightbot command
 * into a call on it followed by a one-line reply. On enable the config is written out if absent
 * and read into the settings fields, and only then is the manager built and registered for events.
 * On disable every bot is removed. The dispatcher first refuses, for anyone who is not a player,
 * the subcommands that need the sender's location. Each subcommand then either returns false so
 * the server prints the usage line, or answers through reply and returns true.
 */
package com.example.fightbot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: its settings (read from config.yml under each field's name), the manager that
 * owns the bots, and the /fightbot command.
 */
public class FightBotPlugin extends JavaPlugin {

    /**
     * Package-private and not final: loadConfig overwrites every one on each reload, the manager
     * reads them from here, and tests assign them directly between steps.
     */
    List<String> botNames;
    double moveSpeed, attackDamage, comboDamage, critChance;
    double tier1, tier2, tier3, tier4, retreatHealth;
    int axeSlot, foodSlot, webSlot, pearlSlot, bucketSlot, windSlot, maceSlot, elytraSlot;
    boolean useAxeSwap, useCobwebs, usePearls, pearlSelfDamage;
    int pearlCooldownTicks;
    boolean useWaterBucket;
    int webReactionTicks, waterTimeoutTicks;
    double waterPickupRange;
    boolean useMace;
    int maceCooldownTicks, windChainMax;
    double maceBaseDamage, maceFallMult, maceMaxDamage;
    boolean useCrystal, crystalReuseObsidian;
    double crystalPerSecond, crystalBlastRange, crystalHitOwnRange;
    boolean usePotions;
    double potionHealthThreshold;
    boolean gearDurability, replaceBroken;
    int replaceDelayTicks, autoTotemDelay;
    boolean gearMending;
    int mendingReactionTicks, mendingBurst, mendingBurstPause, mendingRepairPerBottle;
    double mendingCps;

    /**
     * Null until onEnable assigns it, which is why onDisable checks it before use.
     */
    private FightBotManager manager;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder only when no file is there yet, so a
        // user's edited file is kept and is what loadConfig then reads.
        saveDefaultConfig();
        loadConfig();
        // Built after loadConfig so that anything the manager reads from the settings while it is
        // being constructed is already filled in.
        manager = new FightBotManager(this);
        // The manager is also the event listener, so its handlers and the command paths share one
        // set of bot state.
        getServer().getPluginManager().registerEvents(manager, this);
    }

    @Override
    public void onDisable() {
        // bots are not saved across restarts
        if (manager != null) manager.removeAll();
    }

    /** Re-reads config.yml from the data folder into the settings fields. */
    void loadConfig() {
        // Drops the cached configuration and parses the file again; without it getConfig would
        // hand back the values from the first load, and /fightbot reload would change nothing.
        reloadConfig();
        FileConfiguration c = getConfig();
        botNames = c.getStringList("botNames");
        moveSpeed = c.getDouble("moveSpeed");
        attackDamage = c.getDouble("attackDamage");
        comboDamage = c.getDouble("comboDamage");
        critChance = c.getDouble("critChance");
        tier1 = c.getDouble("tier1");
        tier2 = c.getDouble("tier2");
        tier3 = c.getDouble("tier3");
        tier4 = c.getDouble("tier4");
        retreatHealth = c.getDouble("retreatHealth");
        axeSlot = c.getInt("axeSlot");
        foodSlot = c.getInt("foodSlot");
        webSlot = c.getInt("webSlot");
        pearlSlot = c.getInt("pearlSlot");
        bucketSlot = c.getInt("bucketSlot");
        windSlot = c.getInt("windSlot");
        maceSlot = c.getInt("maceSlot");
        elytraSlot = c.getInt("elytraSlot");
        useAxeSwap = c.getBoolean("useAxeSwap");
        useCobwebs = c.getBoolean("useCobwebs");
        usePearls = c.getBoolean("usePearls");
        pearlCooldownTicks = c.getInt("pearlCooldownTicks");
        pearlSelfDamage = c.getBoolean("pearlSelfDamage");
        useWaterBucket = c.getBoolean("useWaterBucket");
        webReactionTicks = c.getInt("webReactionTicks");
        waterPickupRange = c.getDouble("waterPickupRange");
        waterTimeoutTicks = c.getInt("waterTimeoutTicks");
        useMace = c.getBoolean("useMace");
        maceCooldownTicks = c.getInt("maceCooldownTicks");
        maceBaseDamage = c.getDouble("maceBaseDamage");
        maceFallMult = c.getDouble("maceFallMult");
        maceMaxDamage = c.getDouble("maceMaxDamage");
        windChainMax = c.getInt("windChainMax");
        useCrystal = c.getBoolean("useCrystal");
        crystalPerSecond = c.getDouble("crystalPerSecond");
        crystalBlastRange = c.getDouble("crystalBlastRange");
        crystalHitOwnRange = c.getDouble("crystalHitOwnRange");
        crystalReuseObsidian = c.getBoolean("crystalReuseObsidian");
        usePotions = c.getBoolean("usePotions");
        potionHealthThreshold = c.getDouble("potionHealthThreshold");
        gearDurability = c.getBoolean("gearDurability");
        replaceBroken = c.getBoolean("replaceBroken");
        replaceDelayTicks = c.getInt("replaceDelayTicks");
        autoTotemDelay = c.getInt("autoTotemDelay");
        gearMending = c.getBoolean("gearMending");
        mendingReactionTicks = c.getInt("mendingReactionTicks");
        mendingBurst = c.getInt("mendingBurst");
        mendingBurstPause = c.getInt("mendingBurstPause");
        mendingCps = c.getDouble("mendingCps");
        mendingRepairPerBottle = c.getInt("mendingRepairPerBottle");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /fightbot has no subcommand; false makes the server show the usage line.
        if (args.length == 0) return false;
        final FightBotManager m = manager;
        final String sub = args[0].toLowerCase();
        // A console or command block gets null here, and the check below keeps every branch that
        // needs a position from ever seeing that null.
        final Location here = sender instanceof Player p ? p.getLocation() : null;
        // these place or move bots where the player stands
        if (here == null && (sub.equals("spawn") || sub.equals("tp") || (sub.equals("patrol") && args.length > 1
                && args[1].equalsIgnoreCase("add")))) {
            // Only spawn, tp and patrol add are refused; every other patrol action and all the
            // remaining subcommands work from the console.
            reply(sender, "Only a player can do that.");
            return true;
        }
        switch (sub) {
            case "spawn": {
                // An all-digit second word is read as a count, not a name, so /fightbot spawn 3
                // runs the loop for i = 0, 1, 2, each time with a random name.
                if (args.length > 1 && args[1].matches("\\d+")) {
                    int count = Integer.parseInt(args[1]);
                    List<String> made = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        String name = m.randomName();
                        // The three-argument spawnBot counts as a success only when it returns
                        // null; failed names are left out, so the reply reports how many were
                        // made, not how many were asked for.
                        if (m.spawnBot(name, here, i) == null) made.add(name);
                    }
                    return reply(sender, "Spawned " + made.size() + " bots: " + String.join(", ", made));
                }
                String name = args.length > 1 ? args[1] : m.randomName();
                // A non-null result is the error text shown to the sender in place of the success
                // line.
                String err = m.spawnBot(name, here);
                return reply(sender, err != null ? err : "Spawned " + name + ".");
            }
            case "remove":
                if (args.length != 2) return false;
                // The word all is checked first and ignoring case, so it always means every bot.
                if (args[1].equalsIgnoreCase("all")) { m.removeAll(); return reply(sender, "Removed all bots."); }
                return reply(sender, m.removeBot(args[1]) ? "Removed " + args[1] + "." : "No bot named '" + args[1] + "'.");
            case "list": {
                List<String> names = m.getBotNames();
                return reply(sender, names.isEmpty() ? "No bots." : "Bots (" + names.size() + "): " + String.join(", ", names));
            }
            case "target": {
                // With group, the names come from args[2] split on commas and the players from
                // args[3] onward, for example target group red,blue A B; otherwise args[1] is a
                // bot name or all, and the players start at args[2].
                boolean group = args.length > 1 && args[1].equalsIgnoreCase("group");
                int first = group ? 3 : 2;
                // At least one player name must follow; otherwise the usage line is shown.
                if (args.length <= first) return false;
                List<Player> players = new ArrayList<>();
                for (String n : Arrays.copyOfRange(args, first, args.length)) {
                    Player p = Bukkit.getPlayer(n);
                    // Names of players who are not online are skipped without a word; only when
                    // none of them resolve does the sender get an error.
                    if (p != null) players.add(p);
                }
                if (players.isEmpty()) return reply(sender, "No valid targets.");
                if (group) return reply(sender, m.setTargetGroups(Arrays.asList(args[2].split(",")), players) + " bots are fighting.");
                if (args[1].equalsIgnoreCase("all")) return reply(sender, m.setTargetAll(players) + " bots are fighting.");
                String err = m.setTarget(args[1], players);
                return reply(sender, err != null ? err : args[1] + " is fighting.");
            }
            case "stop":
                if (args.length != 2) return false;
                return reply(sender, m.stopFighting(args[1]) ? args[1] + " stopped fighting." : "No bot named '" + args[1] + "'.");
            case "gvg": {
                if (args.length != 3) return false;
                int n = m.setGroupVsGroup(args[1], args[2]);
                // A count of zero stands for the error case, so the reply explains instead of
                // reporting zero bots.
                return reply(sender, n == 0 ? "Both groups must exist and hold bots." : n + " bots are fighting.");
            }
            case "reload":
                // Goes through the manager rather than calling loadConfig here, so the manager can
                // apply the new values to what it owns.
                m.reloadPluginConfig();
                return reply(sender, "Settings reloaded.");
            case "clone": {
                if (args.length < 2 || args.length > 3) return false;
                // The name of the copy is optional; without it a random one is drawn.
                String name = args.length == 3 ? args[2] : m.randomName();
                String err = m.cloneBot(args[1], name);
                return reply(sender, err != null ? err : "Cloned " + args[1] + " as " + name + ".");
            }
            case "rename": {
                if (args.length != 3) return false;
                String err = m.renameBot(args[1], args[2]);
                return reply(sender, err != null ? err : "Renamed " + args[1] + " to " + args[2] + ".");
            }
            case "group":
                return group(sender, m, args);
            case "roam":
                if (args.length == 3 && args[1].equalsIgnoreCase("group")) {
                    // A negative count signals an unknown group, while zero is a valid answer for
                    // a group that exists.
                    int n = m.roamGroup(args[2]);
                    return reply(sender, n < 0 ? "No group '" + args[2] + "'." : n + " bots are roaming.");
                }
                if (args.length != 2) return false;
                if (args[1].equalsIgnoreCase("all")) return reply(sender, m.roamAll() + " bots are roaming.");
                String roamErr = m.roamBot(args[1]);
                return reply(sender, roamErr != null ? roamErr : args[1] + " is roaming.");
            case "patrol":
                return patrol(sender, m, args, here);
            case "tp":
                if (args.length == 3 && args[1].equalsIgnoreCase("group")) {
                    // here is not null on this path, because tp from a non-player was refused
                    // before the switch.
                    int n = m.teleportGroupBots(args[2], here);
                    return reply(sender, n < 0 ? "No group '" + args[2] + "'." : "Teleported " + n + " bots.");
                }
                if (args.length != 2) return false;
                if (args[1].equalsIgnoreCase("all")) return reply(sender, "Teleported " + m.teleportAllBots(here) + " bots.");
                String tpErr = m.teleportBot(args[1], here);
                return reply(sender, tpErr != null ? tpErr : "Teleported " + args[1] + ".");
            default:
                return false;
        }
    }

    /**
     * Takes list with no further word, create, delete and members with one group name, and rename,
     * add and remove with exactly a group and one more word; ops that match none of these end up
     * returning false.
     */
    private boolean group(CommandSender sender, FightBotManager m, String[] args) {
        if (args.length < 2) return false;
        String op = args[1].toLowerCase();
        if (op.equals("list")) {
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : m.getGroups().entrySet())
                out.add(e.getKey() + " (" + e.getValue().size() + ")");
            return reply(sender, out.isEmpty() ? "No groups." : "Groups: " + String.join(", ", out));
        }
        if (args.length < 3) return false;
        String g = args[2], err;
        switch (op) {
            case "create": err = m.createGroup(g); return reply(sender, err != null ? err : "Group " + g + " created.");
            case "delete": return reply(sender, m.deleteGroup(g) ? "Group " + g + " deleted." : "No group '" + g + "'.");
            case "members":
                if (!m.groupExists(g)) return reply(sender, "No group '" + g + "'.");
                return reply(sender, g + ": " + String.join(", ", m.getGroupMembers(g)));
            // The ops that need a fourth word fall through to the second switch; create, delete
            // and members ignore any extra words.
            default: break;
        }
        if (args.length != 4) return false;
        switch (op) {
            case "rename": err = m.renameGroup(g, args[3]); return reply(sender, err != null ? err : "Group " + g + " renamed to " + args[3] + ".");
            // The command gives the group first and the bot second, for example group add red Bob,
            // but addToGroup takes the bot first.
            case "add": err = m.addToGroup(args[3], g); return reply(sender, err != null ? err : args[3] + " joined " + g + ".");
            case "remove": err = m.removeFromGroup(args[3], g); return reply(sender, err != null ? err : args[3] + " left " + g + ".");
            default: return false;
        }
    }

    private boolean patrol(CommandSender sender, FightBotManager m, String[] args, Location here) {
        // Every patrol action takes exactly an action and a bot name.
        if (args.length != 3) return false;
        String bot = args[2], err;
        switch (args[1].toLowerCase()) {
            case "add":
                // here is guaranteed non-null only for add, the one patrol action the earlier
                // check covers.
                err = m.addPatrolPoint(bot, here);
                // The waypoint number is the list size read after the add, so the first add
                // reports Waypoint 1.
                return reply(sender, err != null ? err : "Waypoint " + m.getPatrolPoints(bot).size() + " added for " + bot + ".");
            case "clear": err = m.clearPatrolPoints(bot); return reply(sender, err != null ? err : "Waypoints of " + bot + " cleared.");
            case "start": err = m.startPatrol(bot); return reply(sender, err != null ? err : bot + " is patrolling.");
            case "stop": return reply(sender, m.stopPatrol(bot) ? bot + " stopped patrolling." : bot + " was not patrolling.");
            case "list": {
                List<String> out = new ArrayList<>();
                for (Location l : m.getPatrolPoints(bot))
                    out.add(String.format("%.1f %.1f %.1f", l.getX(), l.getY(), l.getZ()));
                return reply(sender, out.isEmpty() ? "No patrol points for " + bot + "." : "Waypoints of " + bot + ": " + String.join("; ", out));
            }
            default: return false;
        }
    }

    /**
     * Always returns true, which tells the server the command was handled, so callers can return
     * reply(...) directly without the usage line also appearing.
     */
    private static boolean reply(CommandSender sender, String message) {
        sender.sendMessage(FightBotManager.PREFIX + message);
        return true;
    }
}
