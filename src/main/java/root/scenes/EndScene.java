/*
 * Shows a level-complete screen on a fixed 512×288 design layout, scaled to the window height and
 * centered horizontally. It draws a layered background, a dark translucent overlay, a panel, three
 * acorns and three buttons. resize must run before render, since it creates the pixel-unit camera
 * and lays the button rectangles out in screen space, which the draw helpers convert back to
 * design units. render polls input first; a click or Escape calls queueTransition, which
 * deactivates the screen and posts the scene change to the controller to run later on the
 * application thread. Panel and acorn textures fall back to files loaded here, and only those
 * fallbacks are disposed by this class.
 */
package root.scenes;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.ScreenUtils;

import edu.nornedor.gdiac.assets.AssetDirectory;
import edu.nornedor.gdiac.graphics.SpriteBatch;

import root.AudioController;
import root.SceneController;

public class EndScene implements Screen {

    /**
     * Design canvas in which layout positions are given with x rightward and topY measured down
     * from the top edge.
     */
    private static final float DESIGN_W = 512f;
    private static final float DESIGN_H = 288f;

    private static final float NEXT_BUTTON_W = 148f;
    private static final float SMALL_BUTTON_W = 71f;
    private static final float BUTTON_H = 24f;
    private static final float BUTTON_CENTER_X = DESIGN_W / 2f;
    private static final float BUTTON_GAP = 7f;
    private static final float ACORN_SIZE = 38f;

    private static final Color TEXT_COLOR = new Color(0.95f, 0.93f, 0.78f, 1f);

    /**
     * Action ids double as hoveredButton values, with -1 meaning no button is hovered.
     */
    private static final int ACTION_NEXT = 0;
    private static final int ACTION_REPLAY = 1;
    private static final int ACTION_MENU = 2;

    private final SceneController controller;
    private final AudioController audioController;
    private final AssetDirectory directory;
    private final SpriteBatch batch;
    private final int completedLevelIndex;
    private final GlyphLayout layout = new GlyphLayout();
    private final ShapeRenderer shapeRenderer = new ShapeRenderer();

    private OrthographicCamera camera;
    private Texture bgBack;
    private Texture bgMiddle;
    private Texture bgFront;
    private Texture panel;
    private Texture buttonDefault;
    private Texture buttonHover;
    private Texture acorn;
    private Texture acornGlow;
    private TextureRegion buttonDefaultRegion;
    private TextureRegion buttonHoverRegion;
    private BitmapFont font;

    /**
     * True only for a texture this class loaded from a file itself, so dispose frees those and
     * leaves directory textures alone.
     */
    private boolean ownsPanel = false;
    private boolean ownsAcorn = false;
    private boolean ownsAcornGlow = false;

    private Rectangle nextButton;
    private Rectangle replayButton;
    private Rectangle menuButton;
    private boolean active = false;
    private int hoveredButton = -1;
    /**
     * Last frame's hover, so the hover sound plays only on entering a different button.
     */
    private int prevHoveredButton = -1;
    /**
     * Ensures at most one scene change is posted, however many clicks arrive.
     */
    private boolean transitionQueued = false;

