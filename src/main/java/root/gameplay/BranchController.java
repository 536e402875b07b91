/*
 * Plants, grows, gnaws and breaks tree branches in a Box2D world. A plant request becomes a
 * pending spawn whose segments are checked in advance against level bounds, solid overlap and
 * player displacement. update then advances only the first pending spawn, one step per growth
 * interval. Each step either adds a temporary segment or, at the end, swaps the segments for one
 * combined branch; otherwise it removes them again one by one and may refund an acorn. Gnaw
 * handlers detach a branch from its support and then either split it into a base and a dangling
 * piece or make it and its attached children dynamic bodies. reset must run before planting,
 * because a missing branch config blocks every spawn.
 */
package root.gameplay;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.WeldJointDef;
import com.badlogic.gdx.utils.JsonValue;

import edu.nornedor.gdiac.assets.AssetDirectory;
import edu.nornedor.gdiac.physics2.ObstacleSprite;
import edu.nornedor.gdiac.util.PooledList;

import java.util.ArrayList;
import java.util.List;

import root.AudioController;
import root.gameplay.objects.Branch;
import root.gameplay.objects.Player;
import root.gameplay.objects.Surface;

/**
 * Owns every branch it places, including temporary growth segments, in activeBranches. It shares
 * the sprite list, add queue and surface list handed in by the caller.
 */
public class BranchController {
    /**
     * Used only as the acorn cap in refundAcorn: a refund adds an acorn only while the player
     * holds fewer than this.
     */
    private static final int MAX_PLANTED_BRANCHES = 3;
    /**
     * Inset applied to overlap probes so that rectangles which only share an edge do not count as
     * colliding. It is also the smallest width a ground-support probe may have.
     */
    private static final float PLANT_OVERLAP_EPSILON = 0.01f;
    /**
     * Gap left between a pushed player and the branch edge. It is also the thickness of the
     * leading-edge strip in branchTouchesPlayer.
     */
    private static final float PLANT_PLAYER_CLEARANCE = 0.04f;
    /**
     * Inset from each side of the player rectangle when probing for ground under the feet.
     */
    private static final float PLAYER_SUPPORT_MARGIN = 0.08f;
    /**
     * Seconds between two growth or evaporation steps.
     */
    private static final float BRANCH_GROWTH_INTERVAL = 0.06f;
    /**
     * With the default length of 2.0, ceil(2.0 / 0.4) gives 5 segments of 0.4 each.
     */
    private static final float BRANCH_SEGMENT_TARGET_LENGTH = 0.4f;
    /**
     * Impulse along the face normal given to the player when a non-TOP plant pushes them.
     */
    private static final float PLAYER_PLANT_IMPULSE = 4.5f;
    /**
     * Half-extents of the box around the player center in which a branch center must lie to be
     * gnawed.
     */
    private static final float GNAW_PROXIMITY_X = 0.6f;
    private static final float GNAW_PROXIMITY_Y = 1.2f;
    /**
     * Sideways and upward impulse, and spin, given to a branch that falls to the side.
     */
    private static final float FALL_TO_SIDE_IMPULSE_X = 3.0f;
    private static final float FALL_TO_SIDE_IMPULSE_Y = 1.5f;
    private static final float FALL_TO_SIDE_ANGULAR_VELOCITY = 2.0f;

    private final World world;
    private final Rectangle bounds;
    private final PooledList<ObstacleSprite> sprites;
    /**
     * The dangle handlers queue their new pieces here instead of activating them directly, unlike
     * growth segments.
     */
    private final PooledList<ObstacleSprite> addQueue;
    private final List<Surface> surfaces;
    /**
     * Runs once each time setBranchDynamic switches a body to dynamic.
     */
    private final Runnable onBranchBecameDynamicCallback;
    private final AudioController audioController;

    private Player player;

    private JsonValue branchData;
    private Texture branchTex;
    private Texture branchGnawBaseHorizontalTex;
    private Texture branchGnawDangleVerticalTex;
    private Texture branchGnawBaseVerticalTex;
    private Texture branchGnawDangleHorizontalTex;
    private Texture branchGnawDangleHorizontalRightTex;
    private Texture branchGnawDangleHorizontalLeftTex;
    /**
     * Height scale for the dangling spring's mesh; read in reset, with a default of 1.35.
     */
    private float gnawTopVisualHeightScale;
    /**
     * Branch thickness and full grown length in world units, from the "branch" config block.
     */
    private float branchWidth;
    private float branchLength;

    /**
     * Seconds per frame of each sprite-sheet animation.
     */
    private static final float SPRING_IDLE_FRAME_DURATION = 0.1f;
    private static final float SPRING_BOUNCE_FRAME_DURATION = 0.08f;
    private static final float BRANCH_IDLE_FRAME_DURATION = 0.12f;
    private static final float SPRING_STEP_FRAME_DURATION = 0.08f;
    private Texture springIdleTex;
    private Texture springBounceTex;
    private Texture branchIdleTex;
    private Texture springStepTex;

    /**
     * Plan and progress of one planted acorn: where it starts, which way it grows, and the
     * segments placed so far.
     */
    static class BranchSpawn {
        final float startCx;
        final float startCy;
        final Branch.AttachFace face;
        final Branch rootSupportBranch;
        final float segmentLength;
        final int totalSegments;
        /**
         * Starts at totalSegments; prepareGrowthPlan lowers it to the number of leading segments
         * that pass placement checks.
         */
        int plannedGrowthSegments;

        /**
         * GROWING adds one segment per step, and EVAPORATING removes staged segments from last to
         * first.
         */
        enum Phase {
            GROWING,
            EVAPORATING
        }

