// Stand-in for the disguise plug-in's API: the flags a disguise shows.
package me.libraryaddict.disguise.disguisetypes;

public class FlagWatcher {
    private boolean sneaking, invisible;

    public void setSneaking(boolean s) { sneaking = s; }
    public boolean isSneaking() { return sneaking; }
    public void setInvisible(boolean i) { invisible = i; }
    public boolean isInvisible() { return invisible; }
}
