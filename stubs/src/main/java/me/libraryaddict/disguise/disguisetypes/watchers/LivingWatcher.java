// Stand-in for the disguise plug-in's API: the flags of a living disguise, with its arm poses.
package me.libraryaddict.disguise.disguisetypes.watchers;

import me.libraryaddict.disguise.disguisetypes.FlagWatcher;

public class LivingWatcher extends FlagWatcher {
    private boolean mainHandRaised, offhandRaised;

    public void setMainHandRaised(boolean r) { mainHandRaised = r; }
    public boolean isMainHandRaised() { return mainHandRaised; }
    public void setOffhandRaised(boolean r) { offhandRaised = r; }
    public boolean isOffhandRaised() { return offhandRaised; }
}
