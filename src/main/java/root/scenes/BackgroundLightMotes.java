/*
 * Animates a fixed pool of light motes over a level map. The constructor cuts a sprite strip into
 * frames and places each mote in its own horizontal band inside an inset rectangle. It also
 * randomizes each mote's animation, bob and drift settings, all held in parallel arrays indexed by
 * mote. update advances a shared clock and moves each mote toward smaller x and y, wrapping it
 * back into the inset rectangle; draw reads the same arrays and clock to compute each mote's bob
 * offset and frame. On unusable constructor input every array stays null, isReady returns false,
 * and update and draw do nothing.
 */
package root.scenes;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;

import edu.nornedor.gdiac.graphics.SpriteBatch;

/**
 * Floating light specks drawn behind the level. They spawn inside the map bounds,
 * drift slowly at a constant velocity (scaled per mote) with a gentle bob, and are
 * drawn with additive blending via {@link SpriteBatch#setBlendFunction}.
 * When a particle reaches a map edge it wraps to the opposite edge.
 */
public final class BackgroundLightMotes {

    /**
     * Frames are cut left to right at x = i * 32, y = 0, so the strip must be at least 320 px wide
     * and 32 px tall.
     */
    private static final int FRAME_COUNT = 10;
    private static final int FRAME_W = 32;
    private static final int FRAME_H = 32;
    /** Seconds per animation frame. */
    private static final float FRAME_DURATION = 0.22f;

    /**
     * Also sets how many horizontal bands the spawn area is split into.
     */
    private static final int NUM_MOTES = 28;

    /** Scale applied to a frame's world size; per mote scaled by {@link #sizeMul}. */
    private static final float SIZE_FRAC_OF_TILE = 0.38f;

    /**
     * Amplitude in world units of the sine bob added at draw time; the stored position never
     * includes it.
     */
    private static final float BOB_WORLD = 0.06f;

    /** Base drift velocity, scaled per mote by {@link #driftMul}. */
    private static final float DRIFT_VX = -0.016f;
    /**
     * World units per second; with driftMul 1 a mote moves 0.016 units along x each second.
     */
    private static final float DRIFT_VY = -0.013f;

    private final TextureRegion[] frames;
    /**
     * Unbobbed mote centers in world units, kept inside the wrap bounds by update.
     */
    private final float[] mx;
    private final float[] my;
    /**
     * Frame offset in [0, 40) added to each mote's frame time so motes do not flicker in step.
     */
    private final float[] framePhase;

    /**
     * Divides the per-frame duration, so smaller values animate faster: 0.55 gives about 0.121 s
     * per frame.
     */
    private final float[] animSpeedMul;
    private final float[] bobPhase;
    private final float[] bobSpeed;
    private final float[] sizeMul;
    private final float[] driftMul;

    /**
     * Base side length in world units before sizeMul; with tilePixels 32 it is (32 / 32) * 0.38 =
     * 0.38.
     */
    private final float drawSize;

    /**
     * Inset rectangle used both for spawning and for wrapping.
     */
    private final float wrapMinX;
    private final float wrapMaxX;
    private final float wrapMinY;
    private final float wrapMaxY;

    /**
     * Shared animation clock, seeded in [0, 12) so bob and frames start at different points each
     * time.
     */
    private float elapsed;

    /**
     * @param sheet   horizontal strip: 10 frames × 32×32 px
     * @param mapBounds  world rectangle the motes spawn in and wrap within
     * @param tilePixels pixels per world unit
     */
    public BackgroundLightMotes(Texture sheet, Rectangle mapBounds, int tilePixels) {
        // Bad input leaves every final field null or zero, which isReady reports as not ready.
        if (sheet == null || mapBounds == null || mapBounds.width <= 0f || mapBounds.height <= 0f) {
            frames = null;
            mx = my = framePhase = animSpeedMul = bobPhase = bobSpeed = sizeMul = driftMul = null;
            drawSize = 0f;
            wrapMinX = wrapMaxX = wrapMinY = wrapMaxY = 0f;
            return;
        }
        this.frames = new TextureRegion[FRAME_COUNT];
        for (int i = 0; i < FRAME_COUNT; i++) {
            frames[i] = new TextureRegion(sheet, i * FRAME_W, 0, FRAME_W, FRAME_H);
        }
        // Clamped to 1 so a zero or negative size cannot divide by zero or flip the draw size.
        float tilePx = Math.max(tilePixels, 1);
        drawSize = (FRAME_W / tilePx) * SIZE_FRAC_OF_TILE;

        mx = new float[NUM_MOTES];
        my = new float[NUM_MOTES];
        framePhase = new float[NUM_MOTES];
        animSpeedMul = new float[NUM_MOTES];
        bobPhase = new float[NUM_MOTES];
        bobSpeed = new float[NUM_MOTES];
        sizeMul = new float[NUM_MOTES];
        driftMul = new float[NUM_MOTES];

        // Inset of at least 0.85 units; with drawSize 0.38 it is max(0.475, 0.85) = 0.85, so a map
        // spanning x 0 to 10 spawns in [0.85, 9.15].
        float margin = Math.max(drawSize * 1.25f, 0.85f);
        float minX = mapBounds.x + margin;
        float maxX = mapBounds.x + mapBounds.width - margin;
        float minY = mapBounds.y + margin;
        float maxY = mapBounds.y + mapBounds.height - margin;
        // When the map is too small for the inset on an axis, that axis falls back to the full map
        // extent.
        if (maxY <= minY) {
            minY = mapBounds.y;
            maxY = mapBounds.y + mapBounds.height;
        }
        if (maxX <= minX) {
            minX = mapBounds.x;
            maxX = mapBounds.x + mapBounds.width;
        }
        wrapMinX = minX;
        wrapMaxX = maxX;
        wrapMinY = minY;
        wrapMaxY = maxY;

        // The floor keeps the band height positive so each band still has an order.
        float spanY = Math.max(maxY - minY, 0.0001f);
        float slice = spanY / NUM_MOTES;
        // Mote i takes band i, and its y comes from the band's inner 8%–92%; with spanY 28, mote 3
        // lands in [minY + 3.08, minY + 3.92].
        for (int i = 0; i < NUM_MOTES; i++) {
            float yBandLo = minY + slice * i;
            float yBandHi = minY + slice * (i + 1f);
            float innerLo = MathUtils.lerp(yBandLo, yBandHi, 0.08f);
            float innerHi = MathUtils.lerp(yBandLo, yBandHi, 0.92f);
            my[i] = MathUtils.random(innerLo, innerHi);
            mx[i] = MathUtils.random(minX, maxX);
            framePhase[i] = MathUtils.random(0f, FRAME_COUNT * 4f);
            animSpeedMul[i] = MathUtils.random(0.55f, 1.45f);
            bobPhase[i] = MathUtils.random(MathUtils.PI2);
            bobSpeed[i] = MathUtils.random(0.35f, 1.05f);
            sizeMul[i] = MathUtils.random(0.75f, 1.2f);
            driftMul[i] = MathUtils.random(0.82f, 1.18f);
        }
        // Swaps x and y with the same index, so each (x, y) pair stays intact and only its owning
        // index changes.
        shufflePositions(mx, my);
        elapsed = MathUtils.random(0f, 12f);
    }

