/*
 * Represents a pickup at a world position with a circular Box2D sensor of pickupRadius, plus a
 * separate draw position and size for the sprite. Collection takes two steps: requestCollect only
 * marks the pickup pending, and applyPendingCollect later marks it collected and destroys the
 * sensor body. resetToState restores either state and rebuilds the body when needed. The first two
 * constructors delegate to the third, with the draw position equal to the pickup position.
 */
package root.gameplay.objects;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;

import edu.nornedor.gdiac.physics2.ObstacleData;

public class Collectibles implements ObstacleData, PhysicsEntity {

    public enum Type {
        ACORN
    }

    private final Type type;

    /**
     * Copies of the constructor vectors, so later changes to the caller's vectors do not move the
     * pickup.
     */
    private final Vector2 position;
    private final Vector2 drawPosition;
    private final float   pickupRadius;
    private final float   drawWidth;
    private final float   drawHeight;

    /**
     * May be null, in which case getTexture also returns null.
     */
    private TextureRegion textureRegion;

    private World world;
    /**
     * Null when no world was given, after collection, or after deactivatePhysics.
     */
    private Body  body;

    private boolean collected = false;
    /**
     * Set by requestCollect and cleared by applyPendingCollect or resetToState.
     */
    private boolean pendingCollect = false;

    public Collectibles(Type     type,
                        Vector2  position,
                        Texture  texture,
                        float    pickupRadius,
                        float    drawWidth,
                        float    drawHeight,
                        World    world) {
        // Wraps the texture in a full-size region; a null texture gives a null region.
        this(type,
                position,
                position,
                texture == null ? null : new TextureRegion(texture),
                pickupRadius,
                drawWidth,
                drawHeight,
                world);
    }

    public Collectibles(Type        type,
                        Vector2     position,
                        TextureRegion textureRegion,
                        float       pickupRadius,
                        float       drawWidth,
                        float       drawHeight,
                        World       world) {
        this(type, position, position, textureRegion, pickupRadius, drawWidth, drawHeight, world);
    }

    public Collectibles(Type        type,
                        Vector2     position,
                        Vector2     drawPosition,
                        TextureRegion textureRegion,
                        float       pickupRadius,
                        float       drawWidth,
                        float       drawHeight,
                        World       world) {
        this.type        = type;
        this.position    = new Vector2(position);
        this.drawPosition = new Vector2(drawPosition);
        this.textureRegion = textureRegion;
        this.pickupRadius  = pickupRadius;
        this.drawWidth   = drawWidth;
        this.drawHeight  = drawHeight;
        this.world       = world;

        createBody();
    }

    private void createBody() {
        // Without a world no sensor is created, so the pickup cannot be touched through physics.
        if (world == null) return;

        BodyDef bd = new BodyDef();
        bd.type = BodyDef.BodyType.StaticBody;
        bd.position.set(position);
        body = world.createBody(bd);

        CircleShape shape = new CircleShape();
        shape.setRadius(pickupRadius);

        FixtureDef fd = new FixtureDef();
        fd.shape     = shape;
        // A sensor reports overlap without blocking movement.
        fd.isSensor  = true;
        Fixture f = body.createFixture(fd);
        // Contact handlers can reach this object from either the fixture or the body.
        f.setUserData(this);
        body.setUserData(this);

        shape.dispose();
    }

    public Type    getType()        { return type; }
    public Vector2 getPosition()     { return position; }
    public float   getPickupRadius() { return pickupRadius; }

    public float getDrawWidth() {
        return drawWidth;
    }

    public float getDrawHeight() {
        return drawHeight;
    }

    public float getDrawX() {
        // The draw position is the sprite center; for example, x 3.0 with width 1.0 gives a left
        // edge of 2.5.
        return drawPosition.x - drawWidth / 2f;
    }

    public float getDrawY() {
        return drawPosition.y - drawHeight / 2f;
    }

    public Texture getTexture() {
        return textureRegion == null ? null : textureRegion.getTexture();
    }

    public TextureRegion getTextureRegion() {
        return textureRegion;
    }

    public void setTexture(Texture texture) {
        this.textureRegion = texture == null ? null : new TextureRegion(texture);
    }

    public void setTextureRegion(TextureRegion textureRegion) {
        this.textureRegion = textureRegion;
    }

    public boolean isCollected()    { return collected; }

    public boolean isPendingCollect() {
        return pendingCollect;
    }

    public void requestCollect() {
        // Repeated requests collapse into a single pending collect.
        if (collected || pendingCollect) return;
        pendingCollect = true;
    }

    public void applyPendingCollect() {
        // The body is destroyed only here. Box2D does not allow destroying bodies while the world
        // is stepping, so this call belongs after the step.
        if (!pendingCollect || collected) return;
        pendingCollect = false;
        collected = true;
        deactivatePhysics();
    }

    public void resetToState(boolean isCollected) {
        // A reset drops any pending request, so a collect requested before the reset never
        // applies.
        pendingCollect = false;
        collected = isCollected;
        if (collected) {
            deactivatePhysics();
        } else if (body == null) {
            createBody();
        }
    }

    @Override
    public void deactivatePhysics() {
        // Nulling the body makes repeated calls do nothing.
        if (body != null && world != null) {
            world.destroyBody(body);
            body = null;
        }
    }

    /**
     * Has no per-frame behaviour; state changes only through the collect and reset calls.
     */
    @Override
    public void update(float dt) { }
}
