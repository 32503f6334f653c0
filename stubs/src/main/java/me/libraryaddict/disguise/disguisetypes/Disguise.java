// Stand-in for the disguise plug-in's API: a disguise and its watcher of visible flags.
package me.libraryaddict.disguise.disguisetypes;

public abstract class Disguise {
    public abstract FlagWatcher getWatcher();
}
