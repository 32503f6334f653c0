// Stand-in for the server API: a player with a name, game mode, blocking flag, open inventory,
// item cooldowns and the messages sent to it.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean blocking, online = true;
    private Inventory open;
    private final Map<Material, Integer> cooldowns = new HashMap<>();
    /** Every message sent to this player, oldest first. */
    public final List<String> messages = new ArrayList<>();

    public Player(String name) {
        super(20, 0.1, 1);
        this.name = name;
        // Each player gets the UUID that an offline-mode server derives from the name; a server in
        // online mode would give the account's own UUID instead.
        setUniqueId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
    }

    public String getName() { return name; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public boolean isBlocking() { return blocking && getCooldown(Material.SHIELD) == 0; }
    public void setBlocking(boolean blocking) { this.blocking = blocking; }
    public void setCooldown(Material m, int ticks) { cooldowns.put(m, ticks); }
    public int getCooldown(Material m) { return cooldowns.getOrDefault(m, 0); }
    public Inventory getOpenInventory() { return open; }
    public void openInventory(Inventory inv) { open = inv; }

    public void closeInventory() {
        if (open == null) return;
        open = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this));
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Bukkit.getServer().deliver(this, message);
    }

    @Override
    protected boolean blocks() { return isBlocking(); }

    @Override
    public void tick() {
        cooldowns.replaceAll((m, t) -> Math.max(0, t - 1));
        super.tick();
    }
}
