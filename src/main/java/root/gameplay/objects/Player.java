/*
 * Drives the player character as a capsule physics body with extra sensor fixtures, turning input
 * state into forces each step and choosing which sprite-sheet animation to play. Outside code sets
 * movement, jump and shoot requests and reports ground contacts through the add and remove
 * methods. applyForce reads that state to pick a gravity scale, steer horizontally, and then jump,
 * wall-jump, climb or grab. update advances the timers, cooldowns and the animation state machine.
 * Climbable checks scan the world's live contact list on each call, and a wall jump starts a
 * lockout during which climbable contacts are ignored and applyForce applies only gravity.
 */
package root.gameplay.objects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import edu.nornedor.gdiac.assets.ParserUtils;
import edu.nornedor.gdiac.graphics.SpriteBatch;
import edu.nornedor.gdiac.graphics.Texture2D;
import edu.nornedor.gdiac.math.Path2;
import edu.nornedor.gdiac.math.PathFactory;
import edu.nornedor.gdiac.physics2.CapsuleObstacle;
import edu.nornedor.gdiac.physics2.ObstacleSprite;

public class Player extends ObstacleSprite{

    String gnawType;
    /** Reference to the branch the player is currently standing on (for spring boost) */
    private Branch springBranch = null;
    /** Time remaining where the player is still allowed to jump after leaving ground. */
    private float groundGraceTimer = 0f;
    /**
     * Grace window in seconds. update refills groundGraceTimer to this while grounded and counts
     * it down by dt after the last ground contact ends, so isGrounded() stays true for about 0.1 s
     * after walking off an edge.
     */
    private static final float GROUND_GRACE_TIME = 0.1f;

    /** Flag indicating the player is standing on a springboard branch */
    private boolean onSpringBranch = false;
    /** Multiplier for springboard jump force */
    private float springBoostMultiplier;

    /**
     * Counts down by one per update call. While above zero, isTouchingClimbableLeft/Right report
     * false and applyForce stops after setting gravity, so the body flies free of the wall it just
     * left.
     */
    private int wallJumpLockout = 0;
    // detection surfaces
    public static final String SENSOR_HEAD = "player_head";
    /** Identifier to allow us to track the sensor in ContactListener */
    public static final String SENSOR_GROUND = "player_sensor";
    // side detection
    public static final String SENSOR_LEFT = "player_left";
    public static final String SENSOR_RIGHT = "player_right";
    /**
     * Speed limit for a non-static branch to count as climbable. It is compared as a squared
     * length, so 0.05 becomes 0.0025 against len2 of the branch's linear velocity.
     */
    private static final float CLIMBABLE_BRANCH_LINEAR_REST_EPSILON = 0.05f;
    /**
     * Limit on the absolute angular velocity of a branch, in radians per second as Box2D reports
     * it, for the same at-rest test.
     */
    private static final float CLIMBABLE_BRANCH_ANGULAR_REST_EPSILON = 0.05f;
    private boolean touchingBranch = false;
    public void setTouchingBranch(boolean value) {
        this.touchingBranch = value;
    }
    public boolean isTouchingBranch() {
        return touchingBranch;
    }
    public float getVelocityX() {
        return obstacle.getVX();
    }
    public float getVelocityY() {
        return obstacle.getVY();
    }
    // ==================== SPRING BOARD STATE METHODS ====================

    /**
     * Sets whether the player is standing on a springboard branch.
     *
     * @param value True if on spring branch, false otherwise
     * @param branch Reference to the branch, or null if not on one
     */
    public void setOnSpringBranch(boolean value, Branch branch) {
        this.onSpringBranch = value;
        // The branch is kept only while the flag is true, so clearing the flag always drops the
        // reference even if a branch is passed.
        this.springBranch = value ? branch : null;
    }

    /**
     * Returns whether the player is currently on a springboard branch.
     *
     * @return True if standing on spring branch
     */
    public boolean isOnSpringBranch() {
        return onSpringBranch;
    }

    // =====================================================================

    public void setGnawType(String t){
        gnawType =t;
    }
    public String getGnawType(){
        return gnawType;
    }
    public void setWallJump(boolean b){
        wallJump = b;
    }
    // constants
    /** The factor to multiply by the input */
    private float force;
    /** The player dynamic properties */
    private float width;
    private float height;
    /** Drag exerted on player to stop fixed scale */
    private float damping;
    /** Maximum Speed Player can move */
    private float maxspeed;
    /** The jumping force */
    private float jump_force;
    /** Player jump limit */
     private int jumpLimit;
    /** Player shot cool down */
    private int shotLimit;
    /** Whether we can wall jump */
    private boolean wallJump;

    // fields
    /** The current horizontal movement of the player */
    private float movement;
    /** The current vertical movement of the player (climbing) */
    private float verticalMovement;
    /** Which direction is the player facing */
    private boolean faceRight;
    /** How long until we can jump again */
    private int jumpCooldown;
    /** How long until we can shoot */
    private int shootCooldown;
    /** Whether we are actively jumping */
    private boolean isJumping;
    /** Track whether we are on the ground */
    private int groundContactCount;
    /**
     * Raw contact flag without the grace window; applyForce's wall-jump test reads this field
     * directly rather than isGrounded().
     */
    private boolean isGrounded;
    /** Reusable force cache to avoid allocation. */
    private final Vector2 forceCache = new Vector2();
    private int climbableLeftCount;
    private int climbableRightCount;
    /** How fast the player moves up/down while climbing */
    private float climbSpeed;

    /** Gravity multiplier while rising. */
    private float riseGravityScale;

