/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls; Box2D (gdx-box2d) does the simulation.
 */
package edu.nornedor.gdiac.physics2;

/** A game object that owns a physics object and advances each frame. */
public interface ObstacleData {
    void update(float dt);
}
