/*
 * Builds a paged level-select screen: five level circles, two page arrows and a back button are
 * laid out as fractions of the window size, mouse and keys are polled each frame, and textures are
 * drawn scaled to the background's height. resize must run before render, because it creates the
 * camera and the hit shapes that handleInput and the draw helpers read. Input only sets
 * pendingBack or pendingLevel, and render then hands control to the SceneController instead of
 * drawing that frame. A level counts as playable when its index is below TOTAL_LEVELS and its
 * internal JSON file exists.
 */
package root.scenes;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.ScreenUtils;

import edu.nornedor.gdiac.assets.AssetDirectory;
import edu.nornedor.gdiac.graphics.SpriteBatch;

import root.AudioController;
import root.SceneController;

/**
 * Level Select
 * Shows the background, level buttons (locked when the level file is missing), arrows for paging, and a back button.
 */
public class LevelSelectScene implements Screen {

    /**
     * Upper bound for paging and for playability; level slots at or past this index are neither
     * drawn nor clickable.
     */
    private static final int TOTAL_LEVELS = SceneController.TOTAL_LEVELS;
    /**
     * Page p shows zero-based levels p*5 through p*5+4, labelled one higher, so page 1 shows "6"
     * to "10".
     */
    private static final int LEVELS_PER_PAGE = 5;

    //layout values as fractions of the screen size
    private static final float FONT_SCALE = 0.30f;
    private static final float BACK_FONT_SCALE = 0.20f;
    /**
     * Y and radius fractions are multiplied by window height, X fractions by width; at 1280x720
     * the circles sit at y 280.8 with radius 50.4, the first at x 325.12 and each next one 157.44
     * further right.
     */
    private static final float CIRCLES_Y_FRAC = 0.390f;
    private static final float CIRCLE_RADIUS_FRAC = 0.070f;
    private static final float FIRST_CIRCLE_X_FRAC = 0.254f;
    private static final float CIRCLE_SPACING_FRAC = 0.123f;
    /**
     * Origin of the back rectangle, measured from the bottom-left because the camera is y-up; at
     * 1280x720 it starts at (61.44, 619.2) and is 128 by 50.4.
     */
    private static final float BACK_X_FRAC = 0.048f;
    private static final float BACK_Y_FRAC = 0.860f;
    private static final float BACK_W_FRAC = 0.100f;
    private static final float BACK_H_FRAC = 0.070f;
    private static final float LEFT_ARROW_X_FRAC = 0.120f;
    private static final float RIGHT_ARROW_X_FRAC = 0.880f;
    private static final float ARROW_Y_FRAC = 0.390f;
    private static final float ARROW_RADIUS_FRAC = 0.035f;

    //field variables
    private final SceneController controller;
    private final AudioController audioController;
    private final AssetDirectory directory;
    private final SpriteBatch batch;

    /**
     * Created lazily in resize and null until then, so render and handleInput rely on resize
     * having been called first.
     */
    private OrthographicCamera camera;
    private BitmapFont font;

    private Texture background;
    private Texture btnDefault;
    private Texture btnHover;
    private Texture leftDefault;
    private Texture leftHover;
    private Texture rightDefault;
    private Texture rightHover;
    private Texture backDefault;
    private Texture backHover;
    private Texture levelLocked;

    //level buttons on the current page
    private final Circle[] levelButtons = new Circle[LEVELS_PER_PAGE];
    private Circle leftArrow;
    private Circle rightArrow;
    private Rectangle backButton;

    /**
     * render does nothing unless the screen is between show and hide.
     */
    private boolean active = false;
    /**
     * Set by handleInput and acted on in render, so scene changes happen outside the input code.
     */
    private boolean pendingBack = false;
    private int pendingLevel = -1;

    //current page of levels
    private int page = 0;

    // -1 none | 0..4 level button [level = page * LEVELS_PER_PAGE + hoveredBtn]
    // | 5 left arrow | 6 right arrow | 7 back
    private int hoveredBtn = -1;

    //hover target of the previous frame, so the hover sound plays once per change
    private int prevHoveredBtn = -1;

    /**
     * Reused to measure label width and height each frame instead of allocating a new layout per
     * label.
     */
    private final GlyphLayout layout = new GlyphLayout();
    /**
     * Used only by showDebug and released in dispose.
     */
    private ShapeRenderer sr;

