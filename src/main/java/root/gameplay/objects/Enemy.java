/*
 * Models a patrolling enemy as a gravity-free, fixed-rotation Box2D sensor circle whose body and
 * fixture both carry the enemy as user data. Each update first applies any position that
 * setWorldPosition had to defer while the world was locked. It then either runs the death timer or
 * moves the body back and forth at a fixed speed, reversing every patrol seconds, and copies the
 * body position into drawPosition for rendering. An optional two-frame sheet set through
 * setAnimTexture is cycled and mirrored to match the direction of travel. reset restores the spawn
 * state and rebuilds the body if clearBody dropped it.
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

public class Enemy implements ObstacleData, PhysicsEntity {

    public enum Type {
        SNAKE,
    }

    private final Type type;
    private final Vector2 position = new Vector2();
    private final Vector2 drawPosition = new Vector2();
    /**
     * Radius of the collision circle in world units, also returned by getCollisionRadius.
     */
    private final float size;
    private final float drawWidth;
    private final float drawHeight;
    /**
     * Seconds between direction reversals; zero keeps the enemy still and skips animation in
     * update.
     */
    private final float patrol;
    private TextureRegion textureRegion;

    private World world;
    private Body body;

    /**
     * Horizontal patrol speed in world units per second; with patrol 2 each leg covers 0.6 units.
     */
    private final float SPEED = 0.3f;
    /**
     * Seconds into the current patrol leg; wrapped by patrol rather than zeroed, so overshoot
     * carries over.
     */
    private float timer;
    private boolean firstUpdate = true;
    private boolean dead;
    private static final float DEATH_VISUAL_DURATION = 0.25f;
    private float deathTimer = 0;

    private Texture animTex;
    private float animTimer = 0;
    private int animFrame = 0;
    private static final float ANIM_FRAME_DURATION = 0.3f;

    /**
     * Spawn copies kept so reset can return here after moves made through setWorldPosition.
     */
    private final Vector2 spawnPosition = new Vector2();
    private final Vector2 spawnDrawPosition = new Vector2();

    /**
     * Holds a position requested while the world was stepping, applied at the start of the next
     * update.
     */
    private final Vector2 pendingPosition = new Vector2();
    private boolean hasPendingPosition = false;

    public Enemy(Type type, Vector2 position, Texture texture, float size,
                 float drawWidth, float drawHeight, float patrol, World world) {
        // Uses the same point for physics and drawing; a null texture leaves the enemy without a
        // region.
        this(type, position, position, texture == null ? null : new TextureRegion(texture),
                size, drawWidth, drawHeight, patrol, world);
    }

    public Enemy(Type type, Vector2 position, TextureRegion textureRegion, float size,
                 float drawWidth, float drawHeight, float patrol, World world) {
        this(type, position, position, textureRegion, size, drawWidth, drawHeight, patrol, world);
    }

    public Enemy(Type type, Vector2 position, Vector2 drawPosition, TextureRegion textureRegion,
                 float size, float drawWidth, float drawHeight, float patrol, World world) {
        this.type = type;
        this.position.set(position);
        this.drawPosition.set(drawPosition);
        this.textureRegion = textureRegion;
        this.size = size;
        this.drawWidth = drawWidth;
        this.drawHeight = drawHeight;
        this.world = world;
        this.dead = false;
        this.patrol = patrol;
        spawnPosition.set(position);
        spawnDrawPosition.set(drawPosition);

        createBody();
    }

    private void createBody() {
        // Without a world no body is made and body stays null, which every later use of body
        // checks for.
        if (world == null) return;

        BodyDef bd = new BodyDef();
        bd.type = BodyDef.BodyType.DynamicBody;
        bd.position.set(position);
        bd.fixedRotation = true;
        body = world.createBody(bd);
        body.setGravityScale(0);

        CircleShape shape = new CircleShape();
        shape.setRadius(size);

        FixtureDef fd = new FixtureDef();
        fd.shape = shape;
        // A sensor reports contacts without pushing anything; the user data set below lets contact
        // handling map a fixture back to this enemy.
        fd.isSensor = true;
        fd.density = 1.0f;

        Fixture fixture = body.createFixture(fd);
        fixture.setUserData(this);
        body.setUserData(this);

        shape.dispose();
    }

    public Type getType() {
        return type;
    }

    public Vector2 getPosition() {
        return position;
    }

    public Body getBody() {
        return body;
    }

    public float getCollisionRadius() {
        return size;
    }

    public void setWorldPosition(float x, float y) {
        // Box2D rejects setTransform while the world is stepping, so a call made from a contact
        // callback is stored and replayed in update.
        if (world != null && world.isLocked()) {
            pendingPosition.set(x, y);
            hasPendingPosition = true;
            return;
        }
        applyWorldPosition(x, y);
    }

    private void applyWorldPosition(float x, float y) {
        position.set(x, y);
        drawPosition.set(x, y);
        if (body != null) {
            body.setTransform(x, y, body.getAngle());
        }
    }

    public float getDrawWidth() {
        return drawWidth;
    }

    public float getDrawHeight() {
        return drawHeight;
    }

    public float getDrawX() {
        // Converts the centre to the bottom-left corner: x 5 with width 2 gives 4.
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

    public void setAnimTexture(Texture tex) {
        this.animTex = tex;
        // Shows the left half of the sheet as frame 0; tex must not be null since its size is
        // read.
        this.textureRegion = new TextureRegion(tex, 0, 0, tex.getWidth() / 2, tex.getHeight());
    }

    public void setTextureRegion(TextureRegion textureRegion) {
        this.textureRegion = textureRegion;
    }

    public void startDeath() {
        // A second call returns here, so the death timer is not restarted.
        if (dead) {
            return;
        }
        dead = true;
        deathTimer = 0f;
        if (body != null) {
            body.setLinearVelocity(0f, 0f);
            body.setAngularVelocity(0f);
        }
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isDeathComplete() {
        // True once update has accumulated 0.25 s of dt after startDeath.
        return dead && deathTimer >= DEATH_VISUAL_DURATION;
    }

    @Override
    public void deactivatePhysics() {
    }

    public void clearBody() {
        body = null;
    }

    public void reset() {
        dead = false;
        deathTimer = 0f;
        hasPendingPosition = false;
        timer = 0;

        position.set(spawnPosition);
        drawPosition.set(spawnDrawPosition);

        if (body == null && world != null) {
            createBody();
        } else if (body != null) {
            // Returns the body to spawn with zero angle and keeps gravity off.
            body.setTransform(spawnPosition, 0f);
            body.setGravityScale(0);
            body.setLinearVelocity(SPEED, 0f);
        }
        // Also covers the branch that just created a body, so both paths start moving right; a
        // stationary enemy stays where it is.
        if (body != null) body.setLinearVelocity(patrol == 0 ? 0f : SPEED, 0f);
    }

    public void switchDirection() {
        if (body != null) {
            // Reverses only the horizontal component; vertical velocity is kept as it is.
            body.setLinearVelocity(-1 * body.getLinearVelocity().x, body.getLinearVelocity().y);
        }
    }

    @Override
    public void update(float dt) {
        // Runs before anything reads the body, so a deferred move lands before this frame's
        // drawing.
        if (hasPendingPosition) {
            applyWorldPosition(pendingPosition.x, pendingPosition.y);
            hasPendingPosition = false;
        }
        if (dead) {
            deathTimer += dt;
            // A dead enemy keeps tracking its body but neither patrols nor animates.
            if (body != null) drawPosition.set(body.getPosition());
            return;
        }
        if (body == null) return;
        // Stationary enemies return here, so drawPosition stays at the last set position and no
        // animation runs.
        if (patrol == 0) return;
        timer += dt;
        if (firstUpdate) {
            body.setLinearVelocity(SPEED, body.getLinearVelocity().y);
            firstUpdate = false;
        }
        // The remainder keeps overshoot: with patrol 2, a timer of 2.05 becomes 0.05.
        if (timer > patrol) {
            switchDirection();
            timer = timer % patrol;
        }
        drawPosition.set(body.getPosition());

        // animate snake: flip horizontally based on velocity, cycle 2 static frames
        if (animTex != null && !dead) {
            animTimer += dt;
            if (animTimer >= ANIM_FRAME_DURATION) {
                animTimer -= ANIM_FRAME_DURATION;
                animFrame = (animFrame + 1) % 2;
                int fw = animTex.getWidth() / 2;
                // Frame 1 starts at half the width; setRegion rewrites the texture coordinates and
                // so clears any flip, which the check below reapplies.
                textureRegion.setRegion(animFrame * fw, 0, fw, animTex.getHeight());
            }
            boolean facingLeft = body != null && body.getLinearVelocity().x < 0;
            boolean currentlyFlipped = textureRegion.isFlipX();
            // Toggles only when needed, leaving the region mirrored while moving right or standing
            // and unmirrored while moving left.
            textureRegion.flip(facingLeft == currentlyFlipped, false);
        }
    }
}
