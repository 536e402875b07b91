/*
 * Models a branch as a static box body that can be gnawed, linked to a parent and children, and
 * animated as a spring. The constructor fixes the box, the base mesh size and the corner points.
 * Setters record the support face, parent, children, joint and attachment point. The trigger
 * methods start animation states through enterState, and update advances frames by rewriting mesh
 * texture coordinates. draw renders the mesh rotated by the support face. The polygon helpers
 * compute split or fallen shapes from the corners captured at construction.
 */
package root.gameplay.objects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.utils.JsonValue;

import edu.nornedor.gdiac.assets.ParserUtils;
import edu.nornedor.gdiac.graphics.SpriteBatch;
import edu.nornedor.gdiac.physics2.BoxObstacle;
import edu.nornedor.gdiac.physics2.ObstacleSprite;

import java.util.ArrayList;
import java.util.List;

public class Branch extends ObstacleSprite {
    /**
     * setSupportFace sets this to true when the face is LEFT and overwrites any value set earlier
     * through the setter.
     */
    private boolean attachedOnRight;
    /**
     * setSupportFace sets this to true when the face is BOTTOM. supportsMidGnaw rejects mid gnaws
     * whenever it is true.
     */
    private boolean attachedOnCeiling;
    public enum AttachFace {
        LEFT(-1f, 0f),
        RIGHT(1f, 0f),
        TOP(0f, 1f),
        BOTTOM(0f, -1f);

        /**
         * This is the unit outward direction of the face. getNormal returns this same instance on
         * every call, so it is shared by all callers.
         */
        private final Vector2 normal;

        AttachFace(float x, float y) {
            this.normal = new Vector2(x, y);
        }

        public Vector2 getNormal() {
            return normal;
        }

        public boolean isLeftRight() {
            return this == LEFT || this == RIGHT;
        }

        public boolean isTopBottom() {
            return this == TOP || this == BOTTOM;
        }
    }

    private boolean hasBeenGnawed = false;
    private Button linkedTrigger;

    private float width;
    private float height;
    private boolean horizontal;
    /**
     * Holds the box corners in physics units, ordered (minX,minY), (maxX,minY), (maxX,maxY),
     * (minX,maxY). The polygon helpers read indices 0, 1, 2 and 5. It is computed once from the
     * constructor's center and is not updated if the body moves.
     */
    private float[] cornerPts;

    public enum GnawKind {
        DANGLE_DOWN,
        DANGLE_TO_SIDE,
        FALL_DOWN,
        FALL_TO_SIDE
    }

    public enum AnimState { IDLE, STEP, BOUNCE, FELLED }

    /**
     * When false, triggerStep and triggerBounce do nothing.
     */
    private boolean isSpring = false;

    /**
     * These offsets are in physics units; draw multiplies them by physicsUnits.
     */
    private float visualOffsetX = 0f;
    private float visualOffsetY = 0f;
    private boolean overrideTextureRotation = false;
    private float textureRotationOverride = 0f;
    private boolean flipTextureX = false;
    /**
     * This is the unscaled mesh size in drawing units, with width and height swapped for
     * horizontal branches. setVisualMeshScale always scales from it, so scaling never compounds.
     */
    private float meshBaseW = 0f;
    private float meshBaseH = 0f;

    /**
     * null means no face is set. Texture rotation is then 0 and supportsMidGnaw does not rule out
     * a vertical branch on the face's account.
     */
    private AttachFace supportFace;

    private Branch supportParent;
    private final List<Branch> attachedChildren = new ArrayList<>();
    private Joint jointToParent;
    private final Vector2 attachmentPoint = new Vector2();

    private AnimState animState = AnimState.IDLE;
    private float   animTimer   = 0f;
    private int     animFrame   = 0;

    private Texture idleTex;
    private int     idleFrames;
    private float   idleFrameDuration;

    private Texture stepTex;
    private int     stepFrames;
    private float   stepFrameDuration;

    private Texture bounceTex;
    private int     bounceFrames;
    private float   bounceFrameDuration;

    private Texture felledTex;
    private int     felledFrames;
    private float   felledFrameDuration;


