package root.gameplay.objects;

/**
 * Shared cleanup hook for gameplay entities that own a physics object, so every
 * entity has one place to deactivate/destroy it.
 */
public interface PhysicsEntity {
    /**
     * Removes the entity's physics object from its world.
     */
    void deactivatePhysics();
}
