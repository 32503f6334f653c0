package com.example.fightbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;

/** A fighting bot splashes potions on itself and mends its gear with bottles of experience. */
class PotionMendingTest extends PluginTest {

    static ItemStack splash(PotionType type) {
        ItemStack p = new ItemStack(Material.SPLASH_POTION);
        PotionMeta pm = (PotionMeta) p.getItemMeta();
        pm.setBasePotionType(type);
        p.setItemMeta(pm);
        return p;
    }

    @Test
    void splashesPotionsOnItselfAndMendsWithBottles() {
        // Bob fights Steve with potions; Mia, 100 blocks off, fights Alex in worn Mending gear
        run("/fightbot spawn Bob");
        equip("Bob", 20, splash(PotionType.HEALING), 21, splash(PotionType.HEALING),
                22, splash(PotionType.STRENGTH), 23, splash(PotionType.STRENGTH));
        Zombie bob = bot("Bob");
        bob.setHealth(19);   // 47.5%, at or below potionHealthThreshold
        run("/fightbot target Bob Steve");
        Player alex = server.join("Alex", at(100.5, 64, 0.5));
        run(alex, "/fightbot spawn Mia");
        ItemStack chest = new ItemStack(Material.DIAMOND_CHESTPLATE);   // 528 durability
        chest.addUnsafeEnchantment(Enchantment.MENDING, 1);
        Damageable worn = (Damageable) chest.getItemMeta();
        worn.setDamage(500);   // 28 left, under 15%
        chest.setItemMeta(worn);
        equip("Mia", 1, chest, 30, item(Material.EXPERIENCE_BOTTLE, 10));
        Zombie mia = bot("Mia");
        mia.setHealth(30);
        run("/fightbot target Mia Alex");

        server.tick(110);
        // Mia backed off and threw bottles until the chestplate was back above 15%
        int damage = damageOf(mia.getEquipment().getChestplate());
        int used = 10 - screen("Mia").getItem(30).getAmount();
        assertTrue(damage <= 528 * 0.85 && used > 0, "mended: " + damage);
        assertEquals(500 - 25 * used, damage);
        assertTrue(mia.getLocation().distance(alex.getLocation()) > 5, "backed off");
        assertTrue(server.getWorld().sounds.contains(Sound.ENTITY_EXPERIENCE_ORB_PICKUP));

        server.tick(40);
        // Mia fights again and keeps her bottles
        assertEquals(alex, mia.getTarget());
        assertEquals(10 - used, screen("Mia").getItem(30).getAmount());
        // Bob's first healing potion brought him to 23 (57.5%), so the second one is kept
        assertEquals(23.0, bob.getHealth(), 1e-9);
        Inventory bobs = screen("Bob");
        assertNull(bobs.getItem(20));
        assertEquals(Material.SPLASH_POTION, bobs.getItem(21).getType());
        // one strength potion thrown; the other is kept while its buff is on
        assertTrue(bob.hasPotionEffect(PotionEffectType.STRENGTH));
        assertNull(bobs.getItem(22));
        assertEquals(Material.SPLASH_POTION, bobs.getItem(23).getType());
        assertTrue(server.getWorld().sounds.contains(Sound.ENTITY_SPLASH_POTION_BREAK));
    }
}
