// Stand-in for the server API: the base kinds of potion and the effects each gives.
package org.bukkit.potion;

import java.util.List;

/**
 * Only some of Bukkit's potion types are here, each giving a single effect whose duration and
 * amplifier are fixed in this list.
 */
public enum PotionType {
    HEALING(PotionEffectType.INSTANT_HEALTH, 1, 0), STRONG_HEALING(PotionEffectType.INSTANT_HEALTH, 1, 1),
    HARMING(PotionEffectType.INSTANT_DAMAGE, 1, 0),
    STRENGTH(PotionEffectType.STRENGTH, 3600, 0), LONG_STRENGTH(PotionEffectType.STRENGTH, 9600, 0),
    STRONG_STRENGTH(PotionEffectType.STRENGTH, 1800, 1), SWIFTNESS(PotionEffectType.SPEED, 3600, 0),
    REGENERATION(PotionEffectType.REGENERATION, 900, 0), FIRE_RESISTANCE(PotionEffectType.FIRE_RESISTANCE, 3600, 0),
    INVISIBILITY(PotionEffectType.INVISIBILITY, 3600, 0);

    private final PotionEffectType effect;
    private final int duration, amplifier;

    PotionType(PotionEffectType effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public List<PotionEffect> getPotionEffects() { return List.of(new PotionEffect(effect, duration, amplifier, false, true)); }
}
