/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls; Box2D (gdx-box2d) does the simulation.
 */
package edu.nornedor.gdiac.physics2;

import com.badlogic.gdx.physics.box2d.PolygonShape;

/** A rectangle, given by its centre and full width and height. */
public class BoxObstacle extends Obstacle {
    private final float width;
    private final float height;

    public BoxObstacle(float x, float y, float width, float height) {
        super(x, y);
        this.width = width;
        this.height = height;
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    @Override
    protected void createFixtures() {
        PolygonShape shape = new PolygonShape();
        shape.setAsBox(width / 2f, height / 2f);
        attach(shape);
    }
}