        int nextSegmentIndex = 0;
        /**
         * When true, the spawn ends by evaporating and refunding an acorn rather than becoming a
         * finished branch.
         */
        boolean refundOnFinish = false;
        Phase phase = Phase.GROWING;
        /**
         * Temporary segments of this spawn; each is also in activeBranches until it is removed.
         */
        final List<Branch> stagedBranches = new ArrayList<>();

        BranchSpawn(float cx, float cy, Branch.AttachFace face, Branch supportBranch, float segmentLength, int totalSegments) {
            this.startCx = cx;
            this.startCy = cy;
            this.face = face;
            this.rootSupportBranch = supportBranch;
            this.segmentLength = segmentLength;
            this.totalSegments = totalSegments;
            this.plannedGrowthSegments = totalSegments;
        }
    }

    /**
     * Result of one segment check. shiftedPlayerRect is non-null only when placement is allowed
     * and the player must be moved to make room.
     */
    private static class PlacementCheck {
        final boolean allowed;
        final Rectangle shiftedPlayerRect;

        PlacementCheck(boolean allowed, Rectangle shiftedPlayerRect) {
            this.allowed = allowed;
            this.shiftedPlayerRect = shiftedPlayerRect;
        }
    }

    /**
     * FIFO queue of spawns; only the entry at index 0 advances.
     */
    private final List<BranchSpawn> pendingBranchSpawns = new ArrayList<>();
    private final List<Branch> activeBranches = new ArrayList<>();
    /**
     * Counts down in update; no spawn step runs while it is above zero.
     */
    private float branchGrowthCooldown = 0f;

    public BranchController(World world,
                            Rectangle bounds,
                            PooledList<ObstacleSprite> sprites,
                            PooledList<ObstacleSprite> addQueue,
                            List<Surface> surfaces,
                            Runnable onBranchBecameDynamic,
                            AudioController audioController) {
        this.world = world;
        this.bounds = bounds;
        this.sprites = sprites;
        this.addQueue = addQueue;
        this.surfaces = surfaces;
        this.onBranchBecameDynamicCallback = onBranchBecameDynamic;
        this.audioController = audioController;
    }

    /**
     * Drops all tracked branches and spawns, then reloads textures and config. All textures get
     * nearest filtering.
     */
    public void reset(AssetDirectory directory, JsonValue constants) {
        activeBranches.clear();
        pendingBranchSpawns.clear();
        branchGrowthCooldown = 0f;

        // Null when constants has no "branch" entry; sizes then fall back to defaults, and
        // buildBranchSpawn refuses every plant.
        branchData = constants.get("branch");

        branchTex = directory.getEntry("branch-texture", Texture.class);
        branchGnawBaseHorizontalTex = directory.getEntry("branch-gnaw-base-horizontal", Texture.class);
        branchGnawDangleVerticalTex = directory.getEntry("branch-gnaw-dangle-vertical", Texture.class);
        branchGnawBaseVerticalTex = directory.getEntry("branch-gnaw-base-vertical", Texture.class);
        branchGnawDangleHorizontalTex = directory.getEntry("branch-gnaw-dangle-horizontal", Texture.class);
        branchGnawDangleHorizontalRightTex = directory.getEntry("branch-gnaw-dangle-horizontal-right", Texture.class);
        branchGnawDangleHorizontalLeftTex = directory.getEntry("branch-gnaw-dangle-horizontal-left", Texture.class);
        setNearest(branchTex);
        setNearest(branchGnawBaseHorizontalTex);
        setNearest(branchGnawDangleVerticalTex);
        setNearest(branchGnawBaseVerticalTex);
        setNearest(branchGnawDangleHorizontalTex);
        setNearest(branchGnawDangleHorizontalRightTex);
        setNearest(branchGnawDangleHorizontalLeftTex);

        springIdleTex = directory.getEntry("branch-spring-idle", Texture.class);
        springBounceTex = directory.getEntry("branch-spring-bounce", Texture.class);
        branchIdleTex = directory.getEntry("branch-idle", Texture.class);
        springStepTex = directory.getEntry("branch-spring-step", Texture.class);
        setNearest(springStepTex);
        setNearest(springIdleTex);
        setNearest(springBounceTex);
        setNearest(branchIdleTex);

        gnawTopVisualHeightScale = branchData != null ? branchData.getFloat("gnaw_top_height_scale", 1.35f) : 1.35f;
        branchWidth = branchData != null ? branchData.getFloat("width", 0.5f) : 0.5f;
        branchLength = branchData != null ? branchData.getFloat("length", 2.0f) : 2.0f;
    }