    public EndScene(SceneController controller, AssetDirectory directory, SpriteBatch batch, int completedLevelIndex,
                    AudioController audioController) {
        this.controller = controller;
        this.audioController = audioController;
        this.directory = directory;
        this.batch = batch;
        this.completedLevelIndex = completedLevelIndex;

        bgBack = loadNearest("bg-back");
        bgMiddle = loadNearest("bg-middle");
        bgFront = loadNearest("bg-front");
        panel = loadNearest("win-base");
        buttonDefault = loadNearest("start-button");
        buttonHover = loadNearest("start-button-hover");
        acorn = loadNearest("win-acorn");
        acornGlow = loadNearest("win-acorn-glow");
        font = directory.getEntry("shared-retro", BitmapFont.class);

        // Falls back to loading the file directly when the directory has no entry.
        if (panel == null) {
            panel = loadInternal("level-assets/backgrounds/win/win-base.png");
            ownsPanel = panel != null;
        }
        if (acorn == null) {
            acorn = loadInternal("level-assets/backgrounds/acorn.png");
            ownsAcorn = acorn != null;
        }
        if (acornGlow == null) {
            acornGlow = loadInternal("level-assets/backgrounds/acorn-glow.png");
            ownsAcornGlow = acornGlow != null;
        }

        if (buttonDefault != null) {
            // Fixed sub-rectangles of the button sheets; the hover cut starts one pixel higher and
            // is two pixels taller.
            buttonDefaultRegion = new TextureRegion(buttonDefault, 169, 127, 174, 34);
        }
        if (buttonHover != null) {
            buttonHoverRegion = new TextureRegion(buttonHover, 169, 126, 174, 36);
        }

        // Stops the walk and climb loops and the music as soon as the screen is built.
        audioController.stopLoop("walk");
        audioController.stopLoop("climb");
        audioController.stopMusic();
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
    public void resize(int width, int height) {
        // Camera units equal window pixels with y up, and layoutUI needs the camera, so it must
        // come after.
        if (camera == null) {
            camera = new OrthographicCamera();
        }
        camera.setToOrtho(false, width, height);
        camera.update();
        layoutUI();
    }

    @Override
    public void render(float delta) {
        if (!active) {
            return;
        }

        // handleInput may queue a transition and clear active, and the second check stops drawing
        // in that case.
        handleInput();
        if (!active) {
            return;
        }

        ScreenUtils.clear(0f, 0f, 0f, 1f);
        batch.begin(camera);
        drawBackground();
        batch.end();

        // The overlay uses its own renderer with its own begin and end, so it sits between two
        // batch passes.
        drawDimOverlay();

        batch.begin(camera);
        drawPanel();
        drawAcorns();
        // Falls back to the label "Level Select" when no next level file exists.
        drawButton(nextButton, nextLevelExists() ? "Next Level" : "Level Select", ACTION_NEXT);
        drawButton(replayButton, "Replay", ACTION_REPLAY);
        drawButton(menuButton, "Menu", ACTION_MENU);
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
        if (ownsPanel && panel != null) {
            panel.dispose();
        }
        if (ownsAcorn && acorn != null) {
            acorn.dispose();
        }
        if (ownsAcornGlow && acornGlow != null) {
            acornGlow.dispose();
        }
        shapeRenderer.dispose();
    }

    private void layoutUI() {
        // Next is centered; Replay and Menu sit side by side 7 units apart: Replay x = 256 − 71 −
        // 3.5 = 181.5 and Menu x = 259.5.
        float nextX = BUTTON_CENTER_X - (NEXT_BUTTON_W / 2f);
        float replayX = BUTTON_CENTER_X - SMALL_BUTTON_W - BUTTON_GAP / 2f;
        float menuX = BUTTON_CENTER_X + BUTTON_GAP / 2f;

        // Top edges in design units converted to pixels; for 1024×576 the scale is 2, so Next
        // becomes x 364, y (288 − 171 − 24) * 2 = 186, w 296, h 48.
        nextButton = designRect(nextX, 171f, NEXT_BUTTON_W, BUTTON_H);
        replayButton = designRect(replayX, 199f, SMALL_BUTTON_W, BUTTON_H);
        menuButton = designRect(menuX, 199f, SMALL_BUTTON_W, BUTTON_H);
    }

    private void handleInput() {
        float mx = Gdx.input.getX();
        // Input y grows downward, while the camera's y grows upward from the bottom, so it is
        // flipped.
        float my = camera.viewportHeight - Gdx.input.getY();

        hoveredButton = -1;
        if (nextButton != null && nextButton.contains(mx, my)) {
            hoveredButton = ACTION_NEXT;
        }
        if (replayButton != null && replayButton.contains(mx, my)) {
            hoveredButton = ACTION_REPLAY;
        }
        if (menuButton != null && menuButton.contains(mx, my)) {
            hoveredButton = ACTION_MENU;
        }
        // Plays the hover sound only when the pointer enters a button other than last frame's.
        if (hoveredButton != -1 && hoveredButton != prevHoveredButton) {
            audioController.playSound("hover");
        }
        prevHoveredButton = hoveredButton;

        // Escape is checked before clicks and acts as Menu even without a touch.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            queueTransition(ACTION_MENU);
            return;
        }

        if (!Gdx.input.justTouched()) {
            return;
        }

        if (nextButton != null && nextButton.contains(mx, my)) {
            audioController.playSound("click");
            queueTransition(ACTION_NEXT);
        } else if (replayButton != null && replayButton.contains(mx, my)) {
            audioController.playSound("click");
            queueTransition(ACTION_REPLAY);
        } else if (menuButton != null && menuButton.contains(mx, my)) {
            audioController.playSound("click");
            queueTransition(ACTION_MENU);
        }
    }

    /**
     * Deactivates at once so render draws nothing more, then runs the scene change later on the
     * application thread, outside this render call.
     */
    private void queueTransition(int action) {
        if (transitionQueued) {
            return;
        }
        transitionQueued = true;
        active = false;
        Gdx.app.postRunnable(() -> {
            if (action == ACTION_NEXT) {
                // Checked again when the task runs; with no next level, Next goes to level select.
                if (nextLevelExists()) {
                    controller.loadLevel(completedLevelIndex + 1);
                } else {
                    controller.goToLevelSelect();
                }
            } else if (action == ACTION_REPLAY) {
                controller.restartLevel(completedLevelIndex);
            } else if (action == ACTION_MENU) {
                controller.goToLevelSelect();
            }
        });
    }

    private void drawBackground() {
        // Layers are drawn back to front.
        drawCenteredWidthScaled(bgBack);
        drawCenteredWidthScaled(bgMiddle);
        drawCenteredWidthScaled(bgFront);
    }

    private void drawPanel() {
        if (panel == null) {
            return;
        }
        float scale = designScale();
        // The panel covers the whole design canvas, from the bottom of the screen up.
        batch.draw(panel, designOriginX(), 0f, DESIGN_W * scale, DESIGN_H * scale);
    }

