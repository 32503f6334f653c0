// Stand-in for the server API: one flat world, solid ground below GROUND and air above, where
// any block can be set; it holds the entities and moves them each tick.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class World {
    /** Blocks below this height are ground; entities stand at this height. */
    public static final int GROUND = 64;

    private final String name;
    private final Map<String, Material> blocks = new HashMap<>();
    private final Map<String, BlockData> blockData = new HashMap<>();
    private final Map<String, Chunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    /** Every sound played, oldest first. */
    public final List<Sound> sounds = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    private static String key(int x, int y, int z) { return x + "," + y + "," + z; }

    public Material getType(int x, int y, int z) {
        Material m = blocks.get(key(x, y, z));
        return m != null ? m : y < GROUND ? Material.STONE : Material.AIR;
    }

    public void setType(int x, int y, int z, Material m) {
        blocks.put(key(x, y, z), m);
        blockData.remove(key(x, y, z));
    }

    /** Each block that differs from the flat world (placed, or removed below ground), by "x,y,z". */
    public Map<String, Material> changedBlocks() {
        Map<String, Material> out = new TreeMap<>();
        for (Map.Entry<String, Material> e : blocks.entrySet())
            if (e.getValue() != (Integer.parseInt(e.getKey().split(",")[1]) < GROUND ? Material.STONE : Material.AIR))
                out.put(e.getKey(), e.getValue());
        return out;
    }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData d = blockData.get(key(x, y, z));
        return d != null ? d.clone() : BlockData.of(getType(x, y, z));
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        blocks.put(key(x, y, z), data.getMaterial());
        blockData.put(key(x, y, z), data.clone());
    }

    /** Solid for movement: anything but air, liquids, webs and open doors. */
    public boolean isSolidAt(double x, double y, double z) {
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        Material m = getType(bx, by, bz);
        if (m == Material.AIR || m == Material.CAVE_AIR || m == Material.WATER || m == Material.LAVA
                || m == Material.COBWEB) return false;
        BlockData d = blockData.get(key(bx, by, bz));
        return !(d instanceof org.bukkit.block.data.Openable o && o.isOpen());
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Chunk getChunkAt(int cx, int cz) {
        return chunks.computeIfAbsent(cx + "," + cz, k -> new Chunk(this, cx, cz));
    }

    public <T extends Entity> T spawn(Location loc, Class<T> type) { return spawn(loc, type, null); }

    public <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> before) {
        T e;
        try { e = type.getDeclaredConstructor().newInstance(); }
        catch (ReflectiveOperationException ex) { throw new IllegalArgumentException("Cannot spawn " + type, ex); }
        e.place(loc.clone());
        if (before != null) before.accept(e);
        entities.add(e);
        return e;
    }

    /** Adds an entity made elsewhere (a joining player). */
    public void addEntity(Entity e) { entities.add(e); }

    public Item dropItemNaturally(Location loc, ItemStack stack) {
        Item item = spawn(loc, Item.class);
        item.setItemStack(stack);
        item.setPickupDelay(10);
        item.setVelocity(new Vector((Math.random() - 0.5) * 0.2, 0.2, (Math.random() - 0.5) * 0.2));
        return item;
    }

    public List<Entity> getEntities() {
        // dead players stay in the world while they are online
        entities.removeIf(e -> !e.isValid() && !(e instanceof org.bukkit.entity.Player p && p.isOnline()));
        return new ArrayList<>(entities);
    }

    public Collection<Entity> getNearbyEntities(Location c, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (e.isValid() && Math.abs(l.getX() - c.getX()) <= dx && Math.abs(l.getY() - c.getY()) <= dy
                    && Math.abs(l.getZ() - c.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    public void playSound(Location loc, Sound sound, float volume, float pitch) { sounds.add(sound); }

    public void spawnParticle(Particle p, Location loc, int count, double ox, double oy, double oz, double speed) {}

    /** Moves every entity one tick. */
    public void tick() {
        for (Entity e : getEntities()) if (e.isValid()) e.tick();
    }
}