    //Constructor
    public LevelSelectScene(SceneController controller, AssetDirectory directory, SpriteBatch batch, AudioController audioController) {
        this.controller = controller;
        this.directory = directory;
        this.batch = batch;
        this.audioController = audioController;

        //background image
        background = loadNearest("level-select-bg");

        //normal and hover button states
        btnDefault = loadNearest("level-button");
        btnHover = loadNearest("level-button-hover");

        //navigation arrows
        leftDefault = loadNearest("level-left");
        leftHover = loadNearest("level-left-hover");
        rightDefault = loadNearest("level-right");
        rightHover = loadNearest("level-right-hover");

        //back navigation
        backDefault = loadNearest("level-back");
        backHover = loadNearest("level-back-hover");

        levelLocked = loadNearest("level-locked");

        // Only loads the track here; render calls playMusic on every active frame.
        this.audioController.loadMusic("menu-music");

        // The same font object serves both the level numbers and the back label, so each draw
        // helper sets its own scale and restores it to 1.
        font = directory.getEntry("shared-retro", BitmapFont.class);

        sr = new ShapeRenderer();
    }

    @Override
    public void show() {
        active = true;
    }

    @Override
    public void hide() {
        active = false;
    }

    @Override
    public void resize(int w, int h) {
        if (camera == null) {
            camera = new OrthographicCamera();
        }
        camera.setToOrtho(false, w, h);
        camera.update();
        // Rebuilding the shapes at the new size keeps hit areas in the same pixel space as the
        // camera, which setToOrtho matched to w by h.
        layoutButtons(w, h);
    }

    @Override
    public void render(float delta) {
        if (!active) {
            return;
        }

        audioController.playMusic();
        handleInput();

        // Back is checked before a level choice; either one returns before drawing, so no frame is
        // rendered after the scene switch is requested.
        if (pendingBack) {
            controller.goToStartScene();
            return;
        }
        if (pendingLevel >= 0) {
            controller.loadLevel(pendingLevel);
            return;
        }

        // Draw order sets overlap: background first, then back button, arrows, and level buttons
        // on top.
        ScreenUtils.clear(0, 0, 0, 1);
        batch.begin(camera);

        drawBackground();
        drawBack();
        drawArrows();
        drawLevelButtons();

        batch.end();

    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        // Only the shape renderer is released here; textures and the font come from the asset
        // directory and are not disposed by this class.
        sr.dispose();
    }

    //helpers

    private void layoutButtons(float w, float h) {
        float circleY = h * CIRCLES_Y_FRAC;
        float circleRadius = h * CIRCLE_RADIUS_FRAC;

        for (int i = 0; i < LEVELS_PER_PAGE; i++) {
            // Centers step evenly to the right: cx = w*0.254 + i*w*0.123.
            float cx = w * FIRST_CIRCLE_X_FRAC + i * (w * CIRCLE_SPACING_FRAC);
            levelButtons[i] = new Circle(cx, circleY, circleRadius);
        }

        float arrowY = h * ARROW_Y_FRAC;
        float arrowRadius = h * ARROW_RADIUS_FRAC;

        leftArrow = new Circle(w * LEFT_ARROW_X_FRAC, arrowY, arrowRadius);
        rightArrow = new Circle(w * RIGHT_ARROW_X_FRAC, arrowY, arrowRadius);

        backButton = new Rectangle(w * BACK_X_FRAC, h * BACK_Y_FRAC, w * BACK_W_FRAC, h * BACK_H_FRAC);
    }

    private void handleInput() {
        // escape goes back
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            pendingBack = true;
            return;
        }
        // R resets to the first page
        if (Gdx.input.isKeyJustPressed(Input.Keys.R)) {
            page = 0;
            hoveredBtn = -1;
            return;
        }
        // U clears the hover
        if (Gdx.input.isKeyJustPressed(Input.Keys.U)) {
            hoveredBtn = -1;
            return;
        }

        float mx = Gdx.input.getX();
        // Converts from top-origin mouse Y to the camera's bottom-origin Y; with a 720-high
        // viewport, a mouse y of 100 becomes 620.
        float my = camera.viewportHeight - Gdx.input.getY();

        // Cleared every frame so a target stays hovered only while the pointer is over it.
        hoveredBtn = -1;

