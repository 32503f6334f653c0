// Stand-in for the server API: the kinds of potion effect (printed by name).
package org.bukkit.potion;

/**
 * Only some of Bukkit's effect types are here, with no lookup such as getByName or getByKey.
 */
public class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType STRENGTH = new PotionEffectType("STRENGTH");
    public static final PotionEffectType INSTANT_HEALTH = new PotionEffectType("INSTANT_HEALTH");
    public static final PotionEffectType INSTANT_DAMAGE = new PotionEffectType("INSTANT_DAMAGE");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST");
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("FIRE_RESISTANCE");
    public static final PotionEffectType WATER_BREATHING = new PotionEffectType("WATER_BREATHING");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("NIGHT_VISION");
    public static final PotionEffectType ABSORPTION = new PotionEffectType("ABSORPTION");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("SLOW_FALLING");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