    /** Gravity multiplier near the top of a jump. */
    private float apexGravityScale;

    /** Gravity multiplier while falling. */
    private float fallGravityScale;
    /** Whether we are actively shooting */
    private boolean isShooting;
    // acorns as ammunition
    private int acornCount;
    public int getShootCooldown() { return shootCooldown; }
    public int getAcornCount() { return acornCount; }

    /**
     * Never goes below zero, so calling it with no acorns left does nothing.
     */
    public void useAcorn() {
        if (acornCount > 0) acornCount--;
    }
    /**
     * Caps the count at four; e.g. 3 becomes 4 and 4 stays 4.
     */
    public void addAcorn() { acornCount = Math.min(acornCount + 1, 4); }
    /**
     * Unlike addAcorn, this stores the count unclamped, so a value of 5 is kept as given; the next
     * addAcorn then drops it to min(6, 4) = 4.
     */
    public void resetAcornCount(int count) { acornCount = count; }
    /**
     * Pixel-space rectangle outlining the ground sensor, built by createSensor; drawDebug skips it
     * while it is still null.
     */
    private Path2 sensorOutline;
    private Color sensorColor;
    /**
     * A jump counts as requested only while the jump flag is set, the player is on the ground or
     * inside the grace window, and the update-count cooldown has run out.
     */
    public boolean isJumpRequested(){ return isJumping && isGrounded() && jumpCooldown <= 0; }
    public void setJumpRequested(boolean value){ this.isJumping = value; }
    /**
     * Counting contacts lets the player stand across two ground pieces: leaving one leaves the
     * count at one and the player stays grounded. Each new contact also refills the grace timer.
     */
    public void addGroundContact() {
        groundContactCount++;
        groundGraceTimer = GROUND_GRACE_TIME;
        isGrounded = true;
    }

    public void removeGroundContact() {
        // Clamped at zero so an end event with no matching begin, e.g. after resetGroundContacts,
        // cannot make the count negative and block later grounding.
        groundContactCount = Math.max(0, groundContactCount - 1);
        isGrounded = groundContactCount > 0;
    }

    public void addClimbableContactRight(){climbableRightCount++;}
    public void addClimbableContactLeft(){climbableLeftCount++;}
    public void removeClimbableContactRight(){climbableRightCount = Math.max(0,climbableRightCount-1);}
    public void removeClimbableContactLeft(){climbableLeftCount = Math.max(0,climbableLeftCount-1);}
    public void resetClimbableContacts(){
        climbableLeftCount = 0;
        climbableRightCount = 0;
    }

    /**
     * Reports false during the wall-jump lockout even while the sensor still overlaps the wall.
     * This keeps applyForce from re-triggering a wall jump on the following steps.
     */
    public boolean isTouchingClimbableLeft() {
        return hasActiveClimbableContact(SENSOR_LEFT) && !isWallJumpLocked();
    }

    public boolean isTouchingClimbableRight() {
        return hasActiveClimbableContact(SENSOR_RIGHT) && !isWallJumpLocked();
    }

    public boolean isTouchingClimbable() {
        return isTouchingClimbableLeft() || isTouchingClimbableRight();
    }
    /**
     * True when touching a climbable on one side while input points the other way, e.g. a
     * right-side contact with negative movement.
     */
    public boolean movingAway(){
        return isTouchingClimbableRight() && getMovement() < 0 ||
                isTouchingClimbableLeft() && getMovement() > 0;
    }

