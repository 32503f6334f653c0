// Stand-in for the server API: a scoreboard team, its entries and options.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Team {
    public enum Option { NAME_TAG_VISIBILITY }
    /**
     * Bukkit also has FOR_OTHER_TEAMS and FOR_OWN_TEAM, which this stub lacks.
     */
    public enum OptionStatus { ALWAYS, NEVER }

    private final Set<String> entries = new HashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);

    public void setOption(Option o, OptionStatus s) { options.put(o, s); }
    public OptionStatus getOption(Option o) { return options.getOrDefault(o, OptionStatus.ALWAYS); }
    public void addEntry(String e) { entries.add(e); }
    public boolean removeEntry(String e) { return entries.remove(e); }
    public boolean hasEntry(String e) { return entries.contains(e); }
}