    public Branch(float x, float y, float w, float h,
                  boolean horizontal, float units, JsonValue settings) {
        width        = w;
        height       = h;
        this.horizontal = horizontal;
        linkedTrigger   = null;

        obstacle = new BoxObstacle(x, y, w, h);
        obstacle.setBodyType(BodyDef.BodyType.StaticBody);
        obstacle.setDensity(   settings.getFloat("density",     0));
        obstacle.setFriction(  settings.getFloat("friction",    0));
        obstacle.setRestitution(settings.getFloat("restitution",0));
        obstacle.setPhysicsUnits(units);
        obstacle.setUserData(this);
        obstacle.setName("branch");

        if (settings.has("debug")) {
            debug = ParserUtils.parseColor(settings.get("debug"), Color.WHITE);
        }

        float drawW = w * units;
        float drawH = h * units;
        // The mesh is laid out vertically even for horizontal branches. For w=4, h=1 and units 32
        // it is 32 wide and 128 tall, so a 90 or 270 degree texture rotation in draw lines it up
        // with the 128x32 body.
        if (horizontal) {
            meshBaseW = drawH;
            meshBaseH = drawW;
        } else {
            meshBaseW = drawW;
            meshBaseH = drawH;
        }

        mesh.set(-meshBaseW / 2f, -meshBaseH / 2f, meshBaseW, meshBaseH);

        // Corners come from the construction-time center and half extents. For example, x=2, y=3,
        // w=1, h=4 gives x 1.5..2.5 and y 1..5.
        float minX = x - w / 2f, maxX = x + w / 2f;
        float minY = y - h / 2f, maxY = y + h / 2f;
        cornerPts  = new float[]{minX, minY, maxX, minY, maxX, maxY, minX, maxY};
    }



    public boolean hasBeenGnawed()          { return hasBeenGnawed; }
    public boolean isSpring()               { return isSpring; }
    public void setSpring(boolean isSpring) { this.isSpring = isSpring; }
    public void setGnawed(boolean gnawed) { this.hasBeenGnawed = gnawed; }

    public void setAttachedOnRight(boolean val) {
        this.attachedOnRight = val;
    }

    public boolean isAttachedOnRight() {
        return this.attachedOnRight;
    }

    public void setAttachedOnCeiling(boolean val) {
        this.attachedOnCeiling = val;
    }

    public boolean isAttachedOnCeiling() {
        return this.attachedOnCeiling;
    }
    public float getVelocityX() {
        return obstacle.getVX();
    }

    public float getVelocityY() {
        return obstacle.getVY();
    }

    /**
     * This keeps the face and both flags consistent. Calling setAttachedOnRight or
     * setAttachedOnCeiling afterwards can make them disagree.
     */
    public void setSupportFace(AttachFace face) {
        this.supportFace = face;
        this.attachedOnRight = (face == AttachFace.LEFT);
        this.attachedOnCeiling = (face == AttachFace.BOTTOM);
    }

    public AttachFace getSupportFace() {
        return supportFace;
    }

    public void setSupportParent(Branch parent) {
        this.supportParent = parent;
    }

    public Branch getSupportParent() {
        return supportParent;
    }

    public boolean isSupportedByBranch() {
        return supportParent != null;
    }

    public void addAttachedChild(Branch child) {
        // A child already in the list is not added a second time.
        if (!attachedChildren.contains(child)) {
            attachedChildren.add(child);
        }
    }

    public void removeAttachedChild(Branch child) {
        attachedChildren.remove(child);
    }

    /**
     * This returns the live list, so changes a caller makes show up here.
     */
    public List<Branch> getAttachedChildren() {
        return attachedChildren;
    }

    public boolean hasAttachedChildren() {
        return !attachedChildren.isEmpty();
    }

    public void setJointToParent(Joint joint) {
        this.jointToParent = joint;
    }

    public Joint getJointToParent() {
        return jointToParent;
    }

    public void setAttachmentPoint(Vector2 point) {
        // The point is copied into this branch's own vector, and getAttachmentPoint returns that
        // internal vector.
        this.attachmentPoint.set(point);
    }