        for (int i = 0; i < LEVELS_PER_PAGE; i++) {
            if (levelButtons[i] != null && levelButtons[i].contains(mx, my)) {
                int level = page * LEVELS_PER_PAGE + i;
                // A locked circle under the pointer is not marked hovered, but the break still
                // ends the scan because circles do not overlap.
                if (isLevelPlayable(level)) {
                    hoveredBtn = i;
                }
                break;
            }
        }
        // Later checks overwrite earlier ones, so if shapes overlapped the back button would win,
        // then the right arrow, then the left. Arrows only react when there is a page in that
        // direction.
        if (leftArrow != null && leftArrow.contains(mx, my) && page > 0) {
            hoveredBtn = 5;
        }
        if (rightArrow != null && rightArrow.contains(mx, my) && page < maxPage()) {
            hoveredBtn = 6;
        }
        if (backButton != null && backButton.contains(mx, my)) {
            hoveredBtn = 7;
        }

        // play the hover sound when the hover target changes
        if (hoveredBtn != -1 && hoveredBtn != prevHoveredBtn) {
            audioController.playSound("hover");
        }
        // Updated after the sound check so the next frame compares against this frame's target.
        prevHoveredBtn = hoveredBtn;

        if (!Gdx.input.justTouched()){
            return;
        }

        //observe button click
        float tx = Gdx.input.getX();
        float ty = camera.viewportHeight - Gdx.input.getY();

        // back button
        if (backButton != null && backButton.contains(tx, ty)) {
            audioController.playSound("click");
            pendingBack = true;
            return;
        }
        // left arrow
        if (leftArrow != null && leftArrow.contains(tx, ty) && page > 0) {
            audioController.playSound("click");
            page--;
            return;
        }
        // right arrow
        if (rightArrow != null && rightArrow.contains(tx, ty) && page < maxPage()) {
            audioController.playSound("click");
            page++;
            return;
        }

