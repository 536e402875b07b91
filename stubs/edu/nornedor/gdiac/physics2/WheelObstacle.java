/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls; Box2D (gdx-box2d) does the simulation.
 */
package edu.nornedor.gdiac.physics2;

import com.badlogic.gdx.physics.box2d.CircleShape;

/** A circle, given by its centre and radius. */
public class WheelObstacle extends Obstacle {
    private final float radius;

    public WheelObstacle(float x, float y, float radius) {
        super(x, y);
        this.radius = radius;
    }

    @Override
    protected void createFixtures() {
        CircleShape shape = new CircleShape();
        shape.setRadius(radius);
        attach(shape);
    }
}
