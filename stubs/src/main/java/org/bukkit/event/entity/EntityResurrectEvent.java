// Stand-in for the server API: an entity at 0 health may be saved by a totem (cancelled when it
// holds none).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class EntityResurrectEvent extends EntityEvent {
    public EntityResurrectEvent(LivingEntity entity) { super(entity); }
}
