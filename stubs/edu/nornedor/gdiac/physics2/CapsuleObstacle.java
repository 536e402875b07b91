/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls; Box2D (gdx-box2d) does the simulation.
 */
package edu.nornedor.gdiac.physics2;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.PolygonShape;

/** A box with round ends along its longer side, given by its centre and full width and height. */
public class CapsuleObstacle extends Obstacle {
    private final float width;
    private final float height;
    /** How far the debug outline may stray from the round ends. */
    private float tolerance;

    public CapsuleObstacle(float x, float y, float width, float height) {
        super(x, y);
        this.width = width;
        this.height = height;
    }

    public void setTolerance(float tolerance) { this.tolerance = tolerance; }

    @Override
    protected void createFixtures() {
        boolean upright = height >= width;
        float radius = Math.min(width, height) / 2f;
        float reach = Math.max(width, height) / 2f - radius;

        PolygonShape core = new PolygonShape();
        core.setAsBox(upright ? radius : reach, upright ? reach : radius);
        attach(core);
        for (int side = -1; side <= 1; side += 2) {
            CircleShape end = new CircleShape();
            end.setRadius(radius);
            end.setPosition(upright ? new Vector2(0, side * reach) : new Vector2(side * reach, 0));
            attach(end);
        }
    }
}
