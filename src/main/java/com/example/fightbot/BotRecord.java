package com.example.fightbot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * The state of one bot: its zombie, its equipment screen and what FightBotManager tracks while
 * it fights, heals, builds, roams and patrols. Cooldowns and timers are in ticks.
 */
class BotRecord {
    String name;
    final Zombie zombie;
    Inventory gui;
    // Slots 0-5 as the screen showed them when it was opened; closing writes back only edits.
    final ItemStack[] guiShown = new ItemStack[6];

    // ── Fighting ──
    final List<UUID> targets = new ArrayList<>();
    int currentTargetIndex, switchCooldown, surroundAngle;
    Location lastTargetLoc;
    BukkitTask retargetTask;
    int sprintCooldown, comboCount, wtapCooldown, dodgeCooldown;
    boolean wtapPhase;

    // ── Retreat, healing, eating, potions, mending ──
    boolean healing, eating;
    int retreatTier, tierTicks, eatCooldown, regenTicksLeft, regenAmp, potionCooldown;
    boolean mending;
    int mendBurst, mendCooldown;

    // ── Hand and shield ──
    boolean handBusy, shieldRaised, replacing;
    int axeSwapTicks, shieldCooldown, shieldDisabled, totemDelay;
    ItemStack savedMainHand, savedWeapon, savedHandItem;

    // ── Webs, pearls, water bucket ──
    int webCooldown, pearlCooldown, webStuckTicks, waterTicks;
    boolean bucketBusy, waterResolving;
    Location waterBlock;

    // ── Mace ──
    int maceState, maceCooldown, maceHighTicks, windChain;
    boolean maceGlide;
    double maceStartY;
    ItemStack maceSavedChest, maceSavedHand;
    BukkitTask maceTask;

    // ── Crystal and pickaxe ──
    int crystalState, crystalTicks, crystalCooldown, pickaxeCooldown;
    boolean crystalBetaNotified;
    Location obsidianLoc;

    // ── Bridging, upkeep ──
    int buildPhase;
    boolean bridging;
    Boolean lastInvis;
    String chunkKey;

    // ── Roaming and patrol ──
    boolean roaming, patrolling;
    final List<Location> patrolPoints = new ArrayList<>();
    int patrolIndex;
    BukkitTask patrolTask;

    BotRecord(String name, Zombie zombie, Inventory gui) {
        this.name = name;
        this.zombie = zombie;
        this.gui = gui;
    }
}
