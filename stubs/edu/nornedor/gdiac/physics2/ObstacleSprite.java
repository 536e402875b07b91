/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls, on top of libGDX and Box2D.
 */
package edu.nornedor.gdiac.physics2;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;

import edu.nornedor.gdiac.graphics.SpriteBatch;
import edu.nornedor.gdiac.graphics.SpriteMesh;
import edu.nornedor.gdiac.graphics.SpriteSheet;
import edu.nornedor.gdiac.math.Path2;

/**
 * An obstacle drawn as a textured mesh that follows its body. Subclasses set the obstacle and the
 * mesh.
 */
public class ObstacleSprite {
    private static final int CIRCLE_SEGMENTS = 16;

    protected Obstacle obstacle;
    /** The texture frame that the mesh shows. */
    protected SpriteSheet sprite = new SpriteSheet();
    /** The drawn rectangle, in drawing units around the body origin. */
    protected SpriteMesh mesh = new SpriteMesh();
    /** Scratch transform from mesh space to drawing space. */
    protected Affine2 transform = new Affine2();
    /** The colour of the debug outline. */
    protected Color debug = new Color(Color.WHITE);

    public Obstacle getObstacle() {
        return obstacle;
    }

    /** Advances the sprite by dt seconds; the base sprite has nothing to advance. */
    public void update(float dt) {
    }

    /** Shows the whole texture as one frame. */
    public void setTexture(Texture texture) {
        sprite.set(texture, 1, 1);
    }

    public void setTextureRegion(TextureRegion region) {
        sprite.setRegion(region);
    }

    /** Draws the mesh at the body's position and rotation; nothing without a texture. */
    public void draw(SpriteBatch batch) {
        draw(batch, null);
    }

    /**
     * Draws the mesh moved first by local in the body's own space, then by the body's rotation
     * and position.
     */
    public void draw(SpriteBatch batch, Affine2 local) {
        if (sprite.getTexture() == null) return;
        if (local == null) {
            transform.idt();
        } else {
            transform.set(local);
        }
        placeOnBody(obstacle.getAngle(), obstacle.getX(), obstacle.getY());
        batch.setTextureRegion(sprite);
        batch.drawMesh(mesh, transform, false);
        batch.setTexture(null);
    }

    /** Outlines the body's fixtures in the debug colour. */
    public void drawDebug(SpriteBatch batch) {
        Body body = obstacle.getBody();
        if (body == null) return;
        float units = obstacle.getPhysicsUnits();
        batch.setColor(debug);
        transform.idt();
        placeOnBody(body.getAngle(), body.getPosition().x, body.getPosition().y);
        Path2 path = new Path2();
        path.closed = true;
        Vector2 point = new Vector2();
        for (Fixture fixture : body.getFixtureList()) {
            path.vertices.clear();
            if (fixture.getShape() instanceof PolygonShape polygon) {
                for (int i = 0; i < polygon.getVertexCount(); i++) {
                    polygon.getVertex(i, point);
                    path.vertices.add(point.x * units, point.y * units);
                }
            } else if (fixture.getShape() instanceof CircleShape circle) {
                for (int i = 0; i < CIRCLE_SEGMENTS; i++) {
                    float angle = MathUtils.PI2 * i / CIRCLE_SEGMENTS;
                    path.vertices.add((circle.getPosition().x + circle.getRadius() * MathUtils.cos(angle)) * units,
                                      (circle.getPosition().y + circle.getRadius() * MathUtils.sin(angle)) * units);
                }
            }
            batch.outline(path, transform);
        }
    }

    /** Follows the transform with the body's rotation (radians) and its position in drawing units. */
    private void placeOnBody(float angle, float x, float y) {
        float units = obstacle.getPhysicsUnits();
        transform.preRotate(angle * MathUtils.radiansToDegrees);
        transform.preTranslate(x * units, y * units);
    }
}
