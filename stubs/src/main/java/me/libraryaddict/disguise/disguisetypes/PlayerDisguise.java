// Stand-in for the disguise plug-in's API: a disguise as a named player.
package me.libraryaddict.disguise.disguisetypes;

import me.libraryaddict.disguise.disguisetypes.watchers.LivingWatcher;

public class PlayerDisguise extends Disguise {
    private final String name;
    private final LivingWatcher watcher = new LivingWatcher();
    private boolean nameVisible = true;

    public PlayerDisguise(String name) { this.name = name; }

    public String getName() { return name; }
    public void setNameVisible(boolean v) { nameVisible = v; }
    public boolean isNameVisible() { return nameVisible; }
    /**
     * Both setters ignore their argument, whereas the plug-in applies tab display and sound
     * replacement.
     */
    public void setDisplayedInTab(boolean v) {}
    public void setReplaceSounds(boolean v) {}

    @Override
    public LivingWatcher getWatcher() { return watcher; }
}
