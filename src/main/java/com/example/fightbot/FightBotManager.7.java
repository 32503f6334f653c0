package com.example.fightbot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustByBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Owns every bot and manages its fights, groups, roaming, patrols and teleports.
 */
public class FightBotManager implements Listener {

    private final FightBotPlugin plugin;
    /**
     * Keys are lowercase bot names. Display case lives in BotRecord.name.
     */
    private final java.util.Map<String, BotRecord> bots = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Maps a zombie UUID to its lowercase bot key. The event handlers use it to recognise bots.
     */
    private final java.util.Map<java.util.UUID, String> entityToBotKey = new java.util.concurrent.ConcurrentHashMap<>();
    
    /**
     * Values are lowercase bot keys.
     */
    private final java.util.Map<java.util.UUID, String> openGuis = new java.util.HashMap<>();
    /**
     * Lowercase group name to member bot keys, kept in creation order.
     */
    private final java.util.Map<String, java.util.List<String>> groups = new java.util.LinkedHashMap<>();
    // Bots killed after a cancelled transform into a drowned
    private final java.util.Set<java.util.UUID> drownedBots = new java.util.HashSet<>();

    /**
     * Anything listed in FOODS counts as food for slot restocking.
     */
    private static final Predicate<Material> IS_FOOD = FightBotManager.FOODS::containsKey;