    public Vector2 getAttachmentPoint() {
        return attachmentPoint;
    }

    /**
     * This is false once gnawed, before the body exists, and after the body is no longer static.
     */
    public boolean canBeGnawed() {
        return !hasBeenGnawed()
                && obstacle.getBody() != null
                && obstacle.getBody().getType() == BodyDef.BodyType.StaticBody;
    }

    /**
     * Because setSupportFace(BOTTOM) also sets attachedOnCeiling, a vertical branch reaches the
     * last line as true only for TOP, unless the ceiling flag was cleared afterwards.
     */
    public boolean supportsMidGnaw() {
        if (horizontal) return false;
        if (attachedOnCeiling) return false;
        if (supportFace == null) return true;
        return supportFace.isTopBottom();
    }

    public boolean hasLinkedTrigger()           { return linkedTrigger != null; }
    public Button  getLinkedTrigger()           { return linkedTrigger; }
    public void    setLinkedTrigger(Button btn) { this.linkedTrigger = btn; }

    public float   getWidth()     { return width; }
    public float   getHeight()    { return height; }
    public boolean isHorizontal() { return horizontal; }
    public float[] getCornerPts() { return cornerPts; }


    @Override
    public void setTexture(Texture tex) {
        sprite.set(tex, 1, 1);
    }

    public void setVisualOffset(float x, float y) {
        this.visualOffsetX = x;
        this.visualOffsetY = y;
    }

    public void setTextureRotation(float degrees) {
        this.overrideTextureRotation = true;
        this.textureRotationOverride = degrees;
    }

    public void setFlipTextureX(boolean v) {
        this.flipTextureX = v;
    }

    public void setVisualMeshScale(float scaleX, float scaleY) {
        // Each scale is clamped to at least 0.1 and applied to the base size, centered. For a
        // 32x128 base, scale (1.5, 1) gives a 48x128 mesh.
        float sx = Math.max(0.1f, scaleX);
        float sy = Math.max(0.1f, scaleY);
        mesh.set(
            -meshBaseW * sx / 2f,
            -meshBaseH * sy / 2f,
            meshBaseW * sx,
            meshBaseH * sy
        );
    }

    /**
     * Sizes the mesh to the texture's pixel size divided by physicsUnits, a size in world units,
     * kept in drawing units like the rest of the mesh; a null texture leaves the mesh unchanged.
     */
    public void setVisualMeshToTextureSize(Texture tex, float physicsUnits) {
        if (tex == null) return;
        // For a 256-pixel-wide texture, physicsUnits 64 and an obstacle scale of 32: 256/64 = 4
        // world units, times 32 gives 128 drawing units.
        float w = tex.getWidth() / physicsUnits * obstacle.getPhysicsUnits();
        float h = tex.getHeight() / physicsUnits * obstacle.getPhysicsUnits();
        mesh.set(-w/2f, -h/2f, w, h);
    }


    /**
     * Each texture is a horizontal strip of frames. Duration is the time per frame, in the same
     * units as the dt passed to update.
     */
    public void setIdleAnim(Texture tex, int frames, float duration) {
        this.idleTex = tex; this.idleFrames = frames; this.idleFrameDuration = duration;
    }
    public void setStepAnim(Texture tex, int frames, float duration) {
        this.stepTex = tex; this.stepFrames = frames; this.stepFrameDuration = duration;
    }
    public void setBounceAnim(Texture tex, int frames, float duration) {
        this.bounceTex = tex; this.bounceFrames = frames; this.bounceFrameDuration = duration;
    }
    public void setFelledAnim(Texture tex, int frames, float duration) {
        this.felledTex = tex; this.felledFrames = frames; this.felledFrameDuration = duration;
    }

    public void triggerStep() {
        // Only springs with a loaded step strip react. Calling this again restarts the animation
        // from frame 0.
        if (!isSpring || stepTex == null || stepFrames <= 0) return;
        enterState(AnimState.STEP);
    }

    public void triggerBounce() {
        if (!isSpring || bounceTex == null || bounceFrames <= 0) return;
        enterState(AnimState.BOUNCE);
    }

