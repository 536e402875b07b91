/*
 * Draws the title menu, with three stacked buttons over a background, and turns pointer and
 * keyboard input into scene changes or app exit. resize creates the camera and lays out the button
 * rectangles that handleInput reads, so it must run before the first render. Each render handles
 * input first, which updates hover state, sets pending flags, switches to settings or exits. Then
 * it leaves for a level or level select, or draws the background and buttons. Button art and text
 * are scaled by window height over background height, so they keep their proportion to the
 * background.
 */
package root.scenes;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ScreenUtils;

import edu.nornedor.gdiac.assets.AssetDirectory;
import edu.nornedor.gdiac.graphics.SpriteBatch;

import root.AudioController;
import root.SceneController;

public class StartScene implements Screen {

    /**
     * The size fractions are multiplied by window width (button width) or window height (button
     * height and spacing) in layoutButtons.
     */
    private static final float BUTTON_W_FRAC = 0.3125f; // ~400/1280
    private static final float BUTTON_H_FRAC = 0.11111111f; // ~80/720
    private static final float SPACING_FRAC = 0.044444446f; // 16/360
    /**
     * The buttons are stacked around the middle of the bottom 68.75% of the window height.
     */
    private static final float LAYOUT_Y_FRAC = 0.6875f;
    /**
     * Multiplied by the background scale in drawButton, so text grows with the window.
     */
    private static final float FONT_SCALE = 0.35f;

    private final SceneController controller;
    private final AudioController audioController;
    private final AssetDirectory directory;
    private final SpriteBatch batch;

    private OrthographicCamera camera;

    private Texture background;
    private BitmapFont font;

    private Rectangle playBtn;
    private Rectangle settingsBtn;
    private Rectangle exitBtn;
    private ShapeRenderer sr;

    private boolean active = false;
    /**
     * A value of 0 or more makes render load that level; -1 means no request.
     */
    private int pendingLevel = -1;
    private boolean pendingLevelSelect = false;

    private Texture btnDefault;
    private Texture btnHover;
    /**
     * Button index under the pointer (0 play, 1 settings, 2 exit, -1 none); the previous value
     * lets the hover sound play only on a change.
     */
    private int hoveredBtn = -1;
    private int prevHoveredBtn = -1;

    public StartScene(SceneController controller, AssetDirectory directory,
            SpriteBatch batch, AudioController audioController) {
        this.controller = controller;
        this.directory = directory;
        this.batch = batch;
        this.audioController = audioController;

        background = loadNearest("start-bg");

        btnDefault = loadNearest("start-button");
        btnHover = loadNearest("start-button-hover");

        // Taken from the directory, so it is not disposed here; drawButton resets its scale after
        // use.
        font = directory.getEntry("shared-retro", BitmapFont.class);
        sr = new ShapeRenderer();

        // load music
        audioController.loadMusic("menu-music");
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
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        // Only the shape renderer is created here; textures and font belong to the directory.
        sr.dispose();
    }

    @Override
    public void resize(int w, int h) {
        if (camera == null)
            camera = new OrthographicCamera();
        camera.setToOrtho(false, w, h);
        camera.update();
        layoutButtons(w, h);
    }

    @Override
    public void render(float delta) {
        if (!active) return;

        handleInput();
        audioController.playMusic();

        // A level request takes priority over level select if both are set.
        if (pendingLevel >= 0) {
            controller.loadLevel(pendingLevel);
            return;
        }

        if (pendingLevelSelect) {
            controller.goToLevelSelect();
            return;
        }

        ScreenUtils.clear(0, 0, 0, 1);

        batch.begin(camera);
        drawBackground();
        drawButton(playBtn, "Play", 0);
        drawButton(settingsBtn, "Settings", 1);
        drawButton(exitBtn, "Exit Game", 2);

        batch.end();
    }

    /**
     * At 1280x720: buttons are 400x80 with 32 spacing, regionH is 495 and the stack is 304 tall,
     * so startY is 399.5 and x is 440. Play sits at y 319.5, settings at 207.5 and exit at 95.5.
     */
    private void layoutButtons(float w, float h) {
        float btnW = w * BUTTON_W_FRAC;
        float btnH = h * BUTTON_H_FRAC;
        float spacing = h * SPACING_FRAC;

        // Center vertically in remaining space below top background block
        float regionH = h * LAYOUT_Y_FRAC;
        float totalH = 3 * btnH + 2 * spacing;
        // startY is the top of the stack; its bottom is (regionH - totalH) / 2, so the stack's
        // centre lands at regionH / 2.
        float startY = (regionH + totalH) / 2f;

        float x = (w - btnW) / 2f;

        playBtn = new Rectangle(x, startY - btnH, btnW, btnH);
        settingsBtn = new Rectangle(x, startY - btnH * 2 - spacing, btnW, btnH);
        exitBtn = new Rectangle(x, startY - btnH * 3 - spacing * 2, btnW, btnH);
    }

