/*
 * Models a floor button whose static collision box switches between an up rectangle and a down
 * rectangle, both placed relative to a tile origin. Calls to press and release, and the pending
 * flags consumed by flushPending, all go through applyState. applyState sets the state, swaps in a
 * freshly built obstacle and records one-shot justPressed/justReleased events that last until
 * clearEvents runs. activatePhysics must run once to remember the world, and only after that are
 * rebuilt obstacles put into it. Friction is not stored, so every state-changing call must pass it
 * again.
 */
package root.gameplay.objects;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;

import edu.nornedor.gdiac.physics2.BoxObstacle;
import edu.nornedor.gdiac.physics2.ObstacleData;

/**
 * Button interactable — either permanent (on/off latch)
 * or hold (pressed only while held down).
 *
 * State machine:
 *   HOLD:      press()   → DOWN
 *              release() → UP
 *   PERMANENT: press()   → DOWN (latches; release() does NOTHING)
 */
public class Button implements ObstacleData, PhysicsEntity {

    public static final int TILE_PERMANENT_UP   = 73;
    public static final int TILE_PERMANENT_DOWN = 74;
    public static final int TILE_HOLD_UP         = 86;
    public static final int TILE_HOLD_DOWN       = 87;

    // ── Enums ────────────────────────────────────────────────────────────────
    public enum ButtonType  { PERMANENT, HOLD }
    public enum ButtonState { UP, DOWN }

    // ── Fields ───────────────────────────────────────────────────────────────
    private String id = "";
    private final ButtonType  type;
    /**
     * Kept in step with pressed by applyState: pressed is true exactly when state is DOWN.
     */
    private ButtonState        state;

    /**
     * Offsets and sizes relative to the tile origin; createObstacle adds them to it to place the
     * collision box for each state.
     */
    private final Rectangle upRect;
    private final Rectangle downRect;
    private final float tileOriginX, tileOriginY;

    /**
     * Replaced by a new instance on every applyState, so a reference from getObstacle goes stale
     * after the next state change.
     */
    private BoxObstacle obstacle;
    /**
     * Null until activatePhysics; while null, rebuilt obstacles are created but added to no world.
     */
    private World       world;

    private Texture upTexture;
    private Texture downTexture;

    // Pending / event fields
    private boolean justPressed    = false;
    /**
     * One-shot events set by applyState; they stay set until clearEvents runs or the next
     * applyState overwrites them.
     */
    private boolean justReleased   = false;
    private boolean pressed        = false;

    /**
     * Requests queued by the setters and consumed by flushPending; any applyState clears both.
     */
    private boolean pendingPress   = false;
    private boolean pendingRelease = false;

    // ── Constructor ──────────────────────────────────────────────────────────
    public Button(float tileOriginX, float tileOriginY,
                  Rectangle upRect,   Rectangle downRect,
                  ButtonType type,    float friction) {
        this.tileOriginX = tileOriginX;
        this.tileOriginY = tileOriginY;
        this.upRect      = upRect;
        this.downRect    = downRect;
        this.type        = type;
        this.state       = ButtonState.UP;

        obstacle = createObstacle(upRect, friction);
        obstacle.setUserData(this);
        obstacle.setName("button");
    }

    // ── Internal helpers ─────────────────────────────────────────────────────
    private void rebuildObstacle(Rectangle rect, float friction) {
        boolean hadWorld = (world != null);

        // The old body is removed before the new one is added, so the world never holds two boxes
        // for the same button.
        if (hadWorld && obstacle != null) {
            obstacle.deactivatePhysics(world);
        }

        obstacle = createObstacle(rect, friction);
        obstacle.setUserData(this);
        obstacle.setName("button");

        if (hadWorld) {
            obstacle.activatePhysics(world);
        }
    }

    /**
     * Single source of truth to set the button state & rebuild obstacle.
     */
    private void applyState(ButtonState newState, float friction, boolean emitEvents) {
        // A null state is ignored entirely: there is no rebuild, and the events and pending flags
        // keep their values.
        if (newState == null) return;

        // Captured before the update so the events reflect the transition: UP to DOWN gives
        // justPressed true, while DOWN to DOWN gives both false.
        boolean wasPressed = pressed;

        state   = newState;
        pressed = (state == ButtonState.DOWN);

        // Rebuild collision to match pressed/unpressed
        rebuildObstacle(pressed ? downRect : upRect, friction);

        if (emitEvents) {
            justPressed  = (!wasPressed && pressed);
            justReleased = ( wasPressed && !pressed);
        } else {
            // Resets emit no events, so code polling didJustPress never sees a reset as a press.
            justPressed = justReleased = false;
        }

        // Any direct apply clears pendings for this frame
        pendingPress   = false;
        pendingRelease = false;
    }

