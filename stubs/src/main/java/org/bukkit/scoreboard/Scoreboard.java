// Stand-in for the server API: a scoreboard's teams.
package org.bukkit.scoreboard;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Team> teams = new HashMap<>();

    public Team getTeam(String name) { return teams.get(name); }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team " + name + " already exists");
        // Unlike Bukkit's, the new team keeps no name.
        Team t = new Team();
        teams.put(name, t);
        return t;
    }
}
