/*
 * Places a 2x2-tile checkpoint whose static Box2D sensor and drawn sprite share one center, and
 * whose respawn point is the middle of its bottom-left tile. The body is created in the
 * constructor and removed by deactivatePhysics. While the checkpoint is not activated, update
 * cycles the full animation frames and getCurrentTextureRegion returns the current one. Once it is
 * activated, the empty region is shown instead.
 */
package root.gameplay.objects;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

import edu.nornedor.gdiac.physics2.ObstacleData;

/**
 * Checkpoint — 2x2-tile sprite in world units.
 * - The collision sensor uses the SAME center as the visual.
 * - Spawn is the center of the bottom-left tile of this checkpoint.
 */
public class Checkpoint implements ObstacleData, PhysicsEntity {

    public static final int TILE_ID = 8;

    /** Visual size in TILES (2x2). */
    private static final float CHECKPOINT_TILE_SIZE = 2.0f;

    /** Extra Y offset of the center, in tiles. */
    private static final float CENTER_Y_OFFSET_TILES = 0.5f;

    /**
     * Seconds each full-animation frame stays on screen.
     */
    private static final float FULL_FRAME_TIME = 0.13f;

    private final float tileOriginX;
    private final float tileOriginY;

    private Body body;
    private World world;

    /**
     * Toggled only by activate and deactivate; the physics body is unaffected.
     */
    private boolean activated = false;

    private TextureRegion emptyRegion;

    private TextureRegion[] fullFrames;
    private float fullAnimTimer;
    /**
     * Index into fullFrames, reset to 0 whenever a new frame array is set.
     */
    private int fullAnimIndex;

    // ── Spawn and draw geometry ──
    private final Vector2 spawnPoint = new Vector2();
    private final float   drawX;
    private final float   drawY;
    private final float   drawWidth;
    private final float   drawHeight;

    public Checkpoint(float tileOriginX, float tileOriginY,
                      float rectX, float rectY, float rectW, float rectH,
                      World world) {
        this.tileOriginX = tileOriginX;
        this.tileOriginY = tileOriginY;
        this.world = world;

        // Spawn at the center of the bottom-left tile of this checkpoint.
        spawnPoint.set(tileOriginX + 0.5f, tileOriginY + 0.5f);

        // 2x2-tile bounds derived from the tile rect
        float cx = tileOriginX + rectX + rectW / 2f;
        // The center is the tile rect center raised by half a tile. For example, origin (10,4)
        // with rect (0,0,1,1) gives (10.5, 5.0), so the 2x2 box spans x 9.5 to 11.5 and y 4.0 to
        // 6.0, while the spawn point stays at (10.5, 4.5).
        float cy = tileOriginY + rectY + rectH / 2f + CENTER_Y_OFFSET_TILES;

        drawWidth  = CHECKPOINT_TILE_SIZE;
        drawHeight = CHECKPOINT_TILE_SIZE;

        drawX = cx - drawWidth  / 2f;
        drawY = cy - drawHeight / 2f;

        // Box2D body; use the center of the 2x2
        BodyDef bd = new BodyDef();
        bd.type = BodyDef.BodyType.StaticBody;
        bd.position.set(cx, cy);
        this.body = world.createBody(bd);

        // make sensor match the visual (2x2)
        PolygonShape shape = new PolygonShape();
        // Half extents of 1 make the sensor exactly the 2x2 draw box.
        shape.setAsBox(drawWidth / 2f, drawHeight / 2f); // 1.0 × 1.0 for 2x2

        FixtureDef fd = new FixtureDef();
        fd.shape  = shape;
        // A sensor reports contacts without pushing the player.
        fd.isSensor = true;
        Fixture f = body.createFixture(fd);
        // The fixture and the body both carry this object, so contact handling can find the
        // checkpoint from either.
        f.setUserData(this);
        body.setUserData(this);

        // Box2D copies the shape into the fixture, so the shape can be freed right away.
        shape.dispose();
    }

    public void activate()   { this.activated = true;  }
    public void deactivate() { this.activated = false; }
    public boolean isActivated() { return activated; }

    public Vector2 getSpawnPoint() {
        // Returns the stored vector itself, not a copy.
        return spawnPoint;
    }

    public float getTileOriginX() {
        return tileOriginX;
    }

    public float getTileOriginY() {
        return tileOriginY;
    }

    // ── Draw info ──
    public TextureRegion getCurrentTextureRegion() {
        // An activated checkpoint always shows the empty region, which is null if setEmptyTexture
        // got null or was never called; callers must handle a null result.
        if (activated)                       return emptyRegion;
        if (fullFrames != null && fullFrames.length > 0) return fullFrames[fullAnimIndex];
        return null;
    }

    public float getDrawX()  { return drawX;  }
    public float getDrawY()  { return drawY;  }
    public float getDrawWidth()  { return drawWidth;  }
    public float getDrawHeight() { return drawHeight; }

    // ── Texture setup ──
    public void setEmptyTexture(Texture t) {
        this.emptyRegion = (t == null) ? null : new TextureRegion(t);
    }

    public void setFullFrames(TextureRegion[] frames) {
        this.fullFrames = frames;
        this.fullAnimTimer = 0f;
        this.fullAnimIndex = 0;
    }

    // ── Physics / lifecycle ──
    @Override
    public void deactivatePhysics() {
        if (body != null) {
            // The body is nulled so that a second call does nothing.
            world.destroyBody(body);
            body = null;
        }
    }

    @Override
    public void update(float dt) {
        if (activated) return;
        // Zero or one frame needs no timing.
        if (fullFrames == null || fullFrames.length <= 1) return;
        fullAnimTimer += dt;
        // The loop handles long frames: with dt 0.3 and four frames, the timer passes 0.13 twice,
        // leaving 0.04 and moving the index two steps, wrapping by the frame count.
        while (fullAnimTimer >= FULL_FRAME_TIME) {
            fullAnimTimer -= FULL_FRAME_TIME;
            fullAnimIndex = (fullAnimIndex + 1) % fullFrames.length;
        }
    }
}
