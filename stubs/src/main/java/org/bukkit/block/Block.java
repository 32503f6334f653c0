// Stand-in for the server API: a view of one block position in a World.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public Material getType() { return world.getType(x, y, z); }
    public void setType(Material m) { world.setType(x, y, z, m); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public BlockData getBlockData() { return world.getBlockData(x, y, z); }
    public void setBlockData(BlockData data) { world.setBlockData(x, y, z, data); }

    public boolean breakNaturally() { return breakNaturally(null); }

    /** Turns the block to air and drops it as an item. */
    public boolean breakNaturally(ItemStack tool) {
        Material m = getType();
        if (m == Material.AIR || m == Material.CAVE_AIR || m == Material.BEDROCK) return false;
        setType(Material.AIR);
        if (m != Material.WATER && m != Material.LAVA)
            world.dropItemNaturally(getLocation().add(0.5, 0.5, 0.5), new ItemStack(m, 1));
        return true;
    }
}
