// Stand-in for the server API: block and item kinds, with stack sizes and durability worked out
// from their names.
package org.bukkit;

/**
 * Holds only a subset of Bukkit's kinds, so valueOf and getMaterial fail on the rest.
 */
public enum Material {
    AIR, CAVE_AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OBSIDIAN, BEDROCK, WATER, LAVA, COBWEB, OAK_DOOR,
    OAK_TRAPDOOR, OAK_FENCE_GATE,
    COOKED_BEEF, COOKED_CHICKEN, COOKED_PORKCHOP, COOKED_MUTTON, COOKED_RABBIT, COOKED_COD, COOKED_SALMON,
    GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, BREAD, PUMPKIN_PIE, COOKIE, BAKED_POTATO, CARROT, BEETROOT,
    MELON_SLICE, ROTTEN_FLESH, ZOMBIE_HEAD,
    ENDER_PEARL, WATER_BUCKET, BUCKET, ELYTRA, EXPERIENCE_BOTTLE, SPLASH_POTION, END_CRYSTAL, SHIELD,
    TOTEM_OF_UNDYING, WIND_CHARGE, MACE,
    WOODEN_SWORD, STONE_SWORD, IRON_SWORD, GOLDEN_SWORD, DIAMOND_SWORD, NETHERITE_SWORD,
    WOODEN_AXE, STONE_AXE, IRON_AXE, GOLDEN_AXE, DIAMOND_AXE, NETHERITE_AXE,
    WOODEN_PICKAXE, STONE_PICKAXE, IRON_PICKAXE, GOLDEN_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
    CHAINMAIL_HELMET, CHAINMAIL_CHESTPLATE, CHAINMAIL_LEGGINGS, CHAINMAIL_BOOTS,
    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
    GOLDEN_HELMET, GOLDEN_CHESTPLATE, GOLDEN_LEGGINGS, GOLDEN_BOOTS,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS;

    public static Material getMaterial(String name) {
        try { return valueOf(name); } catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Works durability out from each name's tier and suffix instead of Bukkit's fixed values,
     * giving the same results for these kinds, e.g. IRON_CHESTPLATE: armour[1] 16 × 15 = 240.
     */
    public short getMaxDurability() {
        String n = name();
        switch (this) {
            case SHIELD: return 336;
            case ELYTRA: return 432;
            case MACE: return 500;
            default: break;
        }
        String tier = n.substring(0, Math.max(0, n.indexOf('_')));
        int[] armour = { 11, 16, 15, 13 };
        String[] parts = { "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS" };
        for (int i = 0; i < parts.length; i++) {
            if (!n.endsWith(parts[i])) continue;
            int mult = switch (tier) {
                case "LEATHER" -> 5; case "GOLDEN" -> 7; case "DIAMOND" -> 33; case "NETHERITE" -> 37; default -> 15;
            };
            return (short) (armour[i] * mult);
        }
        if (n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_PICKAXE")) {
            return (short) switch (tier) {
                case "WOODEN" -> 59; case "STONE" -> 131; case "IRON" -> 250; case "GOLDEN" -> 32;
                case "DIAMOND" -> 1561; default -> 2031;
            };
        }
        return 0;
    }

    public int getMaxStackSize() {
        if (getMaxDurability() > 0 || this == WATER_BUCKET || this == SPLASH_POTION || this == TOTEM_OF_UNDYING) return 1;
        if (this == ENDER_PEARL || this == BUCKET) return 16;
        return 64;
    }
}