    public void triggerFelled() {
        // Unlike step and bounce, this does not require isSpring.
        if (felledTex == null || felledFrames <= 0) return;
        enterState(AnimState.FELLED);
    }

    public void enterIdleState() { enterState(AnimState.IDLE); }

    /**
     * This resets the frame and timer. STEP, BOUNCE and FELLED use their textures without null
     * checks and rely on the trigger methods to check them first. If IDLE has no idle strip, the
     * sprite and texture coordinates from the previous state stay on screen.
     */
    private void enterState(AnimState next) {
        animState = next;
        animFrame = 0;
        animTimer = 0f;
        switch (next) {
            case IDLE:
                if (idleTex != null && idleFrames > 0) {
                    sprite.set(idleTex, 1, 1);
                    setAnimFrame(0, idleFrames);
                }
                break;
            case STEP:
                sprite.set(stepTex, 1, 1);
                setAnimFrame(0, stepFrames);
                break;
            case BOUNCE:
                sprite.set(bounceTex, 1, 1);
                setAnimFrame(0, bounceFrames);
                break;
            case FELLED:
                sprite.set(felledTex, 1, 1);
                setAnimFrame(0, felledFrames);
                break;
        }
    }

    /**
     * This selects frame frame of totalFrames across the strip's full height. For frame 2 of 4, u
     * runs from 0.5 to 0.75. When flipTextureX is set, the u values are swapped between the left
     * and right vertices.
     */
    private void setAnimFrame(int frame, int totalFrames) {
        if (totalFrames <= 0) return;
        float uLeft  = (float) frame       / totalFrames;
        float uRight = (float) (frame + 1) / totalFrames;
        if (flipTextureX) {
            mesh.setTextureCoord(0, uRight, 1f);
            mesh.setTextureCoord(1, uLeft,  1f);
            mesh.setTextureCoord(2, uLeft,  0f);
            mesh.setTextureCoord(3, uRight, 0f);
        } else {
            mesh.setTextureCoord(0, uLeft,  1f);
            mesh.setTextureCoord(1, uRight, 1f);
            mesh.setTextureCoord(2, uRight, 0f);
            mesh.setTextureCoord(3, uLeft,  0f);
        }
    }

    @Override
    public void update(float dt) {
        switch (animState) {

            case IDLE:
                // An idle strip with zero or one frame is never advanced.
                if (idleTex == null || idleFrames <= 1) return;
                animTimer += dt;
                // At most one frame advances per call, and any leftover time carries over in
                // animTimer.
                if (animTimer >= idleFrameDuration) {
                    animTimer -= idleFrameDuration;
                    // The idle animation wraps to loop.
                    animFrame  = (animFrame + 1) % idleFrames;
                    setAnimFrame(animFrame, idleFrames);
                }
                break;

            case STEP:
                animTimer += dt;
                if (animTimer >= stepFrameDuration) {
                    animTimer -= stepFrameDuration;
                    animFrame++;
                    // Step plays once. With 3 frames, the third elapsed interval makes animFrame
                    // 3, which switches to IDLE.
                    if (animFrame >= stepFrames) {
                        enterState(AnimState.IDLE);
                    } else {
                        setAnimFrame(animFrame, stepFrames);
                    }
                }
                break;

            case BOUNCE:
                animTimer += dt;
                if (animTimer >= bounceFrameDuration) {
                    animTimer -= bounceFrameDuration;
                    animFrame++;
                    // Bounce plays once and then returns to IDLE, the same way step does.
                    if (animFrame >= bounceFrames) {
                        enterState(AnimState.IDLE);
                    } else {
                        setAnimFrame(animFrame, bounceFrames);
                    }
                }
                break;

            case FELLED:
                animTimer += dt;
                if (animTimer >= felledFrameDuration) {
                    animTimer -= felledFrameDuration;
                    // Felled stops on its last frame. The timer keeps wrapping, but the frame no
                    // longer changes.
                    if (animFrame < felledFrames - 1) {
                        animFrame++;
                        setAnimFrame(animFrame, felledFrames);
                    }
                }
                break;
        }
    }