        // level buttons
        for (int i = 0; i < LEVELS_PER_PAGE; i++) {
            if (levelButtons[i] != null && levelButtons[i].contains(tx, ty)) {
                // The click sound plays even for a locked level, but only a playable one sets
                // pendingLevel.
                audioController.playSound("click");
                int level = page * LEVELS_PER_PAGE + i;
                if (isLevelPlayable(level)) {
                    pendingLevel = level;
                }
                return;
            }
        }

    }

    private void drawBackground() {
        if (background == null){
            return;
        }

        float screenW = camera.viewportWidth;
        float screenH = camera.viewportHeight;

        // fit to screen height, centered horizontally
        float scale = screenH / background.getHeight();
        float drawW = background.getWidth() * scale;

        float drawX = (screenW - drawW) / 2f;

        batch.draw(background, drawX, 0, drawW, screenH);
    }

    private void drawArrows() {
        if (background == null){
            return;
        }
        // Reusing the background's scale keeps every sprite proportional to the background. Arrows
        // are hidden on the first and last page, matching the hover and click guards.
        float scale = camera.viewportHeight / background.getHeight();

        //left arrow draw
        if (page > 0 && leftArrow != null) {
            Texture tex = (hoveredBtn == 5) ? leftHover : leftDefault;
            if (tex != null){
                drawCentered(tex, leftArrow.x, leftArrow.y, scale);
            }
        }

        //right arrow draw
        if (page < maxPage() && rightArrow != null) {
            Texture tex = (hoveredBtn == 6) ? rightHover : rightDefault;
            if (tex != null){
                drawCentered(tex, rightArrow.x, rightArrow.y, scale);
            }
        }
    }

    private void drawLevelButtons() {
        if (background == null) {
            return;
        }

        float scale = camera.viewportHeight / background.getHeight();
        // Label size follows the background scale, so at scale 2 the font draws at 0.6.
        float fontScale = FONT_SCALE * scale;
        font.getData().setScale(fontScale);

        for (int i = 0; i < LEVELS_PER_PAGE; i++) {
            if (levelButtons[i] == null) {
                continue;
            }
            int level = page * LEVELS_PER_PAGE + i;

            // On the last page, slots past TOTAL_LEVELS are left blank.
            if (level >= TOTAL_LEVELS) {
                continue;
            }
            float cx = levelButtons[i].x;
            float cy = levelButtons[i].y;

            Texture tex = (hoveredBtn == i) ? btnHover : btnDefault;

            if (tex != null) {
                drawCentered(tex, cx, cy, scale);
            }

            // Locked levels get the lock image drawn over the button and no number.
            if (!isLevelPlayable(level)) {
                if (levelLocked != null){
                    drawCentered(levelLocked, cx, cy, scale);
                }
                continue;
            }

            String label = String.valueOf(level + 1);

            font.setColor(1f, 1f, 1f, 1f);
            layout.setText(font, label);

            float textX = cx - layout.width / 2f;
            // BitmapFont draws from the top edge of the text, so adding half the measured height
            // centers the label vertically on cy.
            float textY = cy + layout.height / 2f;

            font.draw(batch, label, textX, textY);
        }
        // Restores the shared font's scale for later users.
        font.getData().setScale(1f);
    }

    private void drawBack() {
        if (backButton == null || background == null){
            return;
        }

        float scale = camera.viewportHeight / background.getHeight();

        //label offset inside the back button texture
        float textXOffset = 4.0f * scale;
        float textYOffset = 0.6f  * scale;

        Texture tex = (hoveredBtn == 7) ? backHover : backDefault;
        // Falls back to the default texture when the hover image failed to load, and skips drawing
        // entirely if neither exists.
        if (tex == null){
            tex = backDefault;
        }
        if (tex == null){
            return;
        }

        float cx = backButton.x + backButton.width / 2f;
        float cy = backButton.y + backButton.height / 2f;
        drawCentered(tex, cx, cy, scale);

        //back label
        String label = "Back";

        font.getData().setScale(BACK_FONT_SCALE * scale);

        layout.setText(font, label);

        float textX = cx - layout.width / 2f + textXOffset;
        float textY = cy + layout.height / 2f  + textYOffset;

        // White when hovered, otherwise a warm off-white.
        font.setColor((hoveredBtn == 7) ? 1f : 0.9647f,
                (hoveredBtn == 7) ? 1f : 0.9373f,
                (hoveredBtn == 7) ? 1f : 0.8275f,
                1f);

        font.draw(batch, label, textX, textY);
        font.getData().setScale(1f);
    }

    private void drawCentered(Texture tex, float cx, float cy, float scale) {
        float drawW = tex.getWidth() * scale;
        float drawH = tex.getHeight() * scale;

        // Centers a texture on (cx, cy) at its own size times scale; a 32x32 texture at scale 2
        // covers cx-32 to cx+32.
        batch.draw(tex, cx - drawW / 2f, cy - drawH / 2f, drawW, drawH);
    }


    // index of the last page
    private int maxPage() {
        // Integer division gives the last page index; with 12 levels it returns 11/5 = 2, giving
        // pages 0 to 2.
        return (TOTAL_LEVELS - 1) / LEVELS_PER_PAGE;
    }

    private Texture loadNearest(String key) {
        Texture t = directory.getEntry(key, Texture.class);
        if (t != null) {
            // Nearest filtering keeps texel edges hard instead of blurred when textures are scaled
            // up; missing entries are returned as null and callers null-check them.
            t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
        return t;
    }

    private boolean levelExists(int levelIndex) {
        // File names are one-based, so index 0 checks levels/level-1.json.
        return Gdx.files.internal("levels/level-" + (levelIndex + 1) + ".json").exists();
    }

    private boolean isLevelPlayable(int levelIndex) {
        // Keeps indices past the configured count locked even if a matching file exists.
        if (levelIndex >= TOTAL_LEVELS) {
            return false;
        }
        return levelExists(levelIndex);
    }

    //draws button hit areas for layout checks
    private void showDebug() {
        // Uses the camera's projection so the red outlines line up exactly with the hit shapes
        // used by handleInput.
        sr.setProjectionMatrix(camera.combined);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        sr.begin(ShapeRenderer.ShapeType.Line);
        sr.setColor(1, 0, 0, 1);

        for (Circle c : levelButtons) {
            if (c != null){
                sr.circle(c.x, c.y, c.radius, 32);
            }
        }

        if (leftArrow != null){
            sr.circle(leftArrow.x, leftArrow.y, leftArrow.radius, 32);
        }
        if (rightArrow != null){
            sr.circle(rightArrow.x, rightArrow.y, rightArrow.radius, 32);
        }

        if (backButton != null){
            sr.rect(backButton.x, backButton.y, backButton.width, backButton.height);
        }

        sr.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }
}
