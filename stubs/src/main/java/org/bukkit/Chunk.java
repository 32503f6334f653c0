// Stand-in for the server API: a 16x16 column of the world that plug-ins can hold loaded.
package org.bukkit;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.plugin.Plugin;

public class Chunk {
    private final World world;
    private final int x, z;
    private final Set<Plugin> tickets = new HashSet<>();

    Chunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean addPluginChunkTicket(Plugin plugin) { return tickets.add(plugin); }
    public boolean removePluginChunkTicket(Plugin plugin) { return tickets.remove(plugin); }
    public Set<Plugin> getPluginChunkTickets() { return Set.copyOf(tickets); }
}