    private BoxObstacle createObstacle(Rectangle rect, float friction) {
        // Center of the rectangle in world space; for example, origin (5,3) with rect x=0, y=0,
        // width 1, height 0.25 gives (5.5, 3.125).
        float cx = tileOriginX + rect.x + rect.width  / 2f;
        float cy = tileOriginY + rect.y + rect.height / 2f;

        BoxObstacle obs = new BoxObstacle(cx, cy, rect.width, rect.height);
        obs.setBodyType(BodyDef.BodyType.StaticBody);
        obs.setFriction(friction);
        obs.setDensity(0f);
        obs.setRestitution(0f);
        obs.setPhysicsUnits(1f);
        return obs;
    }

    // ── Physics lifecycle ────────────────────────────────────────────────────
    public void activatePhysics(World world) {
        this.world = world;
        obstacle.activatePhysics(world);
    }

    @Override
    public void deactivatePhysics() {
        obstacle.deactivatePhysics(world);
    }

    // ── Public gameplay API ──────────────────────────────────────────────────
    public void press(float friction) {
        // Already down, so there is no rebuild and justPressed is not raised again.
        if (pressed) return;

        // Both branches apply DOWN; a permanent button differs only in that release ignores it.
        if (type == ButtonType.PERMANENT) {
            if (state == ButtonState.DOWN) return;
            applyState(ButtonState.DOWN, friction, true);
        } else { // HOLD
            applyState(ButtonState.DOWN, friction, true);
        }
    }

    public void release(float friction) {
        // Already up, so there is no release event to emit.
        if (!pressed) return;

        // Permanent ignores releases
        if (type == ButtonType.PERMANENT) return;

        applyState(ButtonState.UP, friction, true);
    }

    /**
     * Run once per frame after the events are read; otherwise justPressed stays true until the
     * next applyState.
     */
    public void clearEvents() {
        justPressed  = false;
        justReleased = false;
    }

    // ── Draw API ─────────────────────────────────────────────────────────────
    public Texture getCurrentTexture() {
        // Either texture may be null if its setter was never called.
        return (state == ButtonState.DOWN) ? downTexture : upTexture;
    }

    /** World-space bottom-left for drawing the tile. */
    public Vector2 getDrawPosition() {
        // Returns the tile origin rather than the obstacle center, so the drawn tile does not move
        // when the collision rectangle changes.
        return new Vector2(tileOriginX, tileOriginY);
    }

    // ── Getters / Setters ────────────────────────────────────────────────────
    public ButtonType  getType()    { return type; }
    public ButtonState getState()   { return state; }
    public boolean     isPressed()  { return pressed; }
    public boolean     didJustPress()    { return justPressed; }
    public boolean     didJustRelease()  { return justReleased; }
    public BoxObstacle getObstacle() { return obstacle; }
    public void setUpTexture(Texture t)   { upTexture   = t; }
    public void setDownTexture(Texture t) { downTexture = t; }
    // ── Pending path ─────────────────────────────────────────────────────────
    public void setPendingPress(boolean v)   { pendingPress = v;   }
    public void setPendingRelease(boolean v) { pendingRelease = v; }

    /** Apply pending requests in one place. */
    public void flushPending(float friction) {
        // A press on an up button wins when both requests are set; a release is honoured only on
        // a pressed hold button.
        if (pendingPress && !pressed) {
            // Also runs for permanent buttons, so a pending press latches them just as press does;
            // applyState then clears both flags, dropping an opposite request set in the same
            // frame.
            applyState(ButtonState.DOWN, friction, true);
        } else if (pendingRelease && pressed && type != ButtonType.PERMANENT) {
            applyState(ButtonState.UP, friction, true);
        } else {
            // Clear anyway so a later flush won’t re-apply stale requests.
            pendingPress = false;
            pendingRelease = false;
        }
    }
    // ── Reset a button to a known state ──────────────────────────────────────
    public void resetToState(ButtonState newState, float frictionForState) {
        // Apply without emitting press/release events
        applyState(newState, frictionForState, /*emitEvents=*/false);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    /**
     * State changes only through press, release, flushPending and resetToState, so the per-frame
     * update has nothing to do.
     */
    @Override
    public void update(float dt) { }
}
