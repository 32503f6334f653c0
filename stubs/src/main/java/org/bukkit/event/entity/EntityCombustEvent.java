// Stand-in for the server API: an entity catches fire, such as in daylight.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityCombustEvent extends EntityEvent {
    public EntityCombustEvent(Entity entity) { super(entity); }
}
