// Stand-in for the server API: the state of a block (plain class; doors get Openable).
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData implements Cloneable {
    private final Material material;

    protected BlockData(Material material) { this.material = material; }

    public static BlockData of(Material m) {
        String n = m.name();
        if (n.endsWith("_DOOR") || n.endsWith("_TRAPDOOR") || n.endsWith("_FENCE_GATE")) return new Openable(m);
        return new BlockData(m);
    }

    public Material getMaterial() { return material; }

    @Override
    public BlockData clone() {
        try { return (BlockData) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
}
