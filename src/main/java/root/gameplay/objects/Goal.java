/*
 * Places a static Box2D sensor box over the win area inside a map tile, tagging both body and
 * fixture with the goal so contact handling can recognise it. The body is built in the
 * constructor, so the world passed in must not be null, and deactivatePhysics destroys it once.
 * Drawing uses the tile origin and drawSize, independent of the sensor box, and update advances a
 * looping frame list at a fixed frame time.
 */
package root.gameplay.objects;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

import edu.nornedor.gdiac.physics2.ObstacleData;

/**
 * The win spot.
 */
public class Goal implements ObstacleData, PhysicsEntity {

    public static final int TILE_ID = 0;
    public static final String TILESET_PATH = "levels/large-asset-tileset/large-tiles.json";

    /**
     * Seconds each animation frame stays on screen.
     */
    private static final float FRAME_TIME = 0.36f;

    private final float tileOriginX;
    private final float tileOriginY;
    private final float drawSize;

    private Body body;
    private World world;

    private TextureRegion[] frames;
    private float animTimer;
    private int animIndex;

    public Goal(float tileOriginX, float tileOriginY,
                float rectX, float rectY, float rectW, float rectH,
                float drawSize, World world) {
        this.tileOriginX = tileOriginX;
        this.tileOriginY = tileOriginY;
        this.drawSize = drawSize;
        this.world = world;

        // center of the win rect, world units
        float cx = tileOriginX + rectX + rectW / 2f;
        // With origin 10, rectX 0.25 and rectW 0.5 the centre x is 10.5.
        float cy = tileOriginY + rectY + rectH / 2f;

        BodyDef bd = new BodyDef();
        bd.type = BodyDef.BodyType.StaticBody;
        bd.position.set(cx, cy);
        body = world.createBody(bd);

        PolygonShape shape = new PolygonShape();
        // setAsBox takes half extents, so the box spans exactly rectW by rectH.
        shape.setAsBox(rectW / 2f, rectH / 2f);

        FixtureDef fd = new FixtureDef();
        fd.shape = shape;
        fd.isSensor = true;

        Fixture fixture = body.createFixture(fd);
        fixture.setUserData(this);
        body.setUserData(this);

        shape.dispose();
    }

    /** Bottom-left of the declared tile in world units. */
    public float getTileOriginX() { return tileOriginX; }
    public float getTileOriginY() { return tileOriginY; }
    /** Square side length (world units) to scale the sampled tile to. */
    public float getDrawSize() { return drawSize; }

    /** Plays these regions in order on loop; one region = a static frame. */
    public void setFrames(TextureRegion[] frames) {
        this.frames = frames;
        this.animTimer = 0;
        this.animIndex = 0;
    }

    /** Region to draw this frame, or null if none was supplied. */
    public TextureRegion getCurrentTextureRegion() {
        if (frames == null || frames.length <= 0) return null;
        return frames[animIndex];
    }

    @Override
    public void deactivatePhysics() {
        if (body != null) {
            // Nulling the body makes later calls do nothing instead of destroying it twice.
            world.destroyBody(body);
            body = null;
        }
    }

    @Override
    public void update(float dt) {
        // A single frame never changes, so there is nothing to time.
        if (frames == null || frames.length <= 1) return;
        animTimer += dt;
        // Loops so a long frame still advances correctly: dt 0.8 steps two frames and leaves 0.08.
        while (animTimer >= FRAME_TIME) {
            animTimer -= FRAME_TIME;
            animIndex = (animIndex + 1) % frames.length;
        }
    }
}
