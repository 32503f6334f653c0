// Stand-in for the server API: the state of a door, trapdoor or gate.
package org.bukkit.block.data;

import org.bukkit.Material;

public class Openable extends BlockData {
    private boolean open;

    Openable(Material m) { super(m); }

    public boolean isOpen() { return open; }
    public void setOpen(boolean open) { this.open = open; }
}
