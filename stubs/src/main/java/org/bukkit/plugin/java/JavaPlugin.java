// Stand-in for the server API: the base of a plug-in's main class; its data folder is
// plugins/<name>/ and its config.yml falls back on the one in its jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    /** Called by the host before onEnable. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {}
    public void onDisable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override
    public String getName() { return name; }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return Logger.getLogger(name); }

    /**
     * A jar without config.yml throws IllegalStateException here, where Bukkit's saveResource
     * throws IllegalArgumentException.
     */
    public void saveDefaultConfig() {
        File f = new File(dataFolder, "config.yml");
        if (f.exists()) return;
        try (InputStream in = resource()) {
            dataFolder.mkdirs();
            Files.copy(in, f.toPath());
        } catch (IOException e) { throw new IllegalStateException("Cannot save config.yml", e); }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit, which loads no defaults when the jar has no config.yml and logs a config file
     * it cannot read, this throws IllegalStateException in those cases.
     */
    public void reloadConfig() {
        try (Reader defaults = new InputStreamReader(resource(), StandardCharsets.UTF_8)) {
            File f = new File(dataFolder, "config.yml");
            config = f.exists() ? FileConfiguration.load(Files.newBufferedReader(f.toPath())) : new FileConfiguration();
            config.setDefaults(FileConfiguration.load(defaults));
        } catch (IOException e) { throw new IllegalStateException("Cannot read config.yml", e); }
    }

    private InputStream resource() {
        InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml");
        if (in == null) throw new IllegalStateException("No config.yml in the plug-in");
        return in;
    }
}