    private float getTextureRotation() {
        if (overrideTextureRotation) return textureRotationOverride;
        if (supportFace == null) return 0f;
        // LEFT gives 90, RIGHT 270, TOP 0 and BOTTOM 180 degrees. An explicit setTextureRotation
        // takes precedence over the face.
        switch (supportFace) {
            case LEFT:  return 90f;
            case RIGHT: return 270f;
            case TOP:   return 0f;
            case BOTTOM:return 180f;
            default:    return 0f;
        }
    }


    @Override
    public void draw(SpriteBatch batch) {
        if (obstacle == null || mesh == null) return;

        float x = obstacle.getX();
        float y = obstacle.getY();
        float angle = obstacle.getAngle();
        float physicsUnits = obstacle.getPhysicsUnits();

        // The mesh is rotated about its own center (body angle, then texture rotation) before
        // preTranslate moves it to the body position in drawing units. Translating first would
        // make it orbit the origin.
        transform.idt();
        transform.preRotate((float)(angle * 180.0f / Math.PI));
        transform.preRotate(getTextureRotation());
        transform.preTranslate((x + visualOffsetX) * physicsUnits, (y + visualOffsetY) * physicsUnits);
        batch.setTextureRegion(sprite);
        batch.drawMesh(mesh, transform, false);
        batch.setTexture(null);
    }


    public void setTextureSlice(int segmentIndex, int totalSegments) {
        if (totalSegments <= 0) return;

        // This cuts the texture into totalSegments bands along v, taking the full u range. With 2
        // segments, index 0 covers v 0.5..1 and index 1 covers v 0..0.5.
        float sliceHeight = 1.0f / totalSegments;

        float vBottom = 1.0f - (segmentIndex + 1) * sliceHeight;
        float vTop    = 1.0f - (segmentIndex * sliceHeight);

        // This replaces any animation frame or flip in the texture coordinates, and a later
        // setAnimFrame call from update or enterState will overwrite it.
        mesh.setTextureCoord(0, 0, vTop);
        mesh.setTextureCoord(1, 1, vTop);
        mesh.setTextureCoord(2, 1, vBottom);
        mesh.setTextureCoord(3, 0, vBottom);
    }

    public void setTextureHalf(boolean topHalf) {
        // true selects segment 1 of 2, which is v 0..0.5.
        setTextureSlice(topHalf ? 1 : 0, 2);
    }


    public GnawKind classifyGnaw(String gnawType) {
        // Only the exact string "mid" counts as a mid gnaw, and gnawType must not be null. Any
        // other value is an end gnaw.
        if (gnawType.equals("mid")) {
            return isHorizontal()
                    ? GnawKind.DANGLE_DOWN
                    : GnawKind.DANGLE_TO_SIDE;
        } else {
            if (isHorizontal()) return GnawKind.FALL_DOWN;
            // A vertical branch gets FALL_TO_SIDE whether or not it is ceiling-attached.
            if (isAttachedOnCeiling()) return GnawKind.FALL_TO_SIDE;
            return GnawKind.FALL_TO_SIDE;
        }
    }

    public float[][] getChopPolygons(float chopT, boolean avatarOnRight) {
        float minX = cornerPts[0], minY = cornerPts[1];
        float maxX = cornerPts[2];
        float maxY = cornerPts[5];
        float fullWidth  = maxX - minX;
        float fullHeight = maxY - minY;

        // chopT is the fraction of the height, measured from the bottom, where the cut is made.
        // The part below stays as lowerPts.
        float splitY = minY + fullHeight * chopT;

        float[] lowerPts = {minX, minY,   maxX, minY,   maxX, splitY,   minX, splitY};

        // The cut-off upper part is laid on its side: pW (its old height) wide and pH (the old
        // width) tall. It sits on the split line, flush with the side that avatarOnRight names.
        // For x 0..1, y 0..4 and chopT 0.25, the piece on the right is x -2..1, y 1..2.
        float pW = maxY - splitY;
        float pH = fullWidth;
        float[] fallPts;
        if (avatarOnRight) {
            fallPts = new float[]{maxX - pW, splitY,  maxX, splitY,  maxX, splitY + pH, maxX - pW, splitY + pH};
        } else {
            fallPts = new float[]{minX,      splitY,  minX + pW, splitY,  minX + pW, splitY + pH,  minX, splitY + pH};
        }

        return new float[][]{lowerPts, fallPts};
    }

