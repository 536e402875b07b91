/*
 * Implements a lethal map tile backed by a static box obstacle in one of two modes. In falling
 * mode it stays static until triggerIfPlayerNear sees the player below it, then turns dynamic and
 * drops under gravity; it is lethal while its state is ACTIVE. In cycling mode update runs a timed
 * loop of SAFE, LOADING_SAFE, PRE_ACTIVE_UNSAFE and ACTIVE_UNSAFE, lethal in the last two, with
 * frames picked per state. When the collision rectangle may change the obstacle is rebuilt using
 * the world remembered from activatePhysics, and updateVisuals re-syncs the sprite mesh and
 * region.
 */
package root.gameplay.objects;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;

import edu.nornedor.gdiac.physics2.BoxObstacle;
import edu.nornedor.gdiac.physics2.ObstacleSprite;

/**
 * Reusable hazard tile.
 * FALLING mode drops it when the player passes below and is lethal while active.
 * CYCLING mode uses unsafe states for touch-lethal timing.
 */
public class Hazard extends ObstacleSprite implements PhysicsEntity {
    /**
     * Cycling durations in seconds; one full loop lasts 2 + 1 + 0.25 + 0.7 = 3.95 s.
     */
    private static final float SAFE_DURATION = 2f;
    private static final float LOADING_SAFE_DURATION = 1f;
    private static final float PRE_ACTIVE_UNSAFE_DURATION = 0.25f;
    private static final float ACTIVE_UNSAFE_DURATION = 0.7f;
    /**
     * Each two-frame cycling state swaps frames every 0.15 s.
     */
    private static final float CYCLING_FRAME_DURATION = 0.15f;

    public enum HazardMode {
        FALLING,
        CYCLING
    }

    public enum HazardState {
        ACTIVE,
        INACTIVE,
        SAFE,
        LOADING_SAFE,
        PRE_ACTIVE_UNSAFE,
        ACTIVE_UNSAFE
    }

    private final float tileOriginX;
    private final float tileOriginY;

    /**
     * Rectangles are offsets from the tile origin, copied so later edits by the caller do not move
     * the hazard.
     */
    private final Rectangle activeRect;
    private final Rectangle inactiveRect;
    private final float friction;

    private HazardMode mode = HazardMode.FALLING;
    private HazardState state = HazardState.ACTIVE;

    private World world;
    /**
     * Set once a falling hazard drops so it cannot be triggered again until resetToSpawn.
     */
    private boolean triggered = false;

    private TextureRegion activeTexture;
    private TextureRegion inactiveTexture;
    private TextureRegion[] cyclingFrames;
    private float stateTimer = 0f;

    private float drawWidth = 1f;
    private float drawHeight = 1f;

    public Hazard(float tileOriginX,
                  float tileOriginY,
                  Rectangle activeRect,
                  Rectangle inactiveRect,
                  float friction) {
        this.tileOriginX = tileOriginX;
        this.tileOriginY = tileOriginY;
        this.activeRect = new Rectangle(activeRect);
        this.inactiveRect = new Rectangle(inactiveRect);
        this.friction = friction;

        this.obstacle = createObstacle(this.activeRect);
        this.obstacle.setUserData(this);
        this.obstacle.setName("hazard");
        updateVisuals();
    }

    public static Hazard createCycling(float tileOriginX,
                                       float tileOriginY,
                                       Rectangle collisionRect,
                                       float friction) {
        // Uses the same rectangle for both states, so the collision shape never changes while
        // cycling.
        Hazard hazard = new Hazard(tileOriginX, tileOriginY, collisionRect, collisionRect, friction);
        hazard.mode = HazardMode.CYCLING;
        hazard.state = HazardState.SAFE;
        // Repeated because the constructor ran updateVisuals while still in falling mode.
        hazard.updateVisuals();
        return hazard;
    }

