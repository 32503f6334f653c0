// Stand-in for the server API: the particles the plug-in shows.
package org.bukkit;

public enum Particle { CRIT, GUST }
