package root.gameplay.objects;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

import edu.nornedor.gdiac.physics2.ObstacleData;

/**
 * Door interactable.
 *
 * State machine (logical):
 *   CLOSED (open == false) — solid fixture present in world.
 *   OPEN   (open == true)  — no fixture (all fixtures destroyed).
 *
 * Requests are queued with setPendingOpen() / setPendingClose().
 *
 * On flushPending():
 *   - If pendingOpen  && !open: destroy fixture(s) → open.
 *   - If pendingClose &&  open: create fixture      → close.
 * Call flushPending() OUTSIDE the physics step.
 */
public class Door implements ObstacleData, PhysicsEntity {

    // ── Fields ───────────────────────────────────────────────────────────────
    private final String id;
    private final float tileOriginX, tileOriginY;

    private Body  body;
    private World world;

    /** Current physics state AFTER applying pending requests at flushPending(). */
    private boolean open = false;

    // Pending external requests (consumed in flushPending)
    private boolean pendingOpen  = false;
    private boolean pendingClose = false;

    private Texture texture;

    private float storedRectX, storedRectY, storedRectW, storedRectH;

    // ── Construction ─────────────────────────────────────────────────────────
    public Door(String id,
                float  tileOriginX,
                float  tileOriginY,
                float  rectX,
                float  rectY,
                float  rectW,
                float  rectH,
                World  world) {
        this.id = id;
        this.tileOriginX = tileOriginX;
        this.tileOriginY = tileOriginY;
        this.world       = world;
        // The body starts with a fixture, matching the initial closed state.
        createBody(rectX, rectY, rectW, rectH);
    }

    // ── Body management ──────────────────────────────────────────────────────
    private void createBody(float rectX, float rectY, float rectW, float rectH) {
        // Store rect for rebuilding fixtures later
        this.storedRectX = rectX;
        this.storedRectY = rectY;
        this.storedRectW = rectW;
        this.storedRectH = rectH;

        float cx = tileOriginX + rectX + rectW / 2f;
        float cy = tileOriginY + rectY + rectH / 2f;

        BodyDef bd = new BodyDef();
        bd.type = BodyDef.BodyType.StaticBody;
        bd.position.set(cx, cy);
        this.body = world.createBody(bd);

        PolygonShape shape = new PolygonShape();
        shape.setAsBox(rectW / 2f, rectH / 2f);

        FixtureDef fd = new FixtureDef();
        fd.shape = shape;
        body.createFixture(fd);
        body.setUserData(this);
        shape.dispose();
    }

    // ── Request API (safe anytime) ───────────────────────────────────────────
    public void setPendingOpen() {
        pendingOpen = true;
    }

    public void setPendingClose() {
        pendingClose = true;
    }

    // ── Physics apply helpers (call ONLY outside Box2D step) ─────────────────
    private void ensureClosedFixture() {
        // A closed door that still has its fixture is left as is, so repeated closes never stack
        // fixtures.
        if (body != null && body.getFixtureList().size <= 0) {
            PolygonShape shape = new PolygonShape();
            shape.setAsBox(storedRectW / 2f, storedRectH / 2f);
            FixtureDef fd = new FixtureDef();
            fd.shape = shape;
            body.createFixture(fd);
            shape.dispose();
        }
    }

    /**
     * HARD apply of a desired state (outside of step).
     *   true  → OPEN  (destroy all fixtures)
     *   false → CLOSED (ensure fixture exists)
     */
    public void resetToState(boolean shouldBeOpen) {
        // Once the body is destroyed every call is ignored, including the clearing of pending
        // requests.
        if (body == null) return;

        open = shouldBeOpen;

        if (shouldBeOpen) {
            // destroy all fixtures to become passable
            while (body.getFixtureList().size > 0) {
                body.destroyFixture(body.getFixtureList().first());
            }
        } else {
            // rebuild one fixture if missing
            ensureClosedFixture();
        }

        // Clear any queued pendings — state is already applied
        pendingOpen  = false;
        pendingClose = false;
    }

    /**
     * Apply pending requests.
     * Call outside the Box2D step.
     */
    public void flushPending() {
        // Open wins when both requests are set; a request that matches the current state is
        // dropped.
        if (pendingOpen && !open) {
            // Open = destroy all fixtures
            resetToState(true);
        } else if (pendingClose && open) {
            // Close = create fixture (if missing)
            resetToState(false);
        } else {
            // no-op; clear stale pendings
            pendingOpen = pendingClose = false;
        }
    }

    // ── Convenience getters ──────────────────────────────────────────────────
    public boolean isOpen() { return open; }

    public String getId() {
        return id;
    }

    public float getTileOriginX() {
        return tileOriginX;
    }

    public float getTileOriginY() {
        return tileOriginY;
    }

    public void   setTexture(Texture t)   { texture = t; }
    public Texture getTexture()           { return texture; }

    // ── PhysicsEntity ────────────────────────────────────────────────────────
    @Override
    public void update(float dt) { /* no-op */ }

    @Override
    public void deactivatePhysics() {
        if (body != null) { world.destroyBody(body); body = null; }
    }
}
