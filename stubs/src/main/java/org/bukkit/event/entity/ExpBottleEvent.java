// Stand-in for the server API: a thrown bottle of experience breaks.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ThrownExpBottle;

public class ExpBottleEvent extends ProjectileHitEvent {
    private int exp;

    public ExpBottleEvent(ThrownExpBottle bottle, Entity hitEntity, Block hitBlock, int exp) {
        super(bottle, hitEntity, hitBlock);
        this.exp = exp;
    }

    @Override
    public ThrownExpBottle getEntity() { return (ThrownExpBottle) entity; }
    public int getExperience() { return exp; }
    public void setExperience(int exp) { this.exp = exp; }
}
