// The stand-in host's console: starts the stand-in server, loads the plug-in from its plugin.yml,
// lets Steve join at spawn and reads a person's lines (see "help").
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.libraryaddict.disguise.DisguiseAPI;
import me.libraryaddict.disguise.disguisetypes.PlayerDisguise;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

public class Console {
    private static final String HELP = "/<command> | tick [n] | player <name> [x y z] | mode <creative|survival> | click <bot>"
            + " | slot <n> <MATERIAL> [amount] [enchantment|potion type] | close | hit <bot> [damage]"
            + " | shield <on|off> | setblock <x> <y> <z> <MATERIAL> | look | quit | stop";

    private final Server server;
    private Player current;

    Console(Server server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"));
        server.onMessage = (p, m) -> System.out.println("[to " + p.getName() + "] " + ChatColor.stripColor(m));
        server.loadPlugin();
        Console console = new Console(server);
        console.current = server.join("Steve", server.getSpawn());
        System.out.println("Stand-in server running; Steve joined at " + server.getSpawn() + ". Type help.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("> ");
        System.out.flush();
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!console.run(line.trim())) break;
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
            System.out.print("> ");
            System.out.flush();
        }
        server.disablePlugin();
    }

    /** Runs one line; false when the console should end. */
    boolean run(String line) {
        if (line.isEmpty()) return true;
        // A slash line is dispatched as the current player, whereas a real server console sends
        // commands as the console sender.
        if (line.startsWith("/")) { server.dispatchCommand(need(), line); return true; }
        String[] w = line.split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "help" -> System.out.println(HELP);
            case "tick" -> server.tick(w.length > 1 ? Integer.parseInt(w[1]) : 20);
            case "player" -> {
                Player p = server.getPlayer(w[1]);
                Location at = w.length >= 5 ? new Location(server.getWorld(), Double.parseDouble(w[2]),
                        Double.parseDouble(w[3]), Double.parseDouble(w[4])) : null;
                if (p == null) p = server.join(w[1], at != null ? at : server.getSpawn());
                else if (at != null) p.teleport(at);
                current = p;
                System.out.println("You are " + p.getName() + " at " + p.getLocation());
            }
            case "mode" -> need().setGameMode(GameMode.valueOf(w[1].toUpperCase(Locale.ROOT)));
            case "click" -> server.getPluginManager().callEvent(new PlayerInteractEntityEvent(need(), bot(w[1])));
            case "slot" -> slot(w);
            case "close" -> need().closeInventory();
            case "hit" -> {
                LivingEntity b = bot(w[1]);
                double before = b.getHealth();
                b.damage(w.length > 2 ? Double.parseDouble(w[2]) : 1, need());
                System.out.println(b.isDead() ? w[1] + " died"
                        : b.getHealth() == before ? w[1] + " took no damage (health " + before + ")"
                        : w[1] + " health " + before + " -> " + b.getHealth());
            }
            case "shield" -> need().setBlocking(w[1].equalsIgnoreCase("on"));
            case "setblock" -> server.getWorld().setType(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                    Integer.parseInt(w[3]), Material.valueOf(w[4].toUpperCase(Locale.ROOT)));
            case "look" -> look();
            case "quit" -> {
                server.quit(need());
                List<Player> left = new ArrayList<>(server.getOnlinePlayers());
                current = left.isEmpty() ? null : left.get(0);
                System.out.println(current == null ? "No player left." : "You are " + current.getName());
            }
            case "stop" -> { return false; }
            default -> System.out.println("Unknown: " + w[0] + ". " + HELP);
        }
        return true;
    }

    private Player need() {
        if (current == null) throw new IllegalStateException("no player; use: player <name>");
        return current;
    }

    /** The bot shown under this name: its disguise's name, else its name tag. */
    private LivingEntity bot(String name) {
        for (Entity e : server.getWorld().getEntities()) {
            if (!(e instanceof Mob m) || !e.isValid()) continue;
            if (DisguiseAPI.getDisguise(e) instanceof PlayerDisguise d && d.getName().equalsIgnoreCase(name)) return m;
            if (name.equalsIgnoreCase(ChatColor.stripColor(String.valueOf(e.getCustomName())))) return m;
        }
        throw new IllegalArgumentException("no bot named " + name);
    }

    private void slot(String[] w) {
        if (need().getOpenInventory() == null) throw new IllegalStateException("no screen open; click a bot in creative");
        ItemStack it = new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)), w.length > 3 ? Integer.parseInt(w[3]) : 1);
        if (w.length > 4) {
            String extra = w[4].toUpperCase(Locale.ROOT);
            if (it.getItemMeta() instanceof PotionMeta pm) {
                pm.setBasePotionType(PotionType.valueOf(extra));
                it.setItemMeta(pm);
            } else {
                try { it.addUnsafeEnchantment((Enchantment) Enchantment.class.getField(extra).get(null), 1); }
                catch (ReflectiveOperationException e) { throw new IllegalArgumentException("no enchantment " + extra); }
            }
        }
        need().getOpenInventory().setItem(Integer.parseInt(w[1]), it);
    }

    private void look() {
        for (Entity e : server.getWorld().getEntities()) {
            StringBuilder s = new StringBuilder(e.getClass().getSimpleName());
            if (e instanceof Player p) s.append(' ').append(p.getName()).append(p == current ? " (you)" : "")
                    .append(" mode ").append(p.getGameMode()).append(p.isBlocking() ? " blocking" : "");
            else if (DisguiseAPI.getDisguise(e) instanceof PlayerDisguise d) s.append(' ').append(d.getName());
            if (e instanceof Item i) s.append(' ').append(i.getItemStack());
            s.append(" at ").append(e.getLocation());
            if (e instanceof LivingEntity le) {
                s.append(" health ").append(String.format("%.1f", le.getHealth())).append(le.isDead() ? " dead" : "");
                if (e instanceof Mob m && m.getTarget() != null)
                    s.append(" target ").append(m.getTarget() instanceof Player tp ? tp.getName() : bot(m.getTarget()));
                EntityEquipment q = le.getEquipment();
                ItemStack[] gear = { q.getHelmet(), q.getChestplate(), q.getLeggings(), q.getBoots(), q.getItemInMainHand(), q.getItemInOffHand() };
                List<String> worn = new ArrayList<>();
                for (ItemStack g : gear) if (g != null) worn.add(g.toString());
                if (!worn.isEmpty()) s.append(" wearing ").append(worn);
                if (!le.getActivePotionEffects().isEmpty()) s.append(" effects ").append(le.getActivePotionEffects());
            }
            System.out.println(s);
        }
        server.getWorld().changedBlocks().forEach((at, type) -> System.out.println("Block " + type + " at " + at));
    }

    private static String bot(LivingEntity e) {
        return DisguiseAPI.getDisguise(e) instanceof PlayerDisguise d ? d.getName() : e.getClass().getSimpleName();
    }
}