    /**
     * Needs input toward the touched side. Zero movement never counts as pressing, so the player
     * neither clings nor climbs without holding a direction.
     */
    public boolean isPressingIntoClimbable() {
        return (isTouchingClimbableRight() && getMovement() > 0) ||
                (isTouchingClimbableLeft() && getMovement() < 0);
    }
    /**
     * Walks the whole world contact list on every call, so the answer reflects the current step.
     * Touching, enabled contacts are tested with their fixtures in both orders, because Box2D does
     * not fix which of the pair is the player's sensor. Returns false before the body exists or
     * once it has no world.
     */
    private boolean hasActiveClimbableContact(String sensorName) {
        Body body = obstacle.getBody();
        if (body == null || body.getWorld() == null) {
            return false;
        }

        Array<Contact> contacts = body.getWorld().getContactList();
        for (int i = 0; i < contacts.size; i++) {
            Contact contact = contacts.get(i);
            if (contact == null || !contact.isTouching() || !contact.isEnabled()) {
                continue;
            }

            if (isSensorClimbableContact(contact.getFixtureA(), contact.getFixtureB(), sensorName)
                    || isSensorClimbableContact(contact.getFixtureB(), contact.getFixtureA(), sensorName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the sensor by the string user data set in createSensor, then decides by the other
     * body's user data: a Surface counts if it reports itself climbable, a Branch only when at
     * rest, and anything else never.
     */
    private boolean isSensorClimbableContact(Fixture sensorFixture, Fixture otherFixture, String sensorName) {
        if (!sensorName.equals(sensorFixture.getUserData())) {
            return false;
        }

        Object otherData = otherFixture.getBody().getUserData();
        if (otherData instanceof Surface surface) {
            return surface.isClimbable();
        }
        if (otherData instanceof Branch branch) {
            return isBranchClimbableAtRest(branch);
        }
        return false;
    }

    /**
     * A static branch body always passes. Any other body must be nearly still: e.g. a linear
     * velocity of (0.03, 0.03) gives len2 0.0018, under 0.0025, and passes if the branch is also
     * turning by at most 0.05. A branch with no body fails.
     */
    private boolean isBranchClimbableAtRest(Branch branch) {
        Body branchBody = branch.getObstacle().getBody();
        if (branchBody == null) {
            return false;
        }

        if (branchBody.getType() == BodyDef.BodyType.StaticBody) {
            return true;
        }

        return branchBody.getLinearVelocity().len2() <= CLIMBABLE_BRANCH_LINEAR_REST_EPSILON * CLIMBABLE_BRANCH_LINEAR_REST_EPSILON
                && Math.abs(branchBody.getAngularVelocity()) <= CLIMBABLE_BRANCH_ANGULAR_REST_EPSILON;
    }

    // getters
    public float getForce() { return force; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getDamping() { return damping; }
    public float getMaxSpeed() { return maxspeed; }
    public boolean isFacingRight() { return faceRight; }
    // getting shooting
    public boolean isShootRequested() { return isShooting && shootCooldown <= 0; }
    public void setShootRequested(boolean value){ this.isShooting = value; }
    /**
     * Reused by draw each frame to hold the facing flip, so no new transform is allocated per
     * call.
     */
    private final Affine2 flipCache = new Affine2();

    // jump force
    float wallJumpH = jump_force * 0.2f;
    float wallJumpV = jump_force * 0.9f;

    /**
     * Kept so createSensor can read the density and sensor settings after the body has been
     * created.
     */
    private final JsonValue data;

    /**
     * Builds the capsule from JSON. "pos" gives the centre, and "size" times the two "inner"
     * values gives width and height in physics units, while size times units gives the drawn
     * sprite size in pixels. The "debug", "pos", "inner" and "size" entries have no defaults here;
     * the scalar tuning values do. Because fixtures are added later, createSensor has to be called
     * once the body exists.
     */
    public Player(float units, JsonValue data) {
        this.data = data;

        JsonValue debugInfo = data.get("debug");
        springBoostMultiplier = data.getFloat("spring_boost", 2.0f);
        float x   = data.get("pos").getFloat(0);
        float y   = data.get("pos").getFloat(1);
        float s =  data.getFloat("size");
        float size = s * units;

        // e.g. size 1 with inner [0.5, 0.9] makes a capsule 0.5 wide and 0.9 tall.
        width = s * data.get("inner").getFloat(0);
        height = s * data.get("inner").getFloat(1);

        obstacle = new CapsuleObstacle(x, y, width, height);
        climbSpeed = data.getFloat("climb_speed", 3.0f);
        riseGravityScale = data.getFloat("rise_gravity_scale", 1.25f);
        apexGravityScale = data.getFloat("apex_gravity_scale", 1.4f);
        fallGravityScale = data.getFloat("fall_gravity_scale", 2.1f);
        ((CapsuleObstacle)obstacle).setTolerance(debugInfo.getFloat("tolerance",0.5f));
        obstacle.setDensity(data.getFloat("density", 0));
        obstacle.setFriction(data.getFloat("friction", 0));
        obstacle.setRestitution(data.getFloat("restitution", 0));
        // Fixed rotation keeps the capsule upright, so sensor offsets along local x and y stay
        // aligned with left, right, up and down.
        obstacle.setFixedRotation(true);
        obstacle.setPhysicsUnits(units);
        // Storing this object as user data lets contact handling map the body back to the player.
        obstacle.setUserData(this);
        obstacle.setName("player");

        debug = ParserUtils.parseColor(debugInfo.get("avatar"), Color.WHITE);
        sensorColor = ParserUtils.parseColor(debugInfo.get("sensor"), Color.WHITE);
        maxspeed = data.getFloat("maxspeed", 0);
        damping = data.getFloat("damping", 0);
        force = data.getFloat("force", 0);
        jump_force = data.getFloat("jump_force", 0);
        jumpLimit  = data.getInt("jump_cool", 0);
        shotLimit = data.getInt("shot_cool", 0);
        acornCount = data.getInt("acorn_count", 3);
        gnawType = "";
        isGrounded = false;
        isShooting = false;
        isJumping  = false;
        // Start facing right
        faceRight = true;

        shootCooldown = 0;
        jumpCooldown  = 0;

        // The sprite box is shifted off the body centre by fractions of its own size. For example,
        // size 1 at 64 units gives a 64-pixel square whose corner sits at (-51.2, -24.32) instead
        // of (-32, -32).
        float xOffset = -size * 0.30f;
        float yOffset =  size * 0.12f;
        mesh.set(-size / 2 + xOffset, -size / 2 + yOffset,
                size, size);
    }

    /**
     * Adds four sensor fixtures tagged with the SENSOR_ names, builds the debug outline of the
     * ground sensor, and adds a solid circle near the feet. Requires the obstacle's body to exist,
     * since the fixtures are attached to it directly.
     */
    public void createSensor() {
        Vector2 sensorCenter = new Vector2(0, -height / 2);
        FixtureDef sensorDef = new FixtureDef();
        sensorDef.density = data.getFloat("density", 0.0f);
        sensorDef.isSensor = true;
        JsonValue sensorjv = data.get("sensor");
        // setAsBox takes half-extents, so a shrink of 0.8 on a body 0.5 wide gives a sensor 0.4
        // wide, centred on the bottom edge.
        float w = sensorjv.getFloat("shrink", 0f) * width / 2.0f;
        float h = sensorjv.getFloat("height", 0f);
        PolygonShape sensorShape = new PolygonShape();
        sensorShape.setAsBox(w, h, sensorCenter, 0.0f);
        sensorDef.shape = sensorShape;

        Body body = obstacle.getBody();
        Fixture sensorFixture = body.createFixture(sensorDef);
        sensorFixture.setUserData(SENSOR_GROUND);
        // Box2D copies the shape into the fixture, so the native shape can be disposed right away;
        // the same holds for each shape below.
        sensorShape.dispose();


        // left sensor
        float sw = sensorjv.getFloat("height", 0f);
        // Side sensors reuse the ground sensor's "height" value as their horizontal half-extent
        // and take 15% of the body height as their vertical half-extent. They are centred 20% of
        // the height above the body centre, so each box reaches sw/2 into the body and 1.5 sw
        // beyond its side.
        float sh = height * 0.15f;
        PolygonShape leftShape = new PolygonShape();
        Vector2 leftCenter = new Vector2(-width / 2.0f - sw / 2.0f, height * 0.2f);
        leftShape.setAsBox(sw, sh, leftCenter, 0f);
        FixtureDef leftDef = new FixtureDef();
        leftDef.isSensor = true;
        leftDef.shape = leftShape;
        Fixture leftFixture = body.createFixture(leftDef);
        leftFixture.setUserData(SENSOR_LEFT);
        leftShape.dispose();

        // right sensor
        PolygonShape rightShape = new PolygonShape();
        Vector2 rightCenter = new Vector2(width / 2.0f + sw / 2.0f, height * 0.2f);
        rightShape.setAsBox(sw, sh, rightCenter, 0f);
        FixtureDef rightDef = new FixtureDef();
        rightDef.isSensor = true;
        rightDef.shape = rightShape;
        Fixture rightFixture = body.createFixture(rightDef);
        rightFixture.setUserData(SENSOR_RIGHT);
        rightShape.dispose();

        // Ceiling sensor
        float hw = sensorjv.getFloat("shrink", 0f) * width / 2.0f;
        float hh = sensorjv.getFloat("height", 0f);   // reuse those config values
        PolygonShape headShape = new PolygonShape();
        // Mirrors the ground sensor at the top edge, sized from the same "shrink" and "height"
        // values.
        Vector2 headCenter = new Vector2(0, height / 2);
        headShape.setAsBox(hw, hh, headCenter, 0.0f);
        FixtureDef headDef = new FixtureDef();
        headDef.isSensor = true;
        headDef.shape = headShape;
        Fixture headFixture = body.createFixture(headDef);
        headFixture.setUserData(SENSOR_HEAD);
        headShape.dispose();

        // The outline is scaled by the physics units so drawDebug can place it in pixel space with
        // only a rotation and a translation.
        float u = obstacle.getPhysicsUnits();
        PathFactory factory = new PathFactory();
        sensorOutline = new Path2();
        // w and h are half-extents, so the outline spans 2w by 2h like the sensor.
        factory.makeRect((sensorCenter.x-w)*u, (sensorCenter.y-h)*u, 2*w*u, 2*h*u, sensorOutline);

        CircleShape bottomCircle = new CircleShape();
        // The circle's centre sits width/2 above the bottom. With 98% of that as its radius, its
        // lowest point ends 1% of the width above the capsule's bottom edge. Density, friction and
        // restitution are all zero, so it adds no mass.
        bottomCircle.setRadius(width / 2.0f * 0.98f);
        bottomCircle.setPosition(new Vector2(0, -height / 2.0f + width / 2.0f));

        FixtureDef bottomDef = new FixtureDef();
        bottomDef.shape = bottomCircle;
        bottomDef.density = 0.0f;
        bottomDef.friction = 0.0f;
        bottomDef.restitution = 0.0f;
        body.createFixture(bottomDef);
        bottomCircle.dispose();
    }

    /**
     * Runs the per-step movement rules. It picks a gravity scale and then, unless locked out,
     * steers horizontally and takes at most one of a wall jump, a ground jump, or a climb or grab.
     * Does nothing while dying or while the obstacle is inactive. The jump and shoot cooldowns are
     * not changed here; update sets them.
     */
    public void applyForce() {
        // death override: freeze all movement while death animation plays
        if (animState == AnimState.DEATH) return;
        if (!obstacle.isActive()) {
            return;
        }
        Vector2 pos = obstacle.getPosition();
        float vx = obstacle.getVX();
        Body body = obstacle.getBody();
        boolean touchingClimbable = isTouchingClimbable();
        boolean pressingIntoClimbable = isPressingIntoClimbable();
        // Clinging means touching a usable climbable while holding input toward it. It zeroes
        // gravity so the player hangs without sliding.
        boolean clinging = touchingClimbable && pressingIntoClimbable;

        // Choose a responsive gravity profile based on vertical motion.
        // Near the jump apex we reduce gravity slightly for a floatier feel,
        // then increase gravity while falling for a snappier descent.
        float vy = body.getLinearVelocity().y;
        // e.g. vy 3 uses the rise scale, vy -3 the fall scale, and anything within ±0.05 the apex
        // scale. Their defaults from the constructor are 1.25, 2.1 and 1.4.
        if (clinging) {
            body.setGravityScale(0f);
        } else if (vy > 0.05f) {
            body.setGravityScale(riseGravityScale);
        } else if (vy < -0.05f) {
            body.setGravityScale(fallGravityScale);
        } else {
            body.setGravityScale(apexGravityScale);
        }

        // During the lockout the wall-jump launch velocity is left to gravity alone until the
        // counter runs out.
        if (isWallJumpLocked()) {
            return;
        }

        boolean jumpedThisFrame = false;

        // horizontal movement
        if (!isWallJumpLocked()) {
            // With no input a drag force of -damping times vx is applied; e.g. damping 10 and vx 2
            // push with -20.
            if (getMovement() == 0f) {
                // if no input, apply damping to slow the player
                forceCache.set(-getDamping() * vx, 0);
                body.applyForce(forceCache, pos, true);
            }else{
                // Only the sign of movement sets the target speed, while its magnitude is the
                // force applied below.
                float targetVx = Math.signum(getMovement()) * getMaxSpeed();

                // Input against the current motion brakes 3.4 times harder than plain damping;
                // e.g. damping 10 and vx 2 with leftward input gives -68 instead of -20. A vx of
                // zero skips this, so a standing start takes the force branch.
                if (Math.signum(vx) != Math.signum(targetVx) && vx != 0) {
                    // stronger damping for direction change
                    forceCache.set(-getDamping() * 3.4f * vx, 0);
                    body.applyForce(forceCache, pos, true);
                } else if (Math.abs(vx) >= getMaxSpeed()) {
                    // At or above the cap the speed is clamped to maxspeed rather than pushed
                    // further; e.g. vx 6.2 with maxspeed 6 becomes 6.
                    obstacle.setVX(Math.signum(vx) * getMaxSpeed());
                } else {
                    forceCache.set(getMovement(), 0);
                    body.applyForce(forceCache, pos, true);
                }
            }
        }

        // jumping
        if (touchingClimbable && wallJump && (!isGrounded || pressingIntoClimbable)) {
            float dir = isTouchingClimbableRight()
                    ? -1f
                    : 1f;

            body.setLinearVelocity(0f, 0f);

            forceCache.set(
                    (jump_force / 2f) * dir,
                    jump_force * 1.25f
            );

            body.applyLinearImpulse(forceCache, pos, true);
            jumpedThisFrame = true;
            triggerWallJump();
        } else {
            if (isJumpRequested()) {
                // Drop any upward velocity before applying the jump impulse
                Vector2 velocity = body.getLinearVelocity();
                // Only upward speed is cleared. A rising body restarts from zero vertical speed,
                // while a falling one keeps its downward speed against the impulse.
                body.setLinearVelocity(velocity.x, Math.min(0f, velocity.y));

                // Apply boosted force if on spring branch
                float jumpImpulse = onSpringBranch ? jump_force * springBoostMultiplier : jump_force * 1.3f;
                forceCache.set(0, jumpImpulse);
                body.applyLinearImpulse(forceCache, pos, true);

                // Trigger bounce animation on spring branch
                if (onSpringBranch && springBranch != null) {
                    springBranch.triggerBounce();
                }

                jumpedThisFrame = true;
            }
            // Climbing control applies only when no jump happened this step. Pressing with
            // vertical input sets vy to verticalMovement times climbSpeed (e.g. 1 × 3 = 3),
            // pressing without it holds vy at zero, and any usable touch zeroes vx even without
            // pressing.
            if (!jumpedThisFrame && touchingClimbable && !isWallJumpLocked()) {
                if (verticalMovement != 0 && pressingIntoClimbable) {
                    // climb
                    obstacle.setVY(verticalMovement*climbSpeed);
                } else if (pressingIntoClimbable) {
                    // grab
                    obstacle.setVY(0f);
                }
                if (!isWallJumpLocked()) {
                    obstacle.setVX(0f);
                }
            }
        }
    }
    /**
     * Twelve update calls of lockout, e.g. 0.2 s at 60 updates per second.
     */
    public void triggerWallJump() {
        wallJumpLockout = 12;
    }

    public boolean isWallJumpLocked() {
        return wallJumpLockout > 0;
    }

    // movement state
    public float getMovement() { return movement; }
    /**
     * Zero input leaves the facing unchanged, so the player keeps looking the way they last moved.
     */
    public void setMovement(float value) {
        movement = value;
        // only flip direction if moving horizontally
        if (movement < 0) {
            faceRight = false;
        } else if (movement > 0) {
            faceRight = true;
        }
    }

    public float getVerticalMovement() { return verticalMovement; }
    public void setVerticalMovement(float value) { verticalMovement = value; }

    /**
     * The jump sheet holds ten frames laid out by phase: launch 0, rise 1–2, apex 3, fall 4–5 and
     * land 6–9, matching FRAMES_JUMP.
     */
    private static final int JUMP_LAUNCH_START = 0;
    private static final int JUMP_LAUNCH_FRAMES = 1;

    private static final int JUMP_RISE_START = 1;
    private static final int JUMP_RISE_FRAMES = 2;

    private static final int JUMP_APEX_START = 3;
    private static final int JUMP_APEX_FRAMES = 1;

    private static final int JUMP_FALL_START = 4;
    private static final int JUMP_FALL_FRAMES = 2;

    private static final int JUMP_LAND_START = 6;
    private static final int JUMP_LAND_FRAMES = 4;

    /**
     * Vertical speed that splits the airborne phases: above 2.5 is rise, below -2.5 is fall, and
     * anything between is apex.
     */
    private static final float JUMP_APEX_THRESHOLD = 2.5f;

    // animation states
    public enum AnimState {
        IDLE,
        RUN,
        DEATH,
        CLIMB,
        JUMP,
        GNAW,
        SHOOT
    }
    public enum JumpPhase {
        LAUNCH,
        RISE,
        APEX,
        FALL,
        LAND
    }
    /**
     * animFrame is an absolute index into the current sheet; for jump phases it is offset by the
     * phase's start frame.
     */
    private AnimState animState    = AnimState.IDLE;
    private JumpPhase jumpPhase = JumpPhase.RISE;
    private float     animTimer    = 0;
    private int       animFrame    = 0;
    /**
     * Set when a landing animation starts, and holds off the switch to run or idle until the four
     * landing frames finish.
     */
    private boolean landingQueued = false;

    // textures
    private Texture idleTexture;
    private Texture runTexture;
    private Texture deathTexture;
    private Texture climbTexture;
    private Texture jumpTexture;
    private Texture gnawTexture;
    private Texture shootTexture;

    // animation frame timing
    private static final float FRAME_TIME_DEATH = 0.08f;
    private static final float FRAME_TIME_IDLE  = 0.10f;
    private static final float FRAME_TIME_RUN   = 0.10f;
    private static final float FRAME_TIME_CLIMB = 0.10f;
    private static final float FRAME_TIME_JUMP_LAUNCH = 0.08f;
    private static final float FRAME_TIME_JUMP_RISE   = 0.15f;
    private static final float FRAME_TIME_JUMP_APEX   = 0.06f;
    private static final float FRAME_TIME_JUMP_FALL   = 0.15f;
    private static final float FRAME_TIME_JUMP_LAND   = 0.07f;
    private static final float FRAME_TIME_GNAW = 0.15f;
    private static final float FRAME_TIME_SHOOT = 0.08f;

    // frame counts per animation
    private static final int FRAMES_DEATH = 10;
    private static final int FRAMES_IDLE  = 19;
    private static final int FRAMES_RUN   = 4;
    private static final int FRAMES_CLIMB = 4;
    private static final int FRAMES_JUMP = 10;
    private static final int FRAMES_GNAW = 1; // single frame
    private static final int FRAMES_SHOOT = 3;
    /**
     * Each is set when its one-shot animation reaches its last frame. forceAnimState clears
     * whichever one matches the state it enters, and setAnimState clears only the gnaw and shoot
     * flags.
     */
    private boolean deathComplete = false;
    private boolean gnawComplete  = false;
    private boolean shootComplete = false;

    /**
     * Recomputed each update. It is true only while clinging without vertical motion, which pins
     * the climb sheet on frame 0 and stops frame advance.
     */
    private boolean staticSprite = false;
    /**
     * Advances the grace timer, the animation state machine, the wall-jump lockout and the
     * cooldowns, then defers to the base update. Death, gnaw and shoot return early, so while they
     * play, the lockout, the cooldowns and the base update are not advanced.
     */
    @Override
    public void update(float dt) {
        // The grace timer uses real time, while the jump, shot and wall-jump counters below count
        // update calls. It stays full while the player is on the ground and counts down once the
        // last contact ends.
        groundGraceTimer = isGrounded ? GROUND_GRACE_TIME : Math.max(0f, groundGraceTimer - dt);

        // Death steps through its ten frames at 0.08 s each and stays on the last one.
        // deathComplete is set on the tick after that, 0.8 s in.
        if (animState == AnimState.DEATH) {
            animTimer += dt;
            if (animTimer >= FRAME_TIME_DEATH) {
                animTimer -= FRAME_TIME_DEATH;
                if (animFrame < FRAMES_DEATH - 1) {
                    animFrame++;
                    sprite.setFrame(animFrame);
                } else {
                    deathComplete = true;
                }
            }
            return;
        }

        // Gnaw has a single frame, so the first tick, 0.15 s after entering, sets the flag and
        // forces idle.
        if (animState == AnimState.GNAW) {
            animTimer += dt;
            if (animTimer >= FRAME_TIME_GNAW) {
                animTimer -= FRAME_TIME_GNAW;
                if (animFrame < FRAMES_GNAW - 1) {
                    animFrame++;
                    sprite.setFrame(animFrame);
                } else {
                    gnawComplete = true;
                    forceAnimState(AnimState.IDLE);
                }
            }
            return;
        }
        // Shoot steps to frames 1 and 2, then on the third tick, 0.24 s in, marks completion and
        // forces idle.
        if (animState == AnimState.SHOOT) {
            animTimer += dt;
            if (animTimer >= FRAME_TIME_SHOOT) {
                animTimer -= FRAME_TIME_SHOOT;
                if (animFrame < FRAMES_SHOOT - 1) {
                    animFrame++;
                    sprite.setFrame(animFrame);
                } else {
                    shootComplete = true;
                    forceAnimState(AnimState.IDLE);
                }
            }
            return;
        }

        staticSprite = false;
        // Clinging takes priority over every other state and cancels any pending landing.
        if (isTouchingClimbable() && isPressingIntoClimbable()) {
            landingQueued = false;
            setAnimState(AnimState.CLIMB);

            // Holding still on the wall pins frame 0 instead of cycling the climb loop.
            if (Math.abs(obstacle.getVY()) < 0.1f) {
                staticSprite = true;
                sprite.setFrame(0);
            }

        } else if (isGrounded) {
            // Touching ground mid-jump enters the landing phase at frame 6 and queues it, so the
            // run-or-idle choice below waits until the landing frames finish.
            if (animState == AnimState.JUMP && jumpPhase != JumpPhase.LAND) {
                landingQueued = true;
                jumpPhase = JumpPhase.LAND;
                animFrame = JUMP_LAND_START;
                animTimer = 0f;
                sprite.setFrame(animFrame);
            } else if (!landingQueued) {
                // A horizontal speed above 0.2 picks run, otherwise idle.
                if (Math.abs(obstacle.getVX()) > 0.2f) {
                    setAnimState(AnimState.RUN);
                } else {
                    setAnimState(AnimState.IDLE);
                }
            }

        } else if (animState != AnimState.JUMP) {
            // Leaving the ground by any means, including walking off an edge, starts the launch
            // phase from frame 0.
            setAnimState(AnimState.JUMP);
            jumpPhase = JumpPhase.LAUNCH;
            animFrame = JUMP_LAUNCH_START;
            animTimer = 0f;
            sprite.setFrame(animFrame);
        } else if (jumpPhase != JumpPhase.LAUNCH) {
            // Launch is left alone so it can finish its own frame. After that the phase follows
            // vy; e.g. vy 3 gives rise at frame 1 and vy -1 gives apex at frame 3. Only a change
            // of phase restarts the timer, so a steady phase keeps looping.
            float vy = obstacle.getVY();
            JumpPhase targetPhase;
            if (vy > JUMP_APEX_THRESHOLD) targetPhase = JumpPhase.RISE;
            else if (vy < -JUMP_APEX_THRESHOLD) targetPhase = JumpPhase.FALL;
            else targetPhase = JumpPhase.APEX;

            if (targetPhase != jumpPhase) {
                jumpPhase = targetPhase;
                animTimer = 0f;
                
                switch (jumpPhase) {
                    case APEX -> animFrame = JUMP_APEX_START;
                    case RISE -> animFrame = JUMP_RISE_START;
                    case FALL -> animFrame = JUMP_FALL_START;
                }
                sprite.setFrame(animFrame);
            }
        }

        // Define animation properties for the current state.
        float frameTime = 1f;
        int totalFrames = 1;
        int startFrame = 0;
        boolean loops = true;
        switch (animState) {
            case IDLE  -> { frameTime = FRAME_TIME_IDLE;  totalFrames = FRAMES_IDLE; }
            case RUN   -> { frameTime = FRAME_TIME_RUN;   totalFrames = FRAMES_RUN; }
            case CLIMB -> { frameTime = FRAME_TIME_CLIMB; totalFrames = FRAMES_CLIMB; }
            case JUMP -> {
                switch (jumpPhase) {
                    case LAUNCH -> {
                        frameTime = FRAME_TIME_JUMP_LAUNCH;
                        startFrame = JUMP_LAUNCH_START;
                        totalFrames = JUMP_LAUNCH_FRAMES;
                        loops = false;
                    }
                    case RISE -> {
                        frameTime = FRAME_TIME_JUMP_RISE;
                        startFrame = JUMP_RISE_START;
                        totalFrames = JUMP_RISE_FRAMES;
                        loops = true;
                    }
                    case APEX -> {
                        frameTime = FRAME_TIME_JUMP_APEX;
                        startFrame = JUMP_APEX_START;
                        totalFrames = JUMP_APEX_FRAMES;
                        loops = true;
                    }
                    case FALL -> {
                        frameTime = FRAME_TIME_JUMP_FALL;
                        startFrame = JUMP_FALL_START;
                        totalFrames = JUMP_FALL_FRAMES;
                        loops = true;
                    }
                    case LAND -> {
                        frameTime = FRAME_TIME_JUMP_LAND;
                        startFrame = JUMP_LAND_START;
                        totalFrames = JUMP_LAND_FRAMES;
                        loops = false;
                    }
                }
            }
        }

        if (!staticSprite) {
            // Advance the animation frame.
            animTimer += dt;
            if (animTimer >= frameTime) {
                animTimer -= frameTime;
                int localFrame = animFrame - startFrame;

                // Launch has one frame, so its first tick moves on to the first rise frame.
                if (animState == AnimState.JUMP && jumpPhase == JumpPhase.LAUNCH) {
                    if (localFrame < totalFrames - 1) {
                        animFrame++;
                    } else {
                        jumpPhase = JumpPhase.RISE;
                        animFrame = JUMP_RISE_START;
                    }
                    sprite.setFrame(animFrame);

                } else if (animState == AnimState.JUMP && jumpPhase == JumpPhase.LAND) {
                    // Landing steps through frames 6 to 9. One tick later, about 0.28 s in, it
                    // clears the queue and picks run or idle from the current speed.
                    if (localFrame < totalFrames - 1) {
                        animFrame++;
                        sprite.setFrame(animFrame);
                    } else {
                        landingQueued = false;
                        if (Math.abs(obstacle.getVX()) > 0.2f) {
                            setAnimState(AnimState.RUN);
                        } else {
                            setAnimState(AnimState.IDLE);
                        }
                    }

                } else if (loops) {
                    // Wraps within the phase's own frames; e.g. rise on frame 2 has local frame 1,
                    // and (1 + 1) % 2 = 0 returns to frame 1.
                    localFrame = (localFrame + 1) % totalFrames;
                    animFrame = startFrame + localFrame;
                    sprite.setFrame(animFrame);
                } else {
                    // Non-looping phases stop on their last frame.
                    if (localFrame < totalFrames - 1) {
                        animFrame++;
                        sprite.setFrame(animFrame);
                    }
                }
            }
        }

        // The lockout and both cooldowns are counted in update calls, so their length depends on
        // the update rate rather than on seconds.
        if (wallJumpLockout > 0) wallJumpLockout--;
        // cooldowns
        if (isJumpRequested()) {
            jumpCooldown = jumpLimit;
        } else {
            jumpCooldown = Math.max(0, jumpCooldown - 1);
        }
        // A granted shot request is consumed here by clearing the flag, so one request yields one
        // shot per cooldown of shot_cool calls.
        if (isShootRequested()) {
            shootCooldown = shotLimit;
            isShooting = false;
        } else {
            shootCooldown = Math.max(0, shootCooldown - 1);
        }
        super.update(dt);
    }

    /**
     * Draw the player sprite using the shared SpriteBatch.
     *
     * We apply a horizontal flip depending on `faceRight` and delegate
     * to ObstacleSprite.draw.
     **/
    @Override
    public void draw(SpriteBatch batch) {
        // Mirroring is done through the transform handed to the base draw, so only faceRight
        // decides the direction.
        if (faceRight) {
            flipCache.setToScaling(1f, 1f);
        } else {
            flipCache.setToScaling(-1f, 1f);
        }
        super.draw(batch, flipCache);
    }

    /**
     * Draws the physics object and the ground sensor outline for debugging.
     *
     * @param batch The sprite batch to draw to
     */
    @Override
    public void drawDebug(SpriteBatch batch) {
        super.drawDebug(batch);

        if (sensorOutline != null) {
            batch.setTexture(Texture2D.getBlank());

            batch.setColor(sensorColor);

            Vector2 p = obstacle.getPosition();
            float a = obstacle.getAngle();
            float u = obstacle.getPhysicsUnits();

            // Rotation is applied before translation: the outline turns with the body, in degrees,
            // and is then moved to the body position in pixels.
            transform.idt();
            transform.preRotate((float)(a * 180.0f / Math.PI));
            transform.preTranslate(p.x * u, p.y * u);

            batch.outline(sensorOutline, transform);
        }
    }
    public AnimState getAnimState() { return animState; }
    public JumpPhase getJumpPhase() { return jumpPhase; }

    /**
     * reset animation state to clean start for given state.
     * used to ensure no stale state.
     */
    public void forceAnimState(AnimState newState) {
        animState = newState;
        // Unlike setAnimState, this runs even for the current state. Calling it restarts an
        // animation from frame 0 and always clears a pending landing.
        animFrame = 0;
        animTimer = 0;
        landingQueued = false;

        // swap texture and frame count of the sprite sheet
        switch (newState) {
            // While a texture is still null the sprite keeps its previous sheet, and only the
            // frame is reset.
            case IDLE  -> { if (idleTexture  != null) sprite.set(idleTexture,  1, FRAMES_IDLE);  }
            case RUN   -> { if (runTexture   != null) sprite.set(runTexture,   1, FRAMES_RUN);   }
            // This is the only place that clears deathComplete, so a restarted death can be waited
            // on again.
            case DEATH -> { if (deathTexture != null) sprite.set(deathTexture, 1, FRAMES_DEATH);
                deathComplete = false; }
            case CLIMB -> { if (climbTexture != null) sprite.set(climbTexture, 1, FRAMES_CLIMB); }
            case JUMP  -> {
                if (jumpTexture != null) sprite.set(jumpTexture, 1, FRAMES_JUMP);
                jumpPhase = JumpPhase.LAUNCH;
            }
            case GNAW  -> { if (gnawTexture  != null) sprite.set(gnawTexture, 1, FRAMES_GNAW);
                gnawComplete = false; }
            case SHOOT -> { if (shootTexture != null) sprite.set(shootTexture, 1, FRAMES_SHOOT);
                shootComplete = false; }
        }
        sprite.setFrame(0);
    }

    /**
     * set animation state and swap texture.
     * call when animation type changes.
     */
    public void setAnimState(AnimState newState) {
        // Re-entering the current state is ignored, so calling this on every update does not
        // restart loops.
        if (newState == animState) return;
        animState = newState;
        animFrame = 0;
        animTimer = 0;
        // Entering the jump state leaves landingQueued as it was; every other state clears it.
        if(newState != AnimState.JUMP){
            landingQueued = false;
        }

        // swap texture and frame count of the sprite sheet
        switch (newState) {
            case IDLE  -> { if (idleTexture  != null) sprite.set(idleTexture,  1, FRAMES_IDLE);  }
            case RUN   -> { if (runTexture   != null) sprite.set(runTexture,   1, FRAMES_RUN);   }
            // Unlike forceAnimState, this does not clear deathComplete.
            case DEATH -> { if (deathTexture != null) sprite.set(deathTexture, 1, FRAMES_DEATH); }
            case CLIMB -> { if (climbTexture != null) sprite.set(climbTexture, 1, FRAMES_CLIMB); }
            case JUMP  -> {
                if (jumpTexture != null) sprite.set(jumpTexture, 1, FRAMES_JUMP);
                jumpPhase = JumpPhase.LAUNCH;
            }
            case GNAW  -> { if (gnawTexture  != null) sprite.set(gnawTexture, 1, FRAMES_GNAW);
                gnawComplete = false; }
            case SHOOT -> { if (shootTexture != null) sprite.set(shootTexture, 1, FRAMES_SHOOT);
                shootComplete = false; }
        }
        sprite.setFrame(0);
    }
    public int getGroundContactCount(){
        return groundContactCount;
    }
    /**
     * Also clears the grace timer, so isGrounded() turns false at once rather than 0.1 s later.
     */
    public void resetGroundContacts(){
        groundContactCount = 0;
        isGrounded = false;
        groundGraceTimer = 0f;
    }
    public boolean isGrounded(){
        // True while any ground contact remains, or within the grace window after the last one
        // ended.
        return isGrounded || groundGraceTimer > 0f;
    }

    //Set Texture
    public void setIdleTexture(Texture t)  { idleTexture  = t; }
    public void setRunTexture(Texture t)   { runTexture   = t; }
    public void setDeathTexture(Texture t) { deathTexture = t; }
    public void setClimbTexture(Texture t) { climbTexture = t; }
    public void setJumpTexture(Texture t)  { jumpTexture  = t; }
    public void setGnawTexture(Texture t)  { gnawTexture  = t; }
    public void setShootTexture(Texture t) { shootTexture = t; }
    /**
     * Overrides the facing without changing movement; the next nonzero setMovement sets it again.
     */
    public void setFacingRight(boolean facingRight) {
        this.faceRight = facingRight;
    }
    public boolean isDeathComplete() { return deathComplete; }
}