    /** Start eating from the food slot. Returns true if the bot is (now) eating. */
    private boolean startEating(BotRecord b) {
        if (b.eating) return true;
        // Any axe swap is ended before the busy checks below. The eat must not start while a mace
        // swing or a saved weapon still owns the main hand, because the hand item is swapped out
        // here.
        endAxeSwap(b);
        if (b.handBusy || b.maceSavedHand != null || b.savedWeapon != null) return false;

        restockSlot(b, plugin.foodSlot, IS_FOOD);
        int slot = plugin.foodSlot;
        if (!slotStocked(b, slot, IS_FOOD)) return false;

        EntityEquipment eq = b.zombie.getEquipment();
        if (eq == null) return false;

        ItemStack food = b.gui.getItem(slot);
        Material type = food.getType();
        double heal = FOODS.getOrDefault(type, 4.0).doubleValue();
        // The food is used up when eating starts, not when it finishes, so a bot that dies mid-eat
        // still loses the item.
        if (food.getAmount() > 1) food.setAmount(food.getAmount() - 1);
        else b.gui.setItem(slot, null);

        b.eating = true;
        b.shieldRaised = false;
        b.savedMainHand = cloneItem(eq.getItemInMainHand());
        eq.setItemInMainHand(new ItemStack(type, 1));
        setMainHandRaised(b, true);
        b.zombie.getWorld().playSound(b.zombie.getLocation(), Sound.ENTITY_GENERIC_EAT, 0.8F, 1.0F);

        // finish eating after the eat animation
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // This is cleared before the validity check so a bot that dies or is removed mid-eat
            // never stays flagged as eating.
            b.eating = false;
            if (!b.zombie.isValid() || b.zombie.isDead()) return;

            setMainHandRaised(b, false);
            EntityEquipment e = b.zombie.getEquipment();
            if (e != null) e.setItemInMainHand(b.savedMainHand);
            b.savedMainHand = null;

            // Healing is capped at the bot's max HP. The absorption and other effects below stack
            // on top of it.
            b.zombie.setHealth(Math.min(b.zombie.getHealth() + heal, getMaxHp(b)));
            b.zombie.getWorld().playSound(b.zombie.getLocation(), Sound.ENTITY_PLAYER_BURP, 0.7F, 1.0F);

            if (type == Material.GOLDEN_APPLE) {
                grantRegen(b, 5, 1);
                try {
                    b.zombie.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 2400, 0, false, true));
                } catch (Throwable ignored) {}
            } else if (type == Material.ENCHANTED_GOLDEN_APPLE) {
                grantRegen(b, 20, 1);
                try {
                    b.zombie.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 2400, 3, false, true));
                    // The effect type may resolve to null under either name, so each add is
                    // guarded. 6000 ticks is 5 minutes.
                    PotionEffectType resistance = effectType("RESISTANCE", "DAMAGE_RESISTANCE");
                    PotionEffectType fireRes = effectType("FIRE_RESISTANCE");
                    if (resistance != null) b.zombie.addPotionEffect(new PotionEffect(resistance, 6000, 0, false, true));
                    if (fireRes != null) b.zombie.addPotionEffect(new PotionEffect(fireRes, 6000, 0, false, true));
                } catch (Throwable ignored) {}
            } else {
                grantRegen(b, 4, 0);
            }
        }, 32L);

        return true;
    }

    /** The closest online target of this bot in its world, or null. */
    private Player nearestTarget(BotRecord b) {
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (UUID id : b.targets) {
            Player p = Bukkit.getPlayer(id);
            // Offline players and players in other worlds are skipped. Squared distance is enough
            // for comparison.
            if (p == null || !p.isOnline() || !b.zombie.getWorld().equals(p.getWorld())) continue;
            double d = b.zombie.getLocation().distanceSquared(p.getLocation());
            if (d < bestDist) { bestDist = d; best = p; }
        }
        return best;
    }

    /** Spread every bot fighting this player evenly around a ring. */
    private void reassignSurroundAngles(Player target) {
        List<BotRecord> ring = bots.values().stream().filter(b -> b.targets.contains(target.getUniqueId()))
                .sorted(Comparator.comparing(b -> b.name)).toList();
        int count = Math.max(ring.size(), 1);
        // Integer division spreads the ring evenly only when the count divides 360. With seven
        // bots, 360 / 7 = 51, so the angles are 0, 51, ..., 306. A count of 1 gives angle 0, and
        // the max() keeps an empty ring from dividing by zero.
        for (int i = 0; i < ring.size(); i++) ring.get(i).surroundAngle = 360 / count * i;
    }

    /** Doors, fence gates and trapdoors. */
    private boolean isOpenable(Material type) {
        if (type == null) return false;
        String n = type.name();
        return n.endsWith("_DOOR") || n.endsWith("_FENCE_GATE") || n.endsWith("_TRAPDOOR");
    }

    /**
     * Bot zombies never transform; a bot that would turn into a drowned dies instead.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTransform(EntityTransformEvent event) {
        Entity e = event.getEntity();
        
        if (!(e instanceof Zombie z)) return;

        if (!entityToBotKey.containsKey(z.getUniqueId())) return;

        // Every transform of a bot zombie is cancelled. Only a drowned conversion also kills the
        // bot, and it is recorded first so later handling can tell that death apart.
        event.setCancelled(true);
        
        if (event.getTransformReason() == EntityTransformEvent.TransformReason.DROWNED) {
            drownedBots.add(z.getUniqueId());
            z.setHealth(0);
        }
    }

    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCombust(EntityCombustEvent event) {
        
        Entity e = event.getEntity();
        
        if (!entityToBotKey.containsKey(e.getUniqueId())) return;
        
        // Only combustion with no entity or block source, such as daylight, is cancelled. Fire
        // from attackers or blocks still burns bots.
        if (event instanceof EntityCombustByEntityEvent || event instanceof EntityCombustByBlockEvent) return;
        
        event.setCancelled(true);
    }


	public int setTargetAll(java.util.List<Player> players) {
		int ok = 0;
		
		// The loop iterates over a snapshot of the keys. A bot counts only when setTarget returns
		// null.
		for (String key : new java.util.ArrayList<>(bots.keySet()))
			if (setTarget(bots.get(key).name, players) == null) ok++;
		return ok;
	}
	
	public int setTargetGroups(java.util.List<String> groupNames, java.util.List<Player> players) {
		
		int ok = 0;
		
		for (String g : groupNames) {
			
			java.util.List<String> members = groups.get(g.toLowerCase());
			
			if (members == null) continue;
			
			for (String key : new java.util.ArrayList<>(members)) {
				
				BotRecord b = bots.get(key);
				
				if (b != null && setTarget(b.name, players) == null) ok++;
			}
		}
		return ok;
	}
	
	public int setGroupVsGroup(String groupA, String groupB) {
		
		java.util.List<String> A = groups.get(groupA.toLowerCase());
		java.util.List<String> B = groups.get(groupB.toLowerCase());
		
		if (A == null || B == null) return 0;
		
		int ok = 0;
		for (String key : new java.util.ArrayList<>(A)) {
			BotRecord b = bots.get(key);
			// Each bot gets its own copy of the enemy key list. Every started fight adds 1, so the
			// result counts bots on both sides.
			if (b != null) ok += startBotVsBotFight(b, new java.util.ArrayList<>(B));
		}
		
		for (String key : new java.util.ArrayList<>(B)) {
			
			BotRecord b = bots.get(key);
			
			if (b != null) ok += startBotVsBotFight(b, new java.util.ArrayList<>(A));
		}
		
		return ok;
	}
	
	private int startBotVsBotFight(BotRecord self, java.util.List<String> enemyKeys) {
		if (!self.zombie.isValid() || self.zombie.isDead()) return 0;
		
		cancelRetarget(self);
		stopPatrol(self.name);
		
		self.targets.clear();
		self.healing = false;
		self.roaming = false;
		
		self.zombie.setAI(true);
		
		// The timer runs at once and then every 20 ticks (1 s). The handle is kept on the record
		// so cancelRetarget can stop it.
		self.retargetTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
			
			if (!self.zombie.isValid() || self.zombie.isDead()) { cancelRetarget(self); return; }
			
			double maxHp = getMaxHp(self);
			
			ensureOffhand(self);
			
			
			// Retreating needs both low health and food in stock. Without food the bot keeps
			// fighting at any health.
			if (!self.healing && self.zombie.getHealth() <= plugin.retreatHealth && hasFood(self)) {
				self.healing = true;
				self.zombie.setTarget(null);
			}
			
			if (self.healing) {
				
				// While healing, the bot skips retargeting for this tick. Healing ends at full HP
				// or as soon as eating cannot start, for example when the hand is busy or the food
				// runs out.
				if (self.eating || startEating(self)) {
					if (self.zombie.getHealth() >= maxHp) self.healing = false;
					return;
					
				} else self.healing = false;
				
			}
			
			Zombie target = null;
			
			// The bot targets the first living enemy in list order, not the nearest. It stays on
			// that one until it dies.
			for (String key : enemyKeys) {
				
				BotRecord b = bots.get(key);
				
				if (b != null && b.zombie.isValid() && !b.zombie.isDead()) { target = b.zombie; break; }
			}
			
			if (target != null) self.zombie.setTarget(target);
			else { self.zombie.setTarget(null); self.zombie.setAI(false); cancelRetarget(self); }
			
		}, 0L, 20L);
		
		return 1;
	}

	
	public boolean stopFighting(String name) {
		BotRecord bot = bots.get(name.toLowerCase());
		
		if (bot == null) return false;
		
		cancelRetarget(bot); stopPatrol(name);
		
		endMace(bot);
		
		bot.targets.clear();

		bot.healing = false; 
		bot.roaming = false;
		
		if (bot.zombie.isValid()) 
		{ bot.zombie.setTarget(null); bot.zombie.setAI(false); }
		
		return true;
	}

	/** Remove a single bot (despawn disguise/zombie). */
	public boolean removeBot(String name) {
		// The bot is taken out of the map first, so lookups by name fail from here on. The cleanup
		// below works through the record itself.
		BotRecord b = bots.remove(name.toLowerCase());
		
		if (b == null) return false;

		cancelRetarget(b); stopPatrol(name);
		
		endMace(b);
		
		releaseChunkTicket(b);

		drownedBots.remove(b.zombie.getUniqueId());
		entityToBotKey.remove(b.zombie.getUniqueId());
		
		openGuis.values().remove(name.toLowerCase());

		try {
			org.bukkit.scoreboard.Team t = org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard().getTeam("fightbot_invis");
			// The team may hold the bot under its UUID string or under its name, so both entries
			// are removed.
			if (t != null) { t.removeEntry(b.zombie.getUniqueId().toString()); t.removeEntry(b.name); }
			
		} catch (Throwable ignored) {}
		
		// Throwable also covers a missing disguise library class, so removal still completes
		// without it.
		try { me.libraryaddict.disguise.DisguiseAPI.undisguiseToAll(b.zombie); } catch (Throwable ignored) {}
		
		if (b.zombie.isValid()) b.zombie.remove();
		
		return true;
	}

	/** Reload config values without restart. */
	public void reloadPluginConfig() {
		plugin.loadConfig();
    }

    public void removeAll() {
        for (String key : new java.util.ArrayList<>(bots.keySet())) removeBot(key);
    }

    public List<String> getBotNames() {
        return bots.values().stream().map(b -> b.name).sorted().toList();
    }

    public boolean botExists(String name) { return bots.containsKey(name.toLowerCase()); }

    /** Random unique name (configured list first, then generic). */
    public String randomName() {
        List<String> pool = (plugin.botNames == null || plugin.botNames.isEmpty()) ? DEFAULT_NAMES : plugin.botNames;
        List<String> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled);
        
        // Configured names are tried in random order. Generic names come next: Bot2 up to Bot9998.
        for (String n : shuffled) if (!bots.containsKey(n.toLowerCase())) return n;
        
        for (int i = 2; i < 9999; i++)
        {
        
        	String n = "Bot" + i;
        	
        	if (!bots.containsKey(n.toLowerCase())) return n;
        }
        // As a last resort, this uses "Bot" plus the first four hex characters of a random UUID.
        return "Bot" + UUID.randomUUID().toString().substring(0, 4);
    }

    /** Spawn a copy of a bot next to it, with its items, armour and targets. */
    public String cloneBot(String sourceName, String newName) {
        BotRecord src = bots.get(sourceName.toLowerCase());
        if (src == null) return "No bot named '" + sourceName + "'.";
        if (bots.containsKey(newName.toLowerCase())) return "A bot named '" + newName + "' already exists.";

        // The clone spawns 1.5 blocks along +X from the source.
        String err = spawnBot(newName, src.zombie.getLocation().clone().add(1.5, 0.0, 0.0), 0);
        if (err != null) return err;

        // The bot is read back from the map because spawnBot only reports errors.
        BotRecord copy = bots.get(newName.toLowerCase());
        if (copy == null) return "Failed to create cloned bot.";

        // item slots 6..44 of the equipment GUI
        for (int i = 6; i < 45; i++) {
            ItemStack it = src.gui.getItem(i);
            copy.gui.setItem(i, it != null ? it.clone() : null);
        }

        EntityEquipment from = src.zombie.getEquipment();
        EntityEquipment to = copy.zombie.getEquipment();
        if (from != null && to != null) {
            to.setHelmet(cloneItem(from.getHelmet()));
            to.setChestplate(cloneItem(from.getChestplate()));
            to.setLeggings(cloneItem(from.getLeggings()));
            to.setBoots(cloneItem(from.getBoots()));
            to.setItemInOffHand(cloneItem(from.getItemInOffHand()));
            to.setItemInMainHand(cloneItem(from.getItemInMainHand()));
        }

        if (!src.targets.isEmpty()) {
            // Only targets that are online now are copied. Offline UUIDs are dropped from the
            // clone.
            List<Player> online = new ArrayList<>();
            for (UUID id : src.targets) {
                Player p = Bukkit.getPlayer(id);
                if (p != null && p.isOnline()) online.add(p);
            }
            if (!online.isEmpty()) setTarget(newName, online);
        }
        return null;
    }

    /** Re-skin a bot to a new name. */
    public String renameBot(String oldName, String newName) {
    	
        String oldKey = oldName.toLowerCase();
        BotRecord b = bots.get(oldKey);
        if (b == null) return "No bot named '" + oldName + "'.";
        
        if (bots.containsKey(newName.toLowerCase())) return "A bot named '" + newName + "' already exists.";
        
        // The old key is dropped before the new one is added. The existence check above guarantees
        // the new key is free.
        bots.remove(oldKey);
        // drop the old name from the invis Team
        try { org.bukkit.scoreboard.Team t = org.bukkit.Bukkit.getScoreboardManager().getMainScoreboard().getTeam("fightbot_invis"); if (t != null) t.removeEntry(b.name); } catch (Throwable ignored) {}
        
        b.name = newName;
        bots.put(newName.toLowerCase(), b);
        entityToBotKey.put(b.zombie.getUniqueId(), newName.toLowerCase());
        if (b.zombie.isValid()) b.zombie.setCustomName(ChatColor.WHITE + newName);
        // This is reset so applyDisguise treats the renamed bot as freshly disguised.
        b.lastInvis = null;

        // An inventory's title is fixed when it is created, so a new one is built with the new
        // name and every slot is copied over.
        Inventory fresh = Bukkit.createInventory(null, 45, ChatColor.WHITE + newName + ChatColor.GRAY + " Equipment");
        
        for (int i = 0; i < 45; i++) fresh.setItem(i, b.gui.getItem(i));
        
        b.gui = fresh;
        openGuis.values().remove(oldKey);
        
        // The renamed key moves to the end of each group it was in.
        for (java.util.List<String> g : groups.values()) if (g.remove(oldKey)) g.add(newName.toLowerCase());
        
        boolean wasInvis = false;
        
        try { wasInvis = b.zombie.hasPotionEffect(org.bukkit.potion.PotionEffectType.INVISIBILITY); } catch (Throwable ignored) {}
        applyDisguise(b, wasInvis);
        
        return null;
    }

    /* ------------------------------------------------------------------ */
    /* Groups / botvbot fights                                            */
    /* ------------------------------------------------------------------ */
    
    public String createGroup(String name) {
    	
        String g = name.toLowerCase();
        if (groups.containsKey(g)) return "Group '" + name + "' already exists.";
        groups.put(g, new java.util.ArrayList<>());
        
        return null;
    }

    public String addToGroup(String bot, String group) {
        if (!bots.containsKey(bot.toLowerCase())) return "No bot '" + bot + "'.";
        String g = group.toLowerCase();
        if (!groups.containsKey(g)) return "No group '" + group + "'.";
        // Duplicate entries are ignored. A bot may still belong to several groups.
        if (!groups.get(g).contains(bot.toLowerCase())) groups.get(g).add(bot.toLowerCase());
        return null;
    }

    public String removeFromGroup(String bot, String group) {
        String g = group.toLowerCase();
        if (!groups.containsKey(g)) return "No group '" + group + "'.";
        groups.get(g).remove(bot.toLowerCase());
        return null;
    }

    public String renameGroup(String oldName, String newName) {
    	
        String o = oldName.toLowerCase();
        
        if (!groups.containsKey(o)) return "No group '" + oldName + "'.";
        
        if (groups.containsKey(newName.toLowerCase())) return "Group '" + newName + "' already exists.";
        
        groups.put(newName.toLowerCase(), groups.remove(o));
        
        return null;
    }

    public boolean deleteGroup(String group) { return groups.remove(group.toLowerCase()) != null; }
    
    /**
     * This returns the live map, so changes made by callers change the groups.
     */
    public java.util.Map<String, java.util.List<String>> getGroups() { return groups; }
    
    public boolean groupExists(String group) { return groups.containsKey(group.toLowerCase()); }

    /** Bots in a group (by display name), or empty if the group doesn't exist. */
    public java.util.List<String> getGroupMembers(String group) {
        
    	java.util.List<String> g = groups.get(group.toLowerCase());
        
        if (g == null) return java.util.List.of();
        
        java.util.List<String> out = new java.util.ArrayList<>();
        
        // Keys whose bot no longer exists are skipped. Names come back in their original case.
        for (String key : g) { BotRecord b = bots.get(key); if (b != null) out.add(b.name); }
        
        return out;
    }

    /** The group (lowercase name) a bot belongs to, or null. */
    private String findBotGroup(String botKeyLower) {
    	
        // Groups are scanned in creation order. A bot in several groups reports only the first.
        for (java.util.Map.Entry<String, java.util.List<String>> e : groups.entrySet())
            if (e.getValue().contains(botKeyLower)) return e.getKey();
        
        return null;
    }

    /* ------------------------------------------------------------------ */
    /* Roaming — bot wanders looking for players; a single hit locks on   */
    /* them and drags the rest of its group in with it.                   */
    /* ------------------------------------------------------------------ */

    /** Make one bot roam. Returns null on success, or an error message. */
    public String roamBot(String name) {
        BotRecord b = bots.get(name.toLowerCase());
        if (b == null) return "No bot named '" + name + "'.";
        // A bot whose zombie is gone is cleaned up rather than left in the map.
        if (!b.zombie.isValid() || b.zombie.isDead()) { cleanup(name.toLowerCase()); return "Bot '" + name + "' is gone."; }

        cancelRetarget(b); stopPatrol(name);
        b.targets.clear();
        b.healing = false;
        b.roaming = true;
        // Targets are cleared and AI is turned on so the next player hit can lock the bot on
        // through onRoamingBotHit.
        b.zombie.setAI(true);   // vanilla pathing walks the world for us
        b.zombie.setTarget(null);
        
        return null;
    }

    /** Roam every bot. Returns how many started. */
    public int roamAll() {
    	
        int ok = 0;
        
        for (String key : new java.util.ArrayList<>(bots.keySet()))
            if (roamBot(bots.get(key).name) == null) ok++;
        
        return ok;
    }

    /** Roam every bot in a group. Returns -1 if the group doesn't exist. */
    public int roamGroup(String group) {
        java.util.List<String> g = groups.get(group.toLowerCase());
        if (g == null) return -1;
        
        int ok = 0;
        
        for (String key : new java.util.ArrayList<>(g)) {
        	
            BotRecord b = bots.get(key);
            
            if (b != null && roamBot(b.name) == null) ok++;
        }
        
        return ok;
    }

    /**
     * A roaming bot just took damage from a player: stop roaming, lock on to
     * them, and pull every roaming bot in the hit bot's group to join the fight.
     */
    public void onRoamingBotHit(BotRecord attacked, Player attacker) {
        
    	attacked.roaming = false;
        
        setTarget(attacked.name, java.util.List.of(attacker));

        String g = findBotGroup(attacked.name.toLowerCase());
        
        if (g == null) return;
        
        java.util.List<String> members = groups.get(g);
        
        if (members == null) return;
        for (String key : new java.util.ArrayList<>(members)) {
        	
            if (key.equals(attacked.name.toLowerCase())) continue;
            
            BotRecord m = bots.get(key);
            
            // Only members that are still roaming are pulled in. Bots already fighting or
            // patrolling keep their task.
            if (m != null && m.roaming) { m.roaming = false; setTarget(m.name, java.util.List.of(attacker)); }
        }
    }

    /* ------------------------------------------------------------------ */
    /* Patrol — bot walks to manually-set points in looping order        */
    /* Points can be added dynamically while the bot is patrolling.       */
    /* ------------------------------------------------------------------ */

    /** Add a patrol waypoint the bot will walk to (in insertion order). */
    public String addPatrolPoint(String botName, Location loc) {
        BotRecord b = bots.get(botName.toLowerCase());
        if (b == null) return "No bot named '" + botName + "'.";
        b.patrolPoints.add(loc.clone());
        return null;
    }

    /** Clear every patrol waypoint for a bot. */
    public String clearPatrolPoints(String botName) {
        BotRecord b = bots.get(botName.toLowerCase());
        if (b == null) return "No bot named '" + botName + "'.";
        // The patrol is stopped before clearing so the timer never indexes an empty list.
        stopPatrol(botName);
        b.patrolPoints.clear();
        return null;
    }

    /** Start patrolling the configured waypoints (loops forever). */
    public String startPatrol(String botName) {
        BotRecord b = bots.get(botName.toLowerCase());
        if (b == null) return "No bot named '" + botName + "'.";
        if (b.patrolPoints.isEmpty()) return "No patrol points set for '" + botName + "'. Use /fightbot patrol add <bot> first.";

        if (b.patrolling) stopPatrol(botName);
        b.patrolling = true;
        // Patrols always restart from the first waypoint.
        b.patrolIndex = 0;

        // cancel roaming and chase.
        cancelRetarget(b);
        b.targets.clear();
        b.roaming = false;
        b.zombie.setAI(true);
        b.zombie.setTarget(null);

        b.patrolTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!b.zombie.isValid() || b.zombie.isDead() || !b.patrolling) {
                // cancel through the record, the bot may already be removed or renamed
                b.patrolling = false;
                if (b.patrolTask != null) { b.patrolTask.cancel(); b.patrolTask = null; }
                return;
            }
            // The list can be emptied while the timer runs. The timer then idles rather than
            // stopping.
            if (b.patrolPoints.isEmpty()) return;

            Location target = b.patrolPoints.get(b.patrolIndex);
            Location here = b.zombie.getLocation();
            // A waypoint in another world is not skipped. The bot waits until it is in that world.
            if (here.getWorld() == null || !here.getWorld().equals(target.getWorld())) return;

            double dist = here.distance(target);
            // Within 1.5 blocks the point counts as reached. The modulo wraps past the last point
            // back to index 0.
            if (dist <= 1.5) { b.patrolIndex = (b.patrolIndex + 1) % b.patrolPoints.size(); return; }

            Vector dir = target.toVector().subtract(here.toVector()).normalize().multiply(0.3);
            // The horizontal push is 0.3 blocks per tick. The current vertical velocity is kept so
            // gravity and jumps still apply.
            b.zombie.setVelocity(new Vector(dir.getX(), b.zombie.getVelocity().getY(), dir.getZ()));
            try { b.zombie.lookAt(target); } catch (Throwable ignored) {}

        }, 0L, 10L); // every 10 ticks (~0.5s per step)

        return null;
    }

    /** Stop patrolling (keeps waypoints so you can resume later). */
    public boolean stopPatrol(String botName) {
        BotRecord b = bots.get(botName.toLowerCase());
        if (b == null) return false;
        // The result is true if either the flag or a live task existed. Waypoints are kept.
        boolean was = b.patrolling || b.patrolTask != null;
        b.patrolling = false;
        if (b.patrolTask != null) { b.patrolTask.cancel(); b.patrolTask = null; }
        return was;
    }

    /** Get all patrol waypoints for a bot. */
    public java.util.List<Location> getPatrolPoints(String botName) {
        BotRecord b = bots.get(botName.toLowerCase());
        // This returns the bot's own list, so points added through it join a running patrol.
        return b != null ? b.patrolPoints : java.util.List.of();
    }

    /* ------------------------------------------------------------------ */
    /* Teleport — instantly move a bot (or all bots / a group) to a loc   */
    /* ------------------------------------------------------------------ */

    /** Teleport a single bot to a location. */
    public String teleportBot(String name, Location loc) {
        BotRecord b = bots.get(name.toLowerCase());
        if (b == null) return "No bot named '" + name + "'.";
        if (!b.zombie.isValid() || b.zombie.isDead()) return "Bot '" + name + "' is gone.";
        b.zombie.teleport(loc);
        return null;
    }

    /** Teleport all bots to a location. Returns how many were moved. */
    public int teleportAllBots(Location loc) {
        int ok = 0;
        for (BotRecord b : bots.values()) {
            // Dead or invalid bots are skipped and not counted.
            if (b.zombie.isValid() && !b.zombie.isDead()) { b.zombie.teleport(loc); ok++; }
        }
        return ok;
    }

    /** Teleport all bots in a group to a location. Returns -1 if group doesn't exist. */
    public int teleportGroupBots(String group, Location loc) {
        java.util.List<String> g = groups.get(group.toLowerCase());
        if (g == null) return -1;
        int ok = 0;
        for (String key : new java.util.ArrayList<>(g)) {
            BotRecord b = bots.get(key);
            if (b != null && b.zombie.isValid() && !b.zombie.isDead()) { b.zombie.teleport(loc); ok++; }
        }
        return ok;
    }
}