    public float[] getFallenPolygon(boolean avatarOnRight) {
        float minX = cornerPts[0], minY = cornerPts[1];
        float maxX = cornerPts[2];
        float w = maxX - minX, h = cornerPts[5] - minY;

        // The whole branch is turned on its side (h wide, w tall) and sits on minY, flush with the
        // side that avatarOnRight names. A 1x4 box at x 0..1 becomes x -3..1 on the right.
        if (avatarOnRight) {
            return new float[]{maxX - h, minY, maxX, minY, maxX, minY + w, maxX - h, minY + w};
        } else {
            return new float[]{minX, minY, minX + h, minY, minX + h, minY + w, minX, minY + w};
        }
    }

    public float[][] getHorizontalSplitPolygons(boolean dangleRight) {
        float minX = cornerPts[0], minY = cornerPts[1];
        float maxX = cornerPts[2];
        float maxY = cornerPts[5];
        float w = maxX - minX, h = maxY - minY;
        // Keeps the half opposite the side that dangleRight names and hangs the other half below
        // it, rotated: h wide and w/2 deep.
        float midX = (minX + maxX) / 2f;

        float[] basePts;
        float[] dangPts;

        if (dangleRight) {
            basePts = new float[]{minX, minY, midX, minY, midX, maxY, minX, maxY};
            float depth = w / 2f;
            // For x 0..4, y 0..1 and dangleRight, the kept half is x 0..2 and the dangling piece
            // is x 2..3, y -2..0.
            dangPts = new float[]{midX, minY - depth, midX + h, minY - depth, midX + h, minY, midX, minY};
        } else {
            basePts = new float[]{midX, minY, maxX, minY, maxX, maxY, midX, maxY};
            float depth = w / 2f;
            dangPts = new float[]{midX - h, minY - depth, midX, minY - depth, midX, minY, midX - h, minY};
        }

        return new float[][]{basePts, dangPts};
    }

    public float[][] getVerticalSplitPolygons(boolean dangleRight, boolean isCeilingAttached) {
        float minX = cornerPts[0], minY = cornerPts[1];
        float maxX = cornerPts[2];
        float maxY = cornerPts[5];
        float w = maxX - minX, h = maxY - minY;
        float midY = (minY + maxY) / 2f;

        float[] basePts;
        float[] dangPts;

        // The dangling piece is long horizontally and thin vertically.
        float ext = w;        // vertical extent of the dangling piece
        float thick = h / 2f; // horizontal extent of the dangling piece

        // A ceiling branch keeps its upper half with the piece hanging downward; otherwise the
        // lower half stays and the piece points upward, outside the side that dangleRight names.
        if (isCeilingAttached) {
            // For x 0..1 and y 0..4: midY=2, ext=1, thick=2. A ceiling branch dangling right keeps
            // y 2..4 and gets a piece at x 1..3, y 1..2.
            basePts = new float[]{minX, midY, maxX, midY, maxX, maxY, minX, maxY};
            if (dangleRight) {
                dangPts = new float[]{maxX,   midY - ext,  maxX + thick, midY - ext,  maxX + thick, midY,      maxX,   midY};
            } else {
                dangPts = new float[]{minX - thick, midY - ext,  minX,   midY - ext,  minX,   midY,      minX - thick, midY};
            }
        } else {
            // With the same numbers and no ceiling attachment, the branch keeps y 0..2 and a
            // right-side piece sits at x 1..3, y 2..3.
            basePts = new float[]{minX, minY, maxX, minY, maxX, midY, minX, midY};
            if (dangleRight) {
                dangPts = new float[]{maxX,   midY,  maxX + thick, midY,  maxX + thick, midY + ext, maxX,   midY + ext};
            } else {
                dangPts = new float[]{minX - thick, midY,  minX,   midY,  minX,   midY + ext,  minX - thick, midY + ext};
            }
        }

        return new float[][]{basePts, dangPts};
    }
}