    public boolean isReady() {
        return frames != null;
    }

    public void update(float dt) {
        if (!isReady()) {
            return;
        }
        elapsed += dt;
        // The floor keeps each wrap step nonzero so the loops below always end.
        float spanX = Math.max(wrapMaxX - wrapMinX, 0.0001f);
        float spanY = Math.max(wrapMaxY - wrapMinY, 0.0001f);
        for (int i = 0; i < NUM_MOTES; i++) {
            float m = driftMul[i];
            mx[i] += DRIFT_VX * m * dt;
            my[i] += DRIFT_VY * m * dt;

            // Loops rather than single checks so a large dt that moves a mote more than one span
            // still lands inside the bounds.
            while (mx[i] < wrapMinX) {
                mx[i] += spanX;
            }
            while (mx[i] > wrapMaxX) {
                mx[i] -= spanX;
            }
            while (my[i] < wrapMinY) {
                my[i] += spanY;
            }
            while (my[i] > wrapMaxY) {
                my[i] -= spanY;
            }
        }
    }

    public void draw(SpriteBatch batch, OrthographicCamera camera) {
        if (!isReady() || batch == null || camera == null) {
            return;
        }
        // Visible area padded by the mote size plus 2 units so motes at the view edge are not
        // culled early.
        float halfW = camera.viewportWidth / 2f + drawSize + 2f;
        float halfH = camera.viewportHeight / 2f + drawSize + 2f;
        float cx = camera.position.x;
        float cy = camera.position.y;
        float left = cx - halfW;
        float right = cx + halfW;
        float bottom = cy - halfH;
        float top = cy + halfH;

        // Blend state and tint are captured as plain values before they are changed, for restoring
        // at the end.
        int bfSrc = batch.getBlendSrcFunc();
        int bfDst = batch.getBlendDstFunc();
        Color bc = batch.getColor();
        float obr = bc.r;
        float obg = bc.g;
        float obb = bc.b;
        float oba = bc.a;

        // Additive blending adds each mote's color to what is behind it, so motes only brighten
        // the scene.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        batch.setColor(1f, 0.95f, 0.72f, 0.82f);

        for (int i = 0; i < NUM_MOTES; i++) {
            float x = mx[i];
            float w = drawSize * sizeMul[i];
            // Bob frequency is 1.1 * bobSpeed, about 0.385 to 1.155 radians per second.
            float y = my[i] + MathUtils.sin(elapsed * (1.1f * bobSpeed[i]) + bobPhase[i]) * BOB_WORLD;
            float hw = w / 2f;
            if (x + hw < left || x - hw > right || y + hw < bottom || y - hw > top) {
                continue;
            }
            // Example: elapsed 2, animSpeedMul 1, framePhase 5 gives 2 / 0.22 ≈ 9.09 + 5 = 14.09,
            // floored to 14, frame 4.
            float ftime = elapsed / (FRAME_DURATION * animSpeedMul[i]) + framePhase[i];
            // floorMod keeps the index within 0 to 9.
            int fi = Math.floorMod((int) Math.floor(ftime), FRAME_COUNT);
            TextureRegion region = frames[fi];
            batch.draw(region, x - hw, y - hw, w, w);
        }

        // Restores the saved state so later batch draws are unaffected.
        batch.setBlendFunction(bfSrc, bfDst);
        batch.setColor(obr, obg, obb, oba);
    }

    /**
     * Fisher–Yates shuffle applied to both arrays in lockstep.
     */
    private static void shufflePositions(float[] xs, float[] ys) {
        for (int i = xs.length - 1; i > 0; i--) {
            int j = MathUtils.random(0, i);
            float tx = xs[i];
            xs[i] = xs[j];
            xs[j] = tx;
            float ty = ys[i];
            ys[i] = ys[j];
            ys[j] = ty;
        }
    }
}