    /**
     * The cooldown is lowered before flushing, so a step can run in the same frame it expires. For
     * example, with dt 0.016 a 0.06 cooldown reaches zero on the fourth update.
     */
    public void update(float dt) {
        branchGrowthCooldown = Math.max(0f, branchGrowthCooldown - dt);
        flushPendingBranches();

        for (Branch branch : activeBranches) {
            branch.update(dt);
        }
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    /**
     * Returns true only if at least one segment can be placed. A partial plan is still queued, and
     * the acorn is refunded after its segments evaporate.
     */
    public boolean onAcornPlant(Vector2 contactPoint, Branch.AttachFace face, Branch supportBranch) {
        BranchSpawn spawn = buildBranchSpawn(contactPoint, face, supportBranch);
        if (spawn == null) {
            return false;
        }

        prepareGrowthPlan(spawn);
        if (spawn.plannedGrowthSegments <= 0) {
            return false;
        }

        pendingBranchSpawns.add(spawn);
        return true;
    }

    /**
     * Returns the closest gnawable branch near the player, or null.
     */
    public Branch getGnawTargetBranch() {
        if (player == null) return null;
        return getNearbyBranch();
    }

    /**
     * Returns "full", "mid" or null. A grounded player gnaws "full" and an airborne one "mid", but
     * branch-supported and ceiling branches always get "full". A "mid" gnaw on a branch with
     * children, or on one that does not support it, yields null.
     */
    public String getGnawType(Branch branch) {
        if (player == null || branch == null) return null;
        if (canSeverSupportedFallenBranch(branch)) {
            return "full";
        }

        String type = player.isGrounded() ? "full" : "mid";
        if (branch.isSupportedByBranch()) {
            type = "full";
        }
        if (branch.isAttachedOnCeiling()) {
            type = "full";
        }

        if ("mid".equals(type)) {
            if (branch.hasAttachedChildren() || !branch.supportsMidGnaw()) {
                return null;
            }
        }
        return type;
    }

    /**
     * True for a dynamic branch still welded to a support parent that has itself been gnawed.
     */
    public boolean canSeverSupportedFallenBranch(Branch branch) {
        return branch != null
            && branch.isSupportedByBranch()
            && branch.getJointToParent() != null
            && branch.getSupportParent() != null
            && branch.getSupportParent().hasBeenGnawed()
            && branch.getObstacle().getBody() != null
            && branch.getObstacle().getBody().getType() == BodyDef.BodyType.DynamicBody;
    }

    /**
     * Cuts the weld and parent link, then restores gravity and wakes the body so it drops freely.
     */
    public void severSupportedFallenBranch(Branch branch) {
        detachFromSupport(branch);
        branch.setGnawed(true);
        Body fallenBody = branch.getObstacle().getBody();
        if (fallenBody != null) {
            fallenBody.setGravityScale(1f);
            fallenBody.setAwake(true);
        }
    }

    /**
     * The original body is removed at once, while the two replacement pieces go through addQueue
     * rather than being activated here. Both pieces are marked gnawed, so they are not gnawed
     * again through canBeGnawed.
     */
    public void handleHorizontalDangle(Branch branch) {
        detachFromSupport(branch);

        branch.getObstacle().deactivatePhysics(world);
        sprites.remove(branch);
        activeBranches.remove(branch);

        // The piece dangles on the side away from the attachment: attached on the right gives
        // dangleRight false.
        boolean dangleRight = !branch.isAttachedOnRight();

        float[][] polys = branch.getHorizontalSplitPolygons(dangleRight);

        // polys[0] is the base that stays at the original attachment, and polys[1] is the loose
        // piece.
        Branch baseBranch = createBranchFromPolygon(polys[0], true);
        baseBranch.setSupportFace(branch.getSupportFace());
        baseBranch.setAttachmentPoint(branch.getAttachmentPoint());
        baseBranch.setGnawed(true);
        applyGnawTexture(baseBranch, branchGnawBaseHorizontalTex, false);
        
        Branch danglingBranch = createBranchFromPolygon(polys[1], false);
        danglingBranch.setSupportFace(Branch.AttachFace.BOTTOM);
        danglingBranch.setGnawed(true);
        applyGnawTexture(danglingBranch, branchGnawDangleVerticalTex, true);

        addQueue.add(baseBranch);
        addQueue.add(danglingBranch);
        activeBranches.add(baseBranch);
        activeBranches.add(danglingBranch);
    }

    /**
     * Needs a set player, since its position picks the dangle side. The loose piece becomes a
     * spring, horizontal and attached on the side it dangles toward.
     */
    public void handleVerticalDangle(Branch branch) {
        detachFromSupport(branch);

        branch.getObstacle().deactivatePhysics(world);
        sprites.remove(branch);
        activeBranches.remove(branch);

        float px = player.getObstacle().getX();
        float bx = branch.getObstacle().getX();
        // The piece dangles away from the player: a player left of the branch center gives
        // dangleRight true.
        boolean dangleRight = px < bx;

        float[][] polys = branch.getVerticalSplitPolygons(dangleRight, branch.isAttachedOnCeiling());

        Branch baseBranch = createBranchFromPolygon(polys[0], false);
        baseBranch.setSupportFace(branch.getSupportFace());
        baseBranch.setAttachmentPoint(branch.getAttachmentPoint());
        baseBranch.setGnawed(true);
        applyGnawTexture(baseBranch, branchGnawBaseVerticalTex, false);

        Branch danglingBranch = createBranchFromPolygon(polys[1], true);
        danglingBranch.setSupportFace(dangleRight ? Branch.AttachFace.RIGHT : Branch.AttachFace.LEFT);
        danglingBranch.setGnawed(true);
        danglingBranch.setSpring(true);
        Texture horizontalGnawTex = dangleRight ? branchGnawDangleHorizontalRightTex : branchGnawDangleHorizontalLeftTex;
        if (horizontalGnawTex == null) {
            // Fallback to generic horizontal dangle texture if per-direction texture is missing.
            horizontalGnawTex = branchGnawDangleHorizontalTex;
        }
        if (horizontalGnawTex != null) {
            danglingBranch.setVisualMeshScale(1f, gnawTopVisualHeightScale);
            // Keep the attached root fixed and extend toward the free side.
            float extraLength = (gnawTopVisualHeightScale - 1f) * danglingBranch.getWidth();
            float oneSidedOffsetX = (dangleRight ? -1f : 1f) * (extraLength * 0.5f);
            danglingBranch.setVisualOffset(oneSidedOffsetX, 0f);
        }
        applyGnawTexture(danglingBranch, horizontalGnawTex, true);
        // Sprite sheet column counts and pixel offsets from config, with defaults of 1, 7, 0 and
        // 0.
        int springIdleCols = branchData != null ? branchData.getInt("spring_idle_cols", 1) : 1;
        int springBounceCols = branchData != null ? branchData.getInt("spring_bounce_cols", 7) : 7;
        float ox = branchData != null ? branchData.getFloat("spring_anim_offset_x", 0f) : 0f;
        float oy = branchData != null ? branchData.getFloat("spring_anim_offset_y", 0f) : 0f;
        // Mirror the horizontal spring offset to match the dangle direction.
        danglingBranch.setVisualOffset(dangleRight ? ox / 32f : -ox / 32f, oy / 32f);
        danglingBranch.setTextureRotation(0f);
        danglingBranch.setFlipTextureX(!dangleRight);
        if (springIdleTex != null) {
            danglingBranch.setVisualMeshToTextureSize(springIdleTex, 32f);
        }
        if (springIdleTex != null) {
            danglingBranch.setIdleAnim(springIdleTex, springIdleCols, SPRING_IDLE_FRAME_DURATION);
        }
        if (springBounceTex != null) {
            danglingBranch.setBounceAnim(springBounceTex, springBounceCols, SPRING_BOUNCE_FRAME_DURATION);
        }
        if (springStepTex != null) {
            int stepCols = branchData != null ? branchData.getInt("spring_step_cols", 2) : 2;
            danglingBranch.setStepAnim(springStepTex, stepCols, SPRING_STEP_FRAME_DURATION);
        }
        // Runs after all animations are set, so the idle state has its sheet.
        danglingBranch.enterIdleState();

        addQueue.add(baseBranch);
        addQueue.add(danglingBranch);
        activeBranches.add(baseBranch);
        activeBranches.add(danglingBranch);
    }

    /**
     * Needs a set player. The branch and its subtree turn dynamic, get pushed away from the
     * player, and spin.
     */
    public void handleFallToSide(Branch branch) {
        detachFromSupport(branch);
        makeBranchSubtreeDynamic(branch);

        Body body = branch.getObstacle().getBody();
        body.setGravityScale(1.0f);
        body.setAwake(true);

        float px = player.getObstacle().getX();
        float bx = branch.getObstacle().getX();
        boolean pushRight = px < bx;

        // For a player left of the branch, pushRight is true, giving +3.0 sideways and -2.0
        // angular velocity, which is clockwise in Box2D.
        float impulseX = pushRight ? FALL_TO_SIDE_IMPULSE_X : -FALL_TO_SIDE_IMPULSE_X;

        body.applyLinearImpulse(
            impulseX,
            FALL_TO_SIDE_IMPULSE_Y,
            body.getWorldCenter().x,
            body.getWorldCenter().y,
            true
        );

        // Rotation is unlocked before the angular velocity is set, because a fixed-rotation body
        // does not turn.
        body.setFixedRotation(false);
        body.setAngularVelocity(pushRight ? -FALL_TO_SIDE_ANGULAR_VELOCITY : FALL_TO_SIDE_ANGULAR_VELOCITY);
    }

    /**
     * Drops the branch straight down: rotation is locked, and a small downward velocity starts it
     * moving.
     */
    public void handleFallDown(Branch branch) {
        detachFromSupport(branch);
        makeBranchSubtreeDynamic(branch);

        branch.getObstacle().getBody().setGravityScale(1f);
        branch.getObstacle().getBody().setAngularVelocity(0f);
        branch.getObstacle().getBody().setFixedRotation(true);
        branch.getObstacle().getBody().setLinearVelocity(0f, -0.1f);
        branch.setGnawed(true);
    }

    /**
     * Staged growth segments sit in activeBranches too, so they are subtracted. For example, 4
     * active with 2 staged gives 2.
     */
    public int countStableBranches() {
        int stagedCount = 0;
        for (BranchSpawn spawn : pendingBranchSpawns) {
            stagedCount += spawn.stagedBranches.size();
        }
        return Math.max(0, activeBranches.size() - stagedCount);
    }

    /**
     * Cancels growth first, then removes branches from the end of activeBranches, the most
     * recently added, until targetCount remain.
     */
    public void resetBranchesToCount(int targetCount) {
        clearPendingGrowthChains();
        while (activeBranches.size() > targetCount) {
            Branch branch = activeBranches.remove(activeBranches.size() - 1);
            branch.getObstacle().deactivatePhysics(world);
            sprites.remove(branch);
        }
    }

    public List<Branch> getActiveBranches() {
        return activeBranches;
    }

    /**
     * Needs a set player. True only when the player is grounded, touching a branch, and at least
     * one branch moves sideways.
     */
    public boolean isDragging() {
        boolean isBranchMoving = false;
        for (Branch branch : activeBranches) {
            // Sideways motion above 0.1 either way counts as moving.
            if (Math.abs(branch.getVelocityX()) > 0.1f) {
                isBranchMoving = true;
                break;
            }
        }
        return player.isTouchingBranch() && isBranchMoving && player.isGrounded();
    }

    private BranchSpawn buildBranchSpawn(Vector2 contactPoint, Branch.AttachFace face, Branch supportBranch) {
        if (branchData == null) {
            return null;
        }

        // ceil keeps each segment at most 0.4 long: a length of 1.0 gives ceil(2.5) = 3 segments
        // of about 0.333.
        int totalSegments = Math.max(1, (int) Math.ceil(branchLength / BRANCH_SEGMENT_TARGET_LENGTH));
        float segmentLength = branchLength / totalSegments;
        return new BranchSpawn(contactPoint.x, contactPoint.y, face, supportBranch, segmentLength, totalSegments);
    }

    /**
     * Checks each segment against where the player would stand after earlier segments pushed them.
     * It stops at the first failure, so only a leading run of segments is planned.
     */
    private void prepareGrowthPlan(BranchSpawn spawn) {
        Rectangle simulatedPlayerRect = getPlayerRect();
        int legalSegments = 0;

        for (int i = 0; i < spawn.totalSegments; i++) {
            PlacementCheck check = evaluateSegmentPlacement(spawn, i, simulatedPlayerRect);
            if (!check.allowed) {
                System.out.println("Plant failed");
                break;
            }

            legalSegments++;
            if (check.shiftedPlayerRect != null) {
                simulatedPlayerRect = new Rectangle(check.shiftedPlayerRect);
            }
        }

        spawn.plannedGrowthSegments = legalSegments;
        // A shortened plan still grows its legal segments, then evaporates them and refunds the
        // acorn.
        spawn.refundOnFinish = legalSegments < spawn.totalSegments;
    }

    private void flushPendingBranches() {
        // At most one step runs per call, and only once the cooldown has expired.
        if (pendingBranchSpawns.isEmpty() || branchGrowthCooldown > 0f) {
            return;
        }

        if (branchData == null) {
            clearPendingGrowthChains();
            return;
        }

        BranchSpawn spawn = pendingBranchSpawns.get(0);
        if (spawn.phase == BranchSpawn.Phase.GROWING) {
            // All planned segments are placed. A full plan becomes one branch now, while a partial
            // plan starts evaporating next step.
            if (spawn.nextSegmentIndex >= spawn.plannedGrowthSegments) {
                if (spawn.refundOnFinish) {
                    spawn.phase = BranchSpawn.Phase.EVAPORATING;
                    branchGrowthCooldown = BRANCH_GROWTH_INTERVAL;
                } else {
                    finalizeGrowthChain(spawn);
                    pendingBranchSpawns.remove(0);
                }
                return;
            }

            // Re-checked against the live player rectangle, since the world may have changed since
            // planning. A failure here cancels the rest and refunds.
            PlacementCheck check = evaluateSegmentPlacement(spawn, spawn.nextSegmentIndex, getPlayerRect());
            if (!check.allowed) {
                spawn.phase = BranchSpawn.Phase.EVAPORATING;
                spawn.refundOnFinish = true;
                branchGrowthCooldown = BRANCH_GROWTH_INTERVAL;
                return;
            }

            // The player is moved before the segment body is activated, so the new body does not
            // appear inside them.
            if (check.shiftedPlayerRect != null) {
                movePlayerToRect(check.shiftedPlayerRect, isCarryPlant(spawn.face));
                applyPlantImpulse(spawn.face);
            }

            Branch segment = createGrowthSegment(spawn, spawn.nextSegmentIndex);
            activateBranch(segment);
            spawn.stagedBranches.add(segment);
            spawn.nextSegmentIndex++;
            branchGrowthCooldown = BRANCH_GROWTH_INTERVAL;
            return;
        }

        // EVAPORATING removes one segment per step.
        evaporateGrowthSegment(spawn);
    }

    /**
     * Tests bounds and solid overlap first, then player contact. When the player is touched, the
     * shifted player spot must be inside bounds and clear of solids. For grounded side plants, it
     * must also keep ground under the feet.
     */
    private PlacementCheck evaluateSegmentPlacement(BranchSpawn spawn, int segmentIndex, Rectangle playerRect) {
        if (branchData == null) {
            return new PlacementCheck(false, null);
        }

        Rectangle candidateRect = getSegmentRect(
            spawn.startCx,
            spawn.startCy,
            spawn.face,
            shouldSpawnHorizontal(spawn.rootSupportBranch, spawn.face),
            branchWidth,
            spawn.segmentLength,
            segmentIndex
        );

        // The root support branch is ignored, so a segment may touch the branch it grows from.
        if (!isRectWithinBounds(candidateRect) || overlapsSolid(candidateRect, spawn.rootSupportBranch)) {
            System.out.println("solid overlap");
            return new PlacementCheck(false, null);
        }

        if (player != null && playerRect != null && branchTouchesPlayer(candidateRect, playerRect, spawn.face)) {
            Rectangle shiftedPlayerRect = computeSafeShiftedPlayerRect(playerRect, candidateRect, spawn.face);
            if (shiftedPlayerRect == null) {
                return new PlacementCheck(false, null);
            }

            if (!isRectWithinBounds(shiftedPlayerRect) || overlapsSolid(shiftedPlayerRect, null)) {
                return new PlacementCheck(false, null);
            }

            // A nonzero normal.x means a LEFT or RIGHT plant, which pushes the player sideways.
            if (player.isGrounded() && spawn.face.getNormal().x != 0f && wouldLoseGroundSupport(shiftedPlayerRect)) {
                return new PlacementCheck(false, null);
            }

            return new PlacementCheck(true, shiftedPlayerRect);
        }

        return new PlacementCheck(true, null);
    }

    private Branch createGrowthSegment(BranchSpawn spawn, int segmentIndex) {
        boolean horizontal = shouldSpawnHorizontal(spawn.rootSupportBranch, spawn.face);
        Rectangle rect = getSegmentRect(
            spawn.startCx,
            spawn.startCy,
            spawn.face,
            horizontal,
            branchWidth,
            spawn.segmentLength,
            segmentIndex
        );
        Branch branch = new Branch(
            rect.x + rect.width / 2f,
            rect.y + rect.height / 2f,
            rect.width,
            rect.height,
            horizontal,
            1f,
            branchData
        );
        branch.setSupportFace(spawn.face);
        branch.setAttachmentPoint(new Vector2(spawn.startCx, spawn.startCy));
        branch.setGnawed(true);
        if (branchTex != null) {
            branch.setTexture(branchTex);
        }
        // Gives each segment its own slice of the branch texture, e.g. slice 2 of 5.
        branch.setTextureSlice(segmentIndex, spawn.totalSegments);
        return branch;
    }

    /**
     * Removes all staged segments and adds one branch of planned length in their place. When it
     * grows from another branch, it is linked to that parent.
     */
    private void finalizeGrowthChain(BranchSpawn spawn) {
        if (spawn.plannedGrowthSegments <= 0) {
            pendingBranchSpawns.remove(spawn);
            return;
        }

        clearGrowthSegments(spawn);

        boolean horizontal = shouldSpawnHorizontal(spawn.rootSupportBranch, spawn.face);
        // For example, 0.4 * 5 planned segments gives a final length of 2.0.
        float finalLength = spawn.segmentLength * spawn.plannedGrowthSegments;
        Rectangle rect = getCombinedBranchRect(
            spawn.startCx,
            spawn.startCy,
            spawn.face,
            horizontal,
            branchWidth,
            finalLength
        );
        Branch branch = new Branch(
            rect.x + rect.width / 2f,
            rect.y + rect.height / 2f,
            rect.width,
            rect.height,
            horizontal,
            1f,
            branchData
        );
        branch.setSupportFace(spawn.face);
        branch.setAttachmentPoint(new Vector2(spawn.startCx, spawn.startCy));
        if (spawn.rootSupportBranch != null) {
            branch.setSupportParent(spawn.rootSupportBranch);
            spawn.rootSupportBranch.addAttachedChild(branch);
        }
        if (branchTex != null) {
            branch.setTexture(branchTex);
        }
        if (branchIdleTex != null) {
            int cols = branchData != null ? branchData.getInt("branch_idle_cols", 16) : 16;
            branch.setIdleAnim(branchIdleTex, cols, BRANCH_IDLE_FRAME_DURATION);
            branch.enterIdleState();
        }
        activateBranch(branch);
    }

    /**
     * Each call removes the newest staged segment. Once none remain, it refunds if flagged and
     * dequeues the spawn.
     */
    private void evaporateGrowthSegment(BranchSpawn spawn) {
        if (!spawn.stagedBranches.isEmpty()) {
            Branch segment = spawn.stagedBranches.remove(spawn.stagedBranches.size() - 1);
            removeBranch(segment);
            branchGrowthCooldown = BRANCH_GROWTH_INTERVAL;
        }

        if (spawn.stagedBranches.isEmpty()) {
            if (spawn.refundOnFinish) {
                refundAcorn();
            }
            pendingBranchSpawns.remove(0);
        }
    }

    /**
     * Each staged segment leaves physics, the sprite list and activeBranches.
     */
    private void clearGrowthSegments(BranchSpawn spawn) {
        for (Branch stagedBranch : new ArrayList<>(spawn.stagedBranches)) {
            removeBranch(stagedBranch);
        }
        spawn.stagedBranches.clear();
    }

    private void clearPendingGrowthChains() {
        for (BranchSpawn spawn : new ArrayList<>(pendingBranchSpawns)) {
            clearGrowthSegments(spawn);
        }
        pendingBranchSpawns.clear();
        // Zeroing the cooldown lets a new spawn start on the next update.
        branchGrowthCooldown = 0f;
    }

    /**
     * Adds to sprites and activeBranches and creates the physics body immediately, unlike the
     * dangle pieces queued through addQueue.
     */
    private void activateBranch(Branch branch) {
        sprites.add(branch);
        branch.getObstacle().activatePhysics(world);
        activeBranches.add(branch);
    }

    private void removeBranch(Branch branch) {
        if (branch == null) {
            return;
        }

        branch.getObstacle().deactivatePhysics(world);
        sprites.remove(branch);
        activeBranches.remove(branch);
    }

    /**
     * Adds at most one acorn, and none if the player already holds MAX_PLANTED_BRANCHES or more.
     */
    private void refundAcorn() {
        if (player == null) {
            return;
        }
        if (player.getAcornCount() < MAX_PLANTED_BRANCHES) {
            player.addAcorn();
        }
    }

    /**
     * Destroys the weld joint if any, and unlinks the branch from its parent in both directions.
     */
    private void detachFromSupport(Branch branch) {
        Joint joint = branch.getJointToParent();
        if (joint != null) {
            world.destroyJoint(joint);
            branch.setJointToParent(null);
        }

        Branch parent = branch.getSupportParent();
        if (parent != null) {
            parent.removeAttachedChild(branch);
            branch.setSupportParent(null);
        }
    }

    /**
     * Recursive: every descendant becomes dynamic. A child without a joint is welded to its parent
     * at the child's attachment point, with collision between the two bodies off. The children
     * list is copied before looping.
     */
    private void makeBranchSubtreeDynamic(Branch root) {
        setBranchDynamic(root);
        List<Branch> children = new ArrayList<>(root.getAttachedChildren());

        for (Branch child : children) {
            setBranchDynamic(child);

            if (child.getJointToParent() == null) {
                WeldJointDef weld = new WeldJointDef();
                weld.initialize(
                    root.getObstacle().getBody(),
                    child.getObstacle().getBody(),
                    child.getAttachmentPoint()
                );
                weld.collideConnected = false;
                child.setJointToParent(world.createJoint(weld));
            }

            makeBranchSubtreeDynamic(child);
        }
    }

    /**
     * Returns early for bodies already dynamic, so the callback fires only when a type actually
     * changes.
     */
    private void setBranchDynamic(Branch branch) {
        if (branch.getObstacle().getBody().getType() == BodyDef.BodyType.DynamicBody) {
            return;
        }
        // libGDX's setType drops the body's contacts without telling the contact listener;
        // deactivating first ends them through it, and the next step begins those still touching.
        branch.getObstacle().getBody().setActive(false);
        branch.getObstacle().setBodyType(BodyDef.BodyType.DynamicBody);
        branch.getObstacle().getBody().setActive(true);
        branch.getObstacle().getBody().setGravityScale(1f);
        branch.getObstacle().getBody().setAwake(true);
        onBranchBecameDynamicCallback.run();
    }

    /**
     * Considers only gnawable branches whose centers fall within 0.6 horizontally and 1.2
     * vertically of the player center. The smallest squared distance wins.
     */
    private Branch getNearbyBranch() {
        if (player == null) return null;

        float px = player.getObstacle().getX();
        float py = player.getObstacle().getY();
        Branch closest = null;
        float bestDist2 = Float.MAX_VALUE;

        for (Branch b : activeBranches) {
            if (!canGnawBranch(b)) continue;
            float bx = b.getObstacle().getX();
            float by = b.getObstacle().getY();
            float dx = Math.abs(px - bx);
            float dy = Math.abs(py - by);

            if (dx < GNAW_PROXIMITY_X && dy < GNAW_PROXIMITY_Y) {
                float dist2 = dx * dx + dy * dy;
                if (dist2 < bestDist2) {
                    bestDist2 = dist2;
                    closest = b;
                }
            }
        }
        return closest;
    }

    private boolean canGnawBranch(Branch branch) {
        return branch != null && (branch.canBeGnawed() || canSeverSupportedFallenBranch(branch));
    }

    /**
     * The segment center lies (index + 0.5) segment lengths along the face normal. Index 2 with
     * length 0.4 gives an offset of 1.0.
     */
    private Rectangle getSegmentRect(float startCx, float startCy, Branch.AttachFace face, boolean horizontal,
                                     float branchWidth, float segmentLength, int segmentIndex) {
        float w = horizontal ? segmentLength : branchWidth;
        float h = horizontal ? branchWidth : segmentLength;

        Vector2 normal = face.getNormal();
        float offset = segmentLength * (segmentIndex + 0.5f);
        float cx = startCx + normal.x * offset;
        float cy = startCy + normal.y * offset;
        return new Rectangle(cx - w / 2f, cy - h / 2f, w, h);
    }

    /**
     * One rectangle whose center sits half the total length along the normal from the start point.
     */
    private Rectangle getCombinedBranchRect(float startCx, float startCy, Branch.AttachFace face, boolean horizontal,
                                            float branchWidth, float totalLength) {
        float w = horizontal ? totalLength : branchWidth;
        float h = horizontal ? branchWidth : totalLength;

        Vector2 normal = face.getNormal();
        float offset = totalLength / 2f;
        float cx = startCx + normal.x * offset;
        float cy = startCy + normal.y * offset;
        return new Rectangle(cx - w / 2f, cy - h / 2f, w, h);
    }

    /**
     * Branches lie horizontally only on LEFT or RIGHT faces.
     */
    private boolean shouldSpawnHorizontal(Branch supportBranch, Branch.AttachFace face) {
        return face == Branch.AttachFace.LEFT || face == Branch.AttachFace.RIGHT;
    }

    private boolean isCarryPlant(Branch.AttachFace face) {
        return face == Branch.AttachFace.TOP;
    }

    /**
     * TOP plants carry the player instead and get no impulse.
     */
    private void applyPlantImpulse(Branch.AttachFace face) {
        if (player == null || isCarryPlant(face)) {
            return;
        }

        Body body = player.getObstacle().getBody();
        if (body == null) {
            return;
        }

        Vector2 normal = face.getNormal();
        body.applyLinearImpulse(
            normal.x * PLAYER_PLANT_IMPULSE,
            normal.y * PLAYER_PLANT_IMPULSE,
            body.getWorldCenter().x,
            body.getWorldCenter().y,
            true
        );
    }

    /**
     * Teleports the player and clears horizontal velocity. A carry plant also drops any downward
     * speed, and stale ground and climb contacts are reset after the jump.
     */
    private void movePlayerToRect(Rectangle rect, boolean carryUpward) {
        if (player == null || rect == null) {
            return;
        }

        float centerX = rect.x + rect.width / 2f;
        float centerY = rect.y + rect.height / 2f;

        player.getObstacle().setPosition(centerX, centerY);
        player.getObstacle().setVX(0f);
        if (carryUpward) {
            player.getObstacle().setVY(Math.max(0f, player.getObstacle().getVY()));
        }

        Body body = player.getObstacle().getBody();
        if (body != null) {
            Vector2 velocity = body.getLinearVelocity();
            body.setLinearVelocity(0f, carryUpward ? Math.max(0f, velocity.y) : velocity.y);
            body.setTransform(centerX, centerY, body.getAngle());
        }

        player.resetGroundContacts();
        player.resetClimbableContacts();
    }

    /**
     * Moves the player just past the branch's far edge along the normal. For a positive x normal,
     * a branch right edge of 3.0 and a player x of 2.8, the shift is 0.2 + 0.04, putting the
     * player at 3.04.
     */
    private Rectangle computeSafeShiftedPlayerRect(Rectangle playerRect, Rectangle branchRect, Branch.AttachFace face) {
        Rectangle shifted = new Rectangle(playerRect);
        Vector2 normal = face.getNormal();

        if (normal.x > 0f) {
            shifted.x += (branchRect.x + branchRect.width) - playerRect.x + PLANT_PLAYER_CLEARANCE;
        } else if (normal.x < 0f) {
            shifted.x -= (playerRect.x + playerRect.width) - branchRect.x + PLANT_PLAYER_CLEARANCE;
        } else if (normal.y > 0f) {
            shifted.y += (branchRect.y + branchRect.height) - playerRect.y + PLANT_PLAYER_CLEARANCE;
        } else if (normal.y < 0f) {
            shifted.y -= (playerRect.y + playerRect.height) - branchRect.y + PLANT_PLAYER_CLEARANCE;
        }

        return shifted;
    }

    /**
     * Beyond true overlap, a 0.04-thick strip on the face-named side of the branch also counts as
     * touching the player.
     */
    private boolean branchTouchesPlayer(Rectangle branchRect, Rectangle playerRect, Branch.AttachFace face) {
        if (branchRect.overlaps(playerRect)) {
            return true;
        }

        Rectangle leadingEdge = new Rectangle(branchRect);
        float thickness = Math.max(PLANT_PLAYER_CLEARANCE, PLANT_PLAYER_CLEARANCE * 0.75f);

        switch (face) {
            case LEFT:
                leadingEdge.set(branchRect.x, branchRect.y, thickness, branchRect.height);
                break;
            case RIGHT:
                leadingEdge.set(branchRect.x + branchRect.width - thickness, branchRect.y, thickness, branchRect.height);
                break;
            case TOP:
                leadingEdge.set(branchRect.x, branchRect.y + branchRect.height - thickness, branchRect.width, thickness);
                break;
            case BOTTOM:
                leadingEdge.set(branchRect.x, branchRect.y, branchRect.width, thickness);
                break;
            default:
                break;
        }

        return leadingEdge.overlaps(playerRect);
    }

    /**
     * Probes a strip 0.04 tall centered on the player's bottom edge, inset 0.08 on each side. A
     * player width of 0.5 gives a probe width of 0.34. Any surface or branch in it counts as
     * support.
     */
    private boolean wouldLoseGroundSupport(Rectangle playerRect) {
        float sampleX = playerRect.x + PLAYER_SUPPORT_MARGIN;
        float sampleWidth = Math.max(PLANT_OVERLAP_EPSILON, playerRect.width - PLAYER_SUPPORT_MARGIN * 2f);
        float sampleY = playerRect.y - 0.02f;

        Rectangle supportProbe = new Rectangle(sampleX, sampleY, sampleWidth, 0.04f);

        for (Surface surface : surfaces) {
            if (getObstacleRect(surface).overlaps(supportProbe)) {
                return false;
            }
        }

        for (Branch branch : activeBranches) {
            if (getObstacleRect(branch).overlaps(supportProbe)) {
                return false;
            }
        }

        return true;
    }

    private boolean overlapsSolid(Rectangle rect) {
        return overlapsSolid(rect, null);
    }

    /**
     * Shrinks the rectangle by 0.01 per side first, so merely touching edges does not count as
     * overlap.
     */
    private boolean overlapsSolid(Rectangle rect, Branch ignoredBranch) {
        Rectangle probe = shrinkRect(rect, PLANT_OVERLAP_EPSILON);

        for (Surface surface : surfaces) {
            if (getObstacleRect(surface).overlaps(probe)) {
                return true;
            }
        }

        for (Branch branch : activeBranches) {
            if (branch == ignoredBranch) {
                continue;
            }
            if (getObstacleRect(branch).overlaps(probe)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A rectangle too thin to shrink is returned as an unchanged copy.
     */
    private Rectangle shrinkRect(Rectangle rect, float amount) {
        if (rect.width <= amount * 2f || rect.height <= amount * 2f) {
            return new Rectangle(rect);
        }
        return new Rectangle(rect.x + amount, rect.y + amount, rect.width - amount * 2f, rect.height - amount * 2f);
    }

    private Rectangle getObstacleRect(Surface surface) {
        return new Rectangle(
            surface.getObstacle().getX() - surface.getObstacle().getWidth() / 2f,
            surface.getObstacle().getY() - surface.getObstacle().getHeight() / 2f,
            surface.getObstacle().getWidth(),
            surface.getObstacle().getHeight()
        );
    }

    /**
     * Uses the branch's own width and height around the obstacle center.
     */
    private Rectangle getObstacleRect(Branch branch) {
        return new Rectangle(
            branch.getObstacle().getX() - branch.getWidth() / 2f,
            branch.getObstacle().getY() - branch.getHeight() / 2f,
            branch.getWidth(),
            branch.getHeight()
        );
    }

    /**
     * Edges equal to the bounds still count as inside.
     */
    private boolean isRectWithinBounds(Rectangle rect) {
        return rect.x >= bounds.x
            && rect.y >= bounds.y
            && rect.x + rect.width <= bounds.x + bounds.width
            && rect.y + rect.height <= bounds.y + bounds.height;
    }

    /**
     * Null when no player is set, in which case placement checks skip the player tests.
     */
    private Rectangle getPlayerRect() {
        if (player == null) {
            return null;
        }

        float width = player.getWidth();
        float height = player.getHeight();
        float x = player.getObstacle().getX() - width / 2f;
        float y = player.getObstacle().getY() - height / 2f;
        return new Rectangle(x, y, width, height);
    }

    /**
     * Assumes axis-aligned quads of x, y pairs whose entries 0, 1 and 2 hold min-x, min-y and
     * max-x, and whose entry 5 (vertex 2's y) holds max-y.
     */
    private Branch createBranchFromPolygon(float[] pts, boolean horizontal) {
        float minX = pts[0];
        float minY = pts[1];
        float maxX = pts[2];
        float maxY = pts[5];

        float w = maxX - minX;
        float h = maxY - minY;
        float cx = (minX + maxX) / 2f;
        float cy = (minY + maxY) / 2f;

        // Gets the plain branch texture first; callers then replace it through applyGnawTexture.
        Branch b = new Branch(cx, cy, w, h, horizontal, 1f, branchData);
        if (branchTex != null) b.setTexture(branchTex);
        return b;
    }

    /** Pixel art: nearest-neighbor filtering (no smoothing / bilinear blur). */
    private void setNearest(Texture tex) {
        if (tex != null) {
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
    }

    /** Set piece-specific gnaw texture; fall back to base texture plus half flag when missing. */
    private void applyGnawTexture(Branch branch, Texture gnawPieceTexture, boolean tipHalfFallback) {
        if (branch == null) return;
        if (gnawPieceTexture != null) {
            branch.setTexture(gnawPieceTexture);
            return;
        }
        if (branchTex != null) {
            branch.setTexture(branchTex);
            branch.setTextureHalf(tipHalfFallback);
        }
    }
}
