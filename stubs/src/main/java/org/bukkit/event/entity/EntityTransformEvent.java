// Stand-in for the server API: an entity is about to turn into another kind, such as a zombie
// that drowns.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityTransformEvent extends EntityEvent {
    public enum TransformReason { DROWNED, INFECTION, CURED }

    private final TransformReason reason;

    public EntityTransformEvent(Entity entity, TransformReason reason) {
        super(entity);
        this.reason = reason;
    }

    public TransformReason getTransformReason() { return reason; }
}