    private BoxObstacle createObstacle(Rectangle rect) {
        // Centre of the rect in world units, e.g. origin 4 with x 0.25 and width 0.5 gives 4.5.
        float cx = tileOriginX + rect.x + rect.width / 2f;
        float cy = tileOriginY + rect.y + rect.height / 2f;

        BoxObstacle box = new BoxObstacle(cx, cy, rect.width, rect.height);
        box.setBodyType(BodyDef.BodyType.StaticBody);
        box.setFriction(friction);
        box.setDensity(0f);
        box.setRestitution(0f);
        box.setPhysicsUnits(1f);
        return box;
    }

    private Rectangle getCurrentRect() {
        if (mode == HazardMode.CYCLING) {
            return activeRect;
        }
        return state == HazardState.ACTIVE ? activeRect : inactiveRect;
    }

    private void updateVisuals() {
        Rectangle rect = getCurrentRect();
        float cx = rect.x + rect.width / 2f;
        float cy = rect.y + rect.height / 2f;

        // The body sits at the rect centre, so offsetting the mesh by the negated centre puts the
        // drawn tile at the tile origin.
        this.mesh.set(-cx, -cy, drawWidth, drawHeight);

        TextureRegion region = getCurrentTextureRegion();
        // A null region leaves the previous texture in place.
        if (region != null) {
            setTextureRegion(region);
        }
    }

    private void rebuildObstacle() {
        // Before activatePhysics no world is known, so the new obstacle is only built here and
        // activated later.
        boolean hadWorld = (world != null);
        if (hadWorld && obstacle != null) {
            obstacle.deactivatePhysics(world);
        }

        // A fresh static obstacle at the rect position also undoes a fall, which resetToSpawn
        // relies on.
        obstacle = createObstacle(getCurrentRect());
        obstacle.setUserData(this);
        obstacle.setName("hazard");

        if (hadWorld) {
            obstacle.activatePhysics(world);
        }
    }

    @Override
    public void update(float dt) {
        if (mode != HazardMode.CYCLING) {
            return;
        }

        stateTimer += dt;
        // Only one transition per call, and setCyclingState zeroes the timer, so time past a
        // threshold is dropped.
        if (state == HazardState.SAFE && stateTimer >= SAFE_DURATION) {
            setCyclingState(HazardState.LOADING_SAFE);
        } else if (state == HazardState.LOADING_SAFE && stateTimer >= LOADING_SAFE_DURATION) {
            setCyclingState(HazardState.PRE_ACTIVE_UNSAFE);
        } else if (state == HazardState.PRE_ACTIVE_UNSAFE && stateTimer >= PRE_ACTIVE_UNSAFE_DURATION) {
            setCyclingState(HazardState.ACTIVE_UNSAFE);
        } else if (state == HazardState.ACTIVE_UNSAFE && stateTimer >= ACTIVE_UNSAFE_DURATION) {
            setCyclingState(HazardState.SAFE);
        } else {
            // Refreshes the region so two-frame states animate between transitions.
            updateVisuals();
        }
    }

    public void activatePhysics(World world) {
        // Stored so rebuildObstacle and deactivatePhysics can reach the world later.
        this.world = world;
        if (obstacle != null) {
            obstacle.activatePhysics(world);
        }
    }

    public void setState(HazardState newState) {
        if (newState == null || newState == state) return;
        this.state = newState;
        // Rebuilt because falling mode swaps between the active and inactive rectangles.
        rebuildObstacle();
        updateVisuals();
    }

    public void setCyclingTextureRegions(TextureRegion[] frames) {
        this.cyclingFrames = frames;
        updateVisuals();
    }

    public void setDrawSize(float width, float height) {
        this.drawWidth = width;
        this.drawHeight = height;
        updateVisuals();
    }

    public void setTextureRegions(TextureRegion active, TextureRegion inactive) {
        this.activeTexture = active;
        this.inactiveTexture = inactive;
        updateVisuals();
    }

    public TextureRegion getCurrentTextureRegion() {
        if (mode == HazardMode.CYCLING) {
            return getCyclingTextureRegion();
        }
        return state == HazardState.ACTIVE ? activeTexture : inactiveTexture;
    }

