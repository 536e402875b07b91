/*
 * Wraps a static box obstacle for a wall or floor tile, tagged with the surface as user data, plus
 * three flags fixed at construction that other code can query. activatePhysics adds the box to a
 * world and remembers it so deactivatePhysics can later remove it from that same world.
 */
package root.gameplay.objects;

import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;

import edu.nornedor.gdiac.physics2.BoxObstacle;
import edu.nornedor.gdiac.physics2.ObstacleData;

/**
 * A static wall/floor tile, optionally climbable, plantable or hazardous.
 */
public class Surface implements ObstacleData, PhysicsEntity {
    private final BoxObstacle obstacle;
    private final boolean climbable;
    private final boolean plantable;
    private final boolean hazardous;

    private World world;

    public Surface(float cx, float cy, float tileSize, float friction, boolean climbable, boolean plantable, boolean hazardous) {
        // Square tiles pass the tile size as both width and height.
        this(cx, cy, tileSize, tileSize, friction, climbable, plantable, hazardous);
    }

    public Surface(float cx, float cy, float w, float h, float friction, boolean climbable, boolean plantable, boolean hazardous) {
        this.climbable = climbable;
        this.plantable = plantable;
        this.hazardous = hazardous;

        // The box is centred on cx, cy; zero restitution means nothing bounces off the tile.
        obstacle = new BoxObstacle(cx, cy, w, h);
        obstacle.setBodyType(BodyDef.BodyType.StaticBody);
        obstacle.setFriction(friction);
        obstacle.setDensity(0.0f);
        obstacle.setRestitution(0.0f);
        obstacle.setPhysicsUnits(1.0f);

        obstacle.setUserData(this);
        obstacle.setName("surface");
    }

    public void activatePhysics(World world) {
        this.world = world;
        obstacle.activatePhysics(world);
    }

    @Override
    public void deactivatePhysics() {
        // Relies on activatePhysics having stored the world first.
        obstacle.deactivatePhysics(world);
    }

    public BoxObstacle getObstacle() {
        return obstacle;
    }

    public boolean isClimbable() {
        return climbable;
    }

    public boolean isPlantable() {
        return plantable;
    }

    public boolean isHazardous() {
        return hazardous;
    }

    /**
     * Surfaces never change, so there is nothing to update.
     */
    @Override
    public void update(float dt) {
    }
}
