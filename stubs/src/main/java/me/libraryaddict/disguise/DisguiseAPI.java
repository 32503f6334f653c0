// Stand-in for the disguise plug-in's API: remembers each entity's disguise.
package me.libraryaddict.disguise;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.libraryaddict.disguise.disguisetypes.Disguise;

import org.bukkit.entity.Entity;

public final class DisguiseAPI {
    private static final Map<UUID, Disguise> DISGUISES = new HashMap<>();

    private DisguiseAPI() {}

    /**
     * Only stores the disguise; the plug-in also shows it to all players.
     */
    public static void disguiseToAll(Entity e, Disguise d) { DISGUISES.put(e.getUniqueId(), d); }
    public static boolean undisguiseToAll(Entity e) { return DISGUISES.remove(e.getUniqueId()) != null; }
    public static boolean isDisguised(Entity e) { return DISGUISES.containsKey(e.getUniqueId()); }
    public static Disguise getDisguise(Entity e) { return DISGUISES.get(e.getUniqueId()); }
}