    private void drawAcorns() {
        for (int i = 0; i < 3; i++) {
            // Acorns sit at x 194, 241 and 288; each 42-unit glow is shifted 2 units up and left
            // so it frames the 38-unit acorn.
            float x = 194f + i * 47f;
            float y = 125f;
            drawDesignTexture(acornGlow, x - 2f, y - 2f, 42f, 42f);
            drawDesignTexture(acorn, x, y, ACORN_SIZE, ACORN_SIZE);
        }
    }

    private void drawButton(Rectangle rect, String label, int action) {
        if (rect == null) {
            return;
        }
        TextureRegion region = hoveredButton == action ? buttonHoverRegion : buttonDefaultRegion;
        // The pixel rectangle is converted back to design units and drawDesignRegion rescales it,
        // which gives the same screen rectangle.
        drawDesignRegion(region, designX(rect.x), designTopY(rect), designW(rect.width), designH(rect.height));

        if (font == null) {
            return;
        }
        // Text size follows the design scale, larger for the Next label, and the scale is reset to
        // 1 after drawing so it does not persist on the font.
        font.getData().setScale((action == ACTION_NEXT ? 0.30f : 0.24f) * designScale());
        font.setColor(TEXT_COLOR);
        layout.setText(font, label);
        float textX = rect.x + (rect.width - layout.width) / 2f;
        // Centers the label in the button, assuming font.draw takes y as the top of the text.
        float textY = rect.y + (rect.height + layout.height) / 2f;
        font.draw(batch, label, textX, textY);
        font.getData().setScale(1f);
    }

    /**
     * Nearest filtering keeps pixel edges sharp when textures are scaled up.
     */
    private Texture loadNearest(String key) {
        Texture texture = directory.getEntry(key, Texture.class);
        if (texture != null) {
            texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }
        return texture;
    }

    private Texture loadInternal(String path) {
        // Tries the path as given first, then the same path under an "assets/" prefix.
        FileHandle file = Gdx.files.internal(path);
        if (!file.exists()) {
            file = Gdx.files.internal("assets/" + path);
        }
        if (!file.exists()) {
            return null;
        }

        Texture texture = new Texture(file);
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        return texture;
    }

    private void drawCenteredWidthScaled(Texture texture) {
        if (texture == null) {
            return;
        }
        // Scales the texture so 512 texture pixels fill the viewport width; at width 1024 a 512-px
        // texture is drawn 1024 wide, bottom-aligned and centered.
        float ppu = DESIGN_W / camera.viewportWidth;
        float texW = texture.getWidth() / ppu;
        float texH = texture.getHeight() / ppu;
        float drawX = (camera.viewportWidth - texW) / 2f;
        batch.draw(texture, drawX, 0f, texW, texH);
    }

    private void drawDimOverlay() {
        shapeRenderer.setProjectionMatrix(camera.combined);
        // Blending must be on for the 0.7 alpha to darken rather than paint solid black.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(0f, 0f, 0f, 0.7f);
        shapeRenderer.rect(0f, 0f, camera.viewportWidth, camera.viewportHeight);
        shapeRenderer.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    private void drawDesignTexture(Texture texture, float x, float topY, float w, float h) {
        if (texture == null) {
            return;
        }
        float scale = designScale();
        // Flips topY into y-up pixels; an acorn at topY 125, h 38 at scale 2 is drawn at y (288 −
        // 125 − 38) * 2 = 250.
        batch.draw(texture, designOriginX() + x * scale, (DESIGN_H - topY - h) * scale, w * scale, h * scale);
    }

    private void drawDesignRegion(TextureRegion region, float x, float topY, float w, float h) {
        if (region == null) {
            return;
        }
        float scale = designScale();
        batch.draw(region, designOriginX() + x * scale, (DESIGN_H - topY - h) * scale, w * scale, h * scale);
    }

    private Rectangle designRect(float x, float topY, float w, float h) {
        float scale = designScale();
        return new Rectangle(designOriginX() + x * scale, (DESIGN_H - topY - h) * scale, w * scale, h * scale);
    }

    private float designScale() {
        // Scale comes from height only, and the width is centered by designOriginX; for 1280×576
        // the scale is 2 and the origin x is (1280 − 1024) / 2 = 128.
        return camera.viewportHeight / DESIGN_H;
    }

    private float designOriginX() {
        return (camera.viewportWidth - DESIGN_W * designScale()) / 2f;
    }

    private float designX(float screenX) {
        return (screenX - designOriginX()) / designScale();
    }

    private float designTopY(Rectangle rect) {
        // Inverts the y conversion done by designRect.
        return DESIGN_H - (rect.y / designScale()) - designH(rect.height);
    }

    private float designW(float screenW) {
        return screenW / designScale();
    }

    private float designH(float screenH) {
        return screenH / designScale();
    }

    private boolean nextLevelExists() {
        // Checks the file numbered two above the completed index; after index 0 it looks for
        // levels/level-2.json.
        int nextLevel = completedLevelIndex + 2;
        return Gdx.files.internal("levels/level-" + nextLevel + ".json").exists();
    }
}
