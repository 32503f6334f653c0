// Stand-in for the game server: one flat world, its players and entities, the scheduler, the
// events, and the plug-in loaded from the plugin.yml on the class path. The host calls tick().
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File pluginsFolder;
    private final World world = new World("world");
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private JavaPlugin plugin;
    private Map<String, Map<String, Object>> commands = Map.of();
    /** Errors that tasks and listeners threw, oldest first. */
    public final List<Throwable> errors = new ArrayList<>();
    /** Sees every message sent to a player (the console prints them). */
    public BiConsumer<Player, String> onMessage = (p, m) -> {};

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.server = this;
    }

    public World getWorld() { return world; }
    public Location getSpawn() { return new Location(world, 0.5, World.GROUND, 0.5); }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }
    public Player getPlayer(UUID id) { return online.get(id); }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    public Player getPlayer(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Reads plugin.yml from the class path, creates its main class and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws Exception {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Map<String, Object> desc;
        try (InputStream in = cl.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the class path");
            desc = new Yaml().load(in);
        }
        String name = (String) desc.get("name");
        if (desc.get("commands") != null) commands = (Map<String, Map<String, Object>>) desc.get("commands");
        plugin = (JavaPlugin) Class.forName((String) desc.get("main"), true, cl).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugin() {
        if (plugin != null) plugin.onDisable();
        plugin = null;
    }

    public Player join(String name, Location at) {
        Player p = new Player(name);
        p.place(at.clone());
        online.put(p.getUniqueId(), p);
        world.addEntity(p);
        return p;
    }

    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        online.remove(p.getUniqueId());
        p.setOnline(false);
        p.remove();
    }

    /** Runs "/name args..." for a player; a false answer shows the command's usage line. */
    public void dispatchCommand(Player sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        Map<String, Object> c = commands.get(words[0].toLowerCase());
        if (c == null || plugin == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return; }
        String usage = c.get("usage") == null ? null : String.valueOf(c.get("usage"));
        boolean ok = plugin.onCommand(sender, new Command(words[0].toLowerCase()), words[0],
                Arrays.copyOfRange(words, 1, words.length));
        if (!ok && usage != null) sender.sendMessage(usage.replace("<command>", words[0]));
    }

    public void tick() {
        world.tick();
        scheduler.tick();
    }

    public void tick(int n) { for (int i = 0; i < n; i++) tick(); }

    public void deliver(Player p, String message) { onMessage.accept(p, message); }

    /** Logs an error a task or listener threw and keeps it for the host. */
    public void report(Throwable e) {
        errors.add(e);
        e.printStackTrace();
    }
}