    public boolean isLethal() {
        if (mode == HazardMode.CYCLING) {
            return state == HazardState.PRE_ACTIVE_UNSAFE || state == HazardState.ACTIVE_UNSAFE;
        }
        return state == HazardState.ACTIVE;
    }

    public boolean overlapsPlayer(Player player) {
        if (player == null || player.getObstacle() == null || obstacle == null) {
            return false;
        }

        Rectangle rect = getCurrentRect();
        float hazardHalfW = rect.width / 2f;
        float hazardHalfH = rect.height / 2f;
        float playerHalfW = player.getWidth() / 2f;
        float playerHalfH = player.getHeight() / 2f;

        boolean overlapsX = Math.abs(player.getObstacle().getX() - obstacle.getX()) <= (hazardHalfW + playerHalfW);
        // The extra 0.02 counts a player up to that far beyond the hazard's top or bottom edge as
        // touching: half heights 0.5 and 0.4 accept a centre gap of 0.91.
        boolean overlapsY = Math.abs(player.getObstacle().getY() - obstacle.getY()) <= (hazardHalfH + playerHalfH + 0.02f);
        return overlapsX && overlapsY;
    }

    public void triggerIfPlayerNear(Player player) {
        if (mode != HazardMode.FALLING || triggered || state != HazardState.ACTIVE || player == null || obstacle == null) return;

        float dx = Math.abs(player.getObstacle().getX() - obstacle.getX());
        // Positive when the hazard is above the player.
        float dy = obstacle.getY() - player.getObstacle().getY();

        // Fires only for a player within 1.5 units sideways and 0 to 6 units below, e.g. hazard at
        // y 10 and player at y 5.
        if (dx > 1.5f || dy < 0f || dy > 6f) return;

        triggered = true;
        obstacle.setBodyType(BodyDef.BodyType.DynamicBody);
        Body body = obstacle.getBody();
        if (body != null) {
            body.setGravityScale(1.0f);
            body.setFixedRotation(true);
            // A small downward start velocity; fixed rotation keeps the tile upright while it
            // falls.
            body.setLinearVelocity(0f, -0.1f);
            body.setAngularVelocity(0f);
        }
    }

    public void resetToSpawn() {
        triggered = false;
        if (mode == HazardMode.CYCLING) {
            // Cycling restarts from a full safe period.
            state = HazardState.SAFE;
            stateTimer = 0f;
        }
        rebuildObstacle();
        updateVisuals();
    }

    @Override
    public void deactivatePhysics() {
        if (world != null && obstacle != null) {
            obstacle.deactivatePhysics(world);
        }
    }

    private void setCyclingState(HazardState newState) {
        state = newState;
        stateTimer = 0f;
        updateVisuals();
    }

    private TextureRegion getCyclingTextureRegion() {
        if (cyclingFrames == null || cyclingFrames.length == 0) {
            // Without cycling frames the active texture is used for every state.
            return activeTexture;
        }

        if (state == HazardState.SAFE) return frameAt(0);
        // Frames 1 and 2 alternate: at stateTimer 0.4, 0.4 / 0.15 truncates to 2, and 2 mod 2
        // picks frame 1.
        if (state == HazardState.LOADING_SAFE) return frameAt(1 + cyclingFrameIndex(2));
        if (state == HazardState.PRE_ACTIVE_UNSAFE) return frameAt(3);
        if (state == HazardState.ACTIVE_UNSAFE) return frameAt(4 + cyclingFrameIndex(2));
        // ACTIVE or INACTIVE set through setState show the safe frame.
        return frameAt(0);
    }

    private int cyclingFrameIndex(int frameCount) {
        return ((int) (stateTimer / CYCLING_FRAME_DURATION)) % frameCount;
    }

    private TextureRegion frameAt(int index) {
        // Clamps so shorter arrays reuse their last frame: with three frames, index 4 draws frame
        // 2.
        int clamped = Math.max(0, Math.min(index, cyclingFrames.length - 1));
        return cyclingFrames[clamped];
    }
}