    private void handleInput() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            Gdx.app.exit();
        }

        // hover sfx
        float mx = Gdx.input.getX();
        float my = camera.viewportHeight - Gdx.input.getY();

        // The rectangles do not overlap, so at most one index is chosen.
        if (playBtn.contains(mx, my))
            hoveredBtn = 0;
        else if (settingsBtn.contains(mx, my))
            hoveredBtn = 1;
        else if (exitBtn.contains(mx, my))
            hoveredBtn = 2;
        else
            hoveredBtn = -1;

        // Only entering a different button plays the sound; moving onto empty space stays silent.
        if (hoveredBtn != -1 && hoveredBtn != prevHoveredBtn)
            audioController.playSound("hover");
        prevHoveredBtn = hoveredBtn;

        if (!Gdx.input.justTouched()) return;

        float tx = Gdx.input.getX();
        float ty = camera.viewportHeight - Gdx.input.getY(); // flip y for libGDX coords

        // Play only sets a flag handled later in this render, while settings switches scenes
        // immediately and exit plays the click before exiting.
        if (playBtn.contains(tx, ty)) {
            pendingLevelSelect = true;
            audioController.playSound("click");
        } else if (settingsBtn.contains(tx, ty)) {
            controller.goToSettings();
            audioController.playSound("click");
        } else if (exitBtn.contains(tx, ty)) {
            audioController.playSound("click");
            Gdx.app.exit();
        }
    }

    private void drawBackground() {

        float screenW = camera.viewportWidth;
        float screenH = camera.viewportHeight;
        // Scaling by height minus 40 widens the image, while its drawn height stays the screen's,
        // so it is stretched sideways and its sides are cut off.
        float scale = screenH / (background.getHeight() - 40);
        float drawW = background.getWidth() * scale;
        float drawX = (screenW - drawW) / 2f;

        batch.draw(background, drawX, 0, drawW, screenH);
    }

    private void drawButton(Rectangle btn, String label, int index) {

        // If the background were 360 px tall in a 720 px window, this would be 2, and the button
        // texture would be drawn at twice its native size, centred on its rectangle.
        float bgScale = camera.viewportHeight / background.getHeight();

        // --- texture ---
        Texture tex = (hoveredBtn == index) ? btnHover : btnDefault;

        if (tex != null) {
            float drawW = tex.getWidth() * bgScale;
            float drawH = tex.getHeight() * bgScale;
            float drawX = btn.x + (btn.width - drawW) / 2f;
            float drawY = btn.y + (btn.height - drawH) / 2f;

            batch.draw(tex, drawX, drawY, drawW, drawH);
        }

        // --- font ---
        font.getData().setScale(FONT_SCALE * bgScale);

        float bx = btn.x;
        // Puts the top of the capitals half a cap height above the middle so they sit centred in
        // the button.
        float by = btn.y + btn.height / 2f + font.getCapHeight() / 2f;

        // --- text glow / shadow ---
        float glow = 2f;

        float[] glowColor = (hoveredBtn == index)
                ? new float[] { 1f, 0.8f, 0.2f, 0.2f } // gold glow
                : new float[] { 0.4f, 0.8f, 1f, 0.2f }; // blue glow

        font.setColor(glowColor[0], glowColor[1], glowColor[2], glowColor[3]);

        font.draw(batch, label, bx - glow, by, btn.width, Align.center, false);
        font.draw(batch, label, bx + glow, by, btn.width, Align.center, false);
        font.draw(batch, label, bx, by + glow, btn.width, Align.center, false);
        font.draw(batch, label, bx, by - glow, btn.width, Align.center, false);

        font.draw(batch, label, bx - glow, by + glow, btn.width, Align.center, false);
        font.draw(batch, label, bx + glow, by + glow, btn.width, Align.center, false);
        font.draw(batch, label, bx - glow, by - glow, btn.width, Align.center, false);
        font.draw(batch, label, bx + glow, by - glow, btn.width, Align.center, false);

        // --- main text ---
        font.setColor(hoveredBtn == index ? Color.WHITE : new Color(0.847f, 0.969f, 0.976f, 1f));

        font.draw(batch, label, bx, by, btn.width, Align.center, false);

        // Reset so other users of the shared font see scale 1.
        font.getData().setScale(1f);
    }

    private Texture loadNearest(String key) {
        Texture t = directory.getEntry(key, Texture.class);
        if (t != null) {
            // Nearest filtering keeps the pixel art sharp when it is scaled.
            t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
        return t;
    }


    private void showDebug() {
        // Outlines the three hit rectangles in red, using the camera's projection so they line up
        // with the drawn buttons.
        sr.setProjectionMatrix(camera.combined);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        sr.begin(ShapeRenderer.ShapeType.Line);
        sr.setColor(1, 0, 0, 1);
        sr.rect(playBtn.x, playBtn.y, playBtn.width, playBtn.height);
        sr.rect(settingsBtn.x, settingsBtn.y, settingsBtn.width, settingsBtn.height);
        sr.rect(exitBtn.x, exitBtn.y, exitBtn.width, exitBtn.height);
        sr.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }
}
