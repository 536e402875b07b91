/*
 * Shows a settings screen over a parallax background, where the player drags two volume sliders,
 * picks windowed or fullscreen, and then applies the choice or backs out. Backing out restores
 * only the display-mode choice, because volumes are pushed to the audio controller while the
 * sliders are dragged. The constructor loads textures and a label font, falling back to internal
 * files when directory entries are missing. resize creates the camera and builds the hit
 * rectangles that handleInput reads, so it must run before the first render. All layout is given
 * in a 512x288 design space measured from the top, scaled by window height and centred
 * horizontally.
 */
package root.scenes;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.ScreenUtils;

import edu.nornedor.gdiac.assets.AssetDirectory;
import edu.nornedor.gdiac.graphics.SpriteBatch;

import root.AudioController;
import root.SceneController;

public class SettingScene implements Screen {

    // ── Layout constants (in design-space pixels, origin top-left) ────────
    private static final float DESIGN_W = 512f, DESIGN_H = 288f;
    /**
     * Multiplied by designScale() in drawLabels, so label size follows window height; a 720 px
     * tall window gives scale 2.5 and a font scale of 0.625.
     */
    private static final float LABEL_SCALE = 0.25f;
    private static final float LABEL_X = 174f;
    private static final float CHECKBOX_X = 323f;
    /**
     * Added by y() to the top-measured y of the sliders, checkboxes, apply button and labels,
     * moving them up 6 design px; the panel and close button do not go through y().
     */
    private static final float CONTENT_Y_OFFSET = -6f;

    // Slider track is 73 px wide; the segmented bar starts near the left edge.
    private static final float SLIDER_W = 73f, SLIDER_H = 14f;
    private static final float CHECKBOX_SIZE = 14f;
    private static final float APPLY_W = 72f, APPLY_H = 15f;
    private static final float CONTROL_RIGHT_X = 336f;
    /**
     * Placed so the track's right edge lands on CONTROL_RIGHT_X: 336 - 73 = 263.
     */
    private static final float SLIDER_X = CONTROL_RIGHT_X - SLIDER_W;
    /**
     * Centres the button across the design width: (512 - 72) / 2 = 220.
     */
    private static final float APPLY_X = (DESIGN_W - APPLY_W) / 2f;

    private static final Color LABEL_COLOR = new Color(0.95f, 0.93f, 0.78f, 1f);
    /**
     * Per-segment x offsets from SLIDER_X, 8 px apart; the array length (eight) is how many steps
     * a volume is shown in.
     */
    private static final float[] SLIDER_SEGMENT_OFFSET_X = {
            5.5f, 13.5f, 21.5f, 29.5f, 37.5f, 45.5f, 53.5f, 61.5f
    };

    // ── Dependencies ─────────────────────────────────────────────────────
    private final SceneController controller;
    private final AudioController audioController;
    private final AssetDirectory directory;
    private final SpriteBatch batch;
    private final GlyphLayout layout = new GlyphLayout();

    // ── Camera ────────────────────────────────────────────────────────────
    private OrthographicCamera camera;

    // ── Assets ────────────────────────────────────────────────────────────
    private BitmapFont font;
    /**
     * These flags are set only for objects created in this class rather than taken from the
     * directory, so dispose frees just those.
     */
    private boolean ownsFont = false;
    private boolean ownsBackgroundLayers = false;
    private boolean ownsCloseIcon = false;
    private Texture bgBack, bgMiddle, bgFront;
    private Texture panel;
    private Texture checkboxEmpty, checkboxFilled;
    private Texture sliderBase, sliderBar;
    private Texture applyDefault, applyHover;
    private Texture closeIcon;
    private TextureRegion sliderBaseRegion, sliderBarRegion;
    private TextureRegion checkboxEmptyRegion, checkboxFilledRegion;
    private TextureRegion applyDefaultRegion, applyHoverRegion;
    private TextureRegion closeIconRegion;

    // ── Interactive areas ────────────────────────────────────────────────
    private Rectangle musicSlider, soundSlider;
    private Rectangle windowedCheck, fullscreenCheck;
    private Rectangle applyButton, closeButton;

    // ── State ────────────────────────────────────────────────────────────
    private float musicVolume = 0.5f;
    private float soundVolume = 0.5f;
    private int displayMode = 0;       // 0=windowed,  1=fullscreen
    /**
     * Snapshot taken in show, so backing out can put displayMode back to what it was on entry.
     */
    private int displayModeOnShow = 0;

    // saved window size so we can return
    private int savedWindowW = 1280, savedWindowH = 720;

    /**
     * render does nothing unless the scene is between show and hide.
     */
    private boolean active = false;
    /**
     * Set by handleInput and acted on in render right after input, so the scene change happens
     * before any drawing that frame.
     */
    private boolean pendingBack = false;

    private boolean pendingApply = false;
    /**
     * Holds last frame's hover state, so the hover sound fires only when the pointer enters the
     * button.
     */
    private boolean applyHovered = false;

    // ─────────────────────────────────────────────────────────────────────

    public SettingScene(SceneController controller, AssetDirectory directory,
                      SpriteBatch batch, AudioController audioController) {
        this.controller = controller;
        this.directory = directory;
        this.batch = batch;
        this.audioController = audioController;
        bgBack = loadInternal("level-assets/backgrounds/parallax/old_version/back.png");
        bgMiddle = loadInternal("level-assets/backgrounds/parallax/old_version/middle.png");
        bgFront = loadInternal("level-assets/backgrounds/parallax/old_version/front.png");
        // True if any layer file loaded, since those textures were created here with new Texture
        // and must be disposed.
        ownsBackgroundLayers = bgBack != null || bgMiddle != null || bgFront != null;
        panel = load("settings-base");
        checkboxEmpty = load("checkbox-empty");
        checkboxFilled = load("checkbox-filled");
        sliderBase = load("music-slider-base");
        sliderBar = load("music-slider-bar");
        applyDefault = load("start-button");
        applyHover = load("start-button-hover");
        closeIcon = load("close-icon");
        audioController.loadMusic("menu-music");

        // A missing directory entry falls back to a file; only a file-loaded icon is marked as
        // owned.
        if (closeIcon == null) {
            closeIcon = loadInternal("level-assets/backgrounds/close-icon.png");
            ownsCloseIcon = closeIcon != null;
        }

        // Each region is built only when its texture exists; drawRegion skips null regions, so
        // missing art is simply not drawn.
        if (sliderBase != null) {
            sliderBaseRegion = new TextureRegion(sliderBase, 256, 91, 77, 19);
        }
        if (sliderBar != null) {
            sliderBarRegion = new TextureRegion(sliderBar, 261, 95, 7, 11);
        }
        if (checkboxEmpty != null) {
            checkboxEmptyRegion = new TextureRegion(checkboxEmpty, 314, 150, 19, 18);
        }
        if (checkboxFilled != null) {
            checkboxFilledRegion = new TextureRegion(checkboxFilled, 314, 172, 19, 18);
        }
        if (applyDefault != null) {
            applyDefaultRegion = new TextureRegion(applyDefault, 169, 127, 174, 34);
        }
        if (applyHover != null) {
            applyHoverRegion = new TextureRegion(applyHover, 169, 126, 174, 36);
        }
        if (closeIcon != null) {
            closeIconRegion = new TextureRegion(closeIcon, 341, 37, 10, 10);
        }
        font = loadSettingsLabelFont();

        if (font != null) {
            font.setColor(LABEL_COLOR);
        }
    }

    // ── Screen lifecycle ─────────────────────────────────────────────────

    @Override
    public void show() {
        active = true;
        // Clearing the flags keeps a request left over from the last visit from leaving the scene
        // at once.
        pendingBack = false;
        pendingApply = false;

        // Sliders start from the audio controller's current volumes rather than this scene's
        // defaults.
        musicVolume = audioController.getMusicVolume();
        soundVolume = audioController.getSfxVolume();
        displayMode = Gdx.graphics.isFullscreen() ? 1 : 0;
        displayModeOnShow = displayMode;

        // In fullscreen, getWidth and getHeight report the fullscreen size, so the windowed size
        // is recorded only while windowed.
        if (!Gdx.graphics.isFullscreen()) {
            savedWindowW = Gdx.graphics.getWidth();
            savedWindowH = Gdx.graphics.getHeight();
        }
    }

    @Override public void hide()  { active = false; }
    @Override public void pause() {}
    @Override public void resume(){}

    @Override
    public void resize(int w, int h) {
        // The camera is created lazily here; handleInput and the draw helpers read it, and
        // layoutUI needs its viewport to compute the hit rectangles.
        if (camera == null) camera = new OrthographicCamera();
        camera.setToOrtho(false, w, h);
        camera.update();
        layoutUI();
    }

    @Override
    public void render(float delta) {
        if (!active) return;

        audioController.playMusic();

        handleInput();

        // Apply is checked first, so if Escape and an Apply click land in the same frame, the
        // settings are applied.
        if(pendingApply){
            applySettings();
            controller.goToStartScene();
            return;
        }

        if (pendingBack) {
            // Only the display mode is reverted; volumes set while dragging stay in the audio
            // controller.
            displayMode = displayModeOnShow;
            controller.goToStartScene();
            return;
        }

        ScreenUtils.clear(0f, 0f, 0f, 1f);

        // The background, controls and labels are drawn in three separate begin/end passes in that
        // order, so each later pass paints over the earlier one.
        batch.begin(camera);
        drawBackground();
        batch.end();

        batch.begin(camera);

        drawOverlay(panel, 0, 0);
        drawSliders();
        drawCheckboxes();
        drawApplyButton();
        drawCloseButton();
        batch.end();

        batch.begin(camera);
        drawLabels();

        batch.end();

    }

    @Override
    public void dispose() {
        // Directory-owned textures and fonts are left alone; only objects this scene created are
        // freed.
        if (ownsFont && font != null) {
            font.dispose();
        }
        if (ownsBackgroundLayers) {
            if (bgBack != null) bgBack.dispose();
            if (bgMiddle != null) bgMiddle.dispose();
            if (bgFront != null) bgFront.dispose();
        }
        if (ownsCloseIcon && closeIcon != null) {
            closeIcon.dispose();
        }
    }

    // ── Layout ───────────────────────────────────────────────────────────

    private void layoutUI() {
        // Hit rectangles use the same design coordinates and conversion as drawing, so clicks
        // match the drawn controls. At 1280x720 the scale is 2.5 and the origin is 0; the music
        // slider becomes x = 263 * 2.5 = 657.5 and y = (288 - 84 - 14) * 2.5 = 475.
        musicSlider = designRect(SLIDER_X, y(90), SLIDER_W, SLIDER_H);
        soundSlider  = designRect(SLIDER_X, y(114), SLIDER_W, SLIDER_H);


        windowedCheck = designRect(CHECKBOX_X, y(141), CHECKBOX_SIZE, CHECKBOX_SIZE);
        fullscreenCheck = designRect(CHECKBOX_X, y(159), CHECKBOX_SIZE, CHECKBOX_SIZE);

        applyButton  = designRect(APPLY_X, y(225), APPLY_W, APPLY_H);
        // This rectangle is 12x12 at 342,37, one design pixel larger on each side than the 10x10
        // icon drawn at 343,38.
        closeButton = designRect(342, 37, 12, 12);
    }

    // ── Input ────────────────────────────────────────────────────────────

    private void handleInput() {
        float mx = Gdx.input.getX();
        // Input y grows downward, so it is flipped to the camera's bottom-up y to match the
        // rectangles.
        float my = camera.viewportHeight - Gdx.input.getY();

        if (!applyHovered && applyButton.contains(mx, my)) {
            audioController.playSound("hover");
        }

        // Stored after the sound check, so the comparison above sees the previous frame's value.
        applyHovered = applyButton != null && applyButton.contains(mx, my);

        if(Gdx.input.justTouched()) {
            // These checks are independent ifs; a click sets whichever flags its point falls in.
            if(windowedCheck.contains(mx, my))  { displayMode = 0; }
            if(fullscreenCheck.contains(mx, my)) { displayMode = 1; }
            if(applyButton.contains(mx, my))        { pendingApply = true; }
            if(closeButton.contains(mx, my))       { pendingBack = true; }

            audioController.playSound("click");
        }

        // While the pointer is held, a slider under it follows the mouse, and both volumes are
        // pushed every held frame, so changes are heard before Apply.
        if(Gdx.input.isTouched()) {
            if(musicSlider.contains(mx, my)) musicVolume = sliderValue(mx, musicSlider);
            if(soundSlider.contains(mx, my)) soundVolume = sliderValue(mx, soundSlider);

            audioController.setSfxVolume(soundVolume);
            audioController.setMusicVolume(musicVolume);
        }

        // Keyboard shortcuts
        if(Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE))  {
            pendingBack = true;
        }

    }

    // ── Apply ─────────────────────────────────────────────────────────────

    private void applySettings() {
        // Volumes are pushed again, so Apply leaves the controller matching the sliders even if no
        // drag happened this visit.
        audioController.setMusicVolume(musicVolume);
        audioController.setSfxVolume(soundVolume);

        switch (displayMode) {
            case 0: // Windowed
                // Windowed mode returns to the size recorded in show.
                Gdx.graphics.setWindowedMode(savedWindowW, savedWindowH);
                break;
            case 1: // Fullscreen
                // Fullscreen uses the monitor's current display mode.
                Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
                break;
        }
    }


    // ── Drawing ──────────────────────────────────────────────────────────


    private void drawBackground() {
        // Drawn back to front, so the front layer covers the others.
        drawCenteredFullHeight(bgBack);
        drawCenteredFullHeight(bgMiddle);
        drawCenteredFullHeight(bgFront);
    }

    private void drawSliders() {
        // Bases
        drawRegion(sliderBaseRegion, SLIDER_X, y(90), SLIDER_W, SLIDER_H);
        drawRegion(sliderBaseRegion, SLIDER_X, y(114), SLIDER_W, SLIDER_H);

        // Bars: 6x9 segments, spaced 8 px apart.
        drawSliderBars(musicVolume, y(92.5f));
        drawSliderBars(soundVolume, y(116.5f));
    }

    private void drawSliderBars(float volume, float targetTopY) {
        // Rounds to the nearest segment count: volume 0.5 gives 4 of 8 segments, 0.06 gives
        // round(0.48) = 0, and 1.0 gives all 8.
        int filled = Math.round(volume * SLIDER_SEGMENT_OFFSET_X.length);
        for (int i = 0; i < filled; i++) {
            drawRegion(sliderBarRegion, SLIDER_X + SLIDER_SEGMENT_OFFSET_X[i], targetTopY, 6f, 9f);
        }
    }

    private void drawCheckboxes() {
        // displayMode is 0 or 1 here, so exactly one box shows filled.
        drawCheckbox(0 == displayMode, y(141));
        drawCheckbox(1 == displayMode, y(159));
    }

    private void drawCheckbox(boolean checked, float targetTopY) {
        TextureRegion region = checked ? checkboxFilledRegion : checkboxEmptyRegion;
        drawRegion(region, CHECKBOX_X, targetTopY, CHECKBOX_SIZE, CHECKBOX_SIZE);
    }

    private void drawApplyButton() {
        TextureRegion region = applyHovered ? applyHoverRegion : applyDefaultRegion;
        drawRegion(region, APPLY_X, y(225), APPLY_W, APPLY_H);
    }

    private void drawCloseButton() {

        drawRegion(closeIconRegion, 343, 38, 10, 10);
    }

    private void drawLabels() {
        if (font == null) return;
        // The scale is set from window height for this draw and reset to 1 afterward, since the
        // font may be the directory's shared one used by other scenes.
        font.getData().setScale(LABEL_SCALE * designScale());
        font.setColor(LABEL_COLOR);
        drawText("Music", LABEL_X, y(95));
        drawText("Sounds", LABEL_X, y(119));
        drawText("Windowed", LABEL_X, y(147));
        drawText("Fullscreen", LABEL_X, y(165));
        // applyButton is already in screen pixels, so the label is centred on the same area that
        // takes clicks.
        drawCenteredText("Apply", applyButton);
        font.getData().setScale(1f);
    }

    // ── Asset loading ────────────────────────────────────────────────────

    private Texture load(String key) {
        // Nearest filtering keeps pixel art sharp when scaled up.
        Texture t = directory.getEntry(key, Texture.class);
        if (t != null) t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        return t;
    }

    /**
     * Tries the path as given, then under assets/, and returns null if neither exists; a texture
     * made here is not tracked by the directory.
     */
    private Texture loadInternal(String path) {
        FileHandle file = Gdx.files.internal(path);
        if (!file.exists()) file = Gdx.files.internal("assets/" + path);
        if (!file.exists()) return null;
        Texture t = new Texture(file);
        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        return t;
    }

    private BitmapFont loadSettingsLabelFont() {
        // Order of preference: the directory's dedicated label font, then a font generated from
        // the TTF (owned and disposed here), then the shared font, which may also be null.
        BitmapFont result = directory.getEntry("settings-label", BitmapFont.class);
        if (result != null) return result;

        result = generateRetroGameFont();
        if (result != null) {
            ownsFont = true;
            return result;
        }

        return directory.getEntry("shared-retro", BitmapFont.class);
    }

    private BitmapFont generateRetroGameFont() {
        FileHandle file = Gdx.files.internal("fonts/RetroGame.ttf");
        if (!file.exists()) file = Gdx.files.internal("assets/fonts/RetroGame.ttf");
        if (!file.exists()) return null;

        // The generator is disposed right after generating; the returned font keeps its own glyph
        // textures.
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(file);
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = 32;
        parameter.minFilter = Texture.TextureFilter.Nearest;
        parameter.magFilter = Texture.TextureFilter.Nearest;

        BitmapFont result = generator.generateFont(parameter);
        generator.dispose();
        return result;
    }

    private void drawCenteredFullHeight(Texture tex) {
        if (tex == null) return;
        // Fills the viewport height and keeps the aspect ratio: a 400x200 texture in a 1280x720
        // view scales by 3.6 to 1440 px wide at x = -80, so 80 px are cut from each side.
        float scale = camera.viewportHeight / tex.getHeight();
        float drawW = tex.getWidth() * scale;
        float drawX = (camera.viewportWidth - drawW) / 2f;
        batch.draw(tex, drawX, 0f, drawW, camera.viewportHeight);
    }

    private void drawOverlay(Texture tex, float nativeOffsetX, float nativeOffsetY) {
        if (tex == null) return;
        float scale = designScale();
        // The panel covers the whole design area, offset by native pixels times the design scale.
        batch.draw(tex,
                designOriginX() + nativeOffsetX * scale,
                nativeOffsetY * scale,
                DESIGN_W * scale,
                DESIGN_H * scale);
    }

    private void drawRegion(TextureRegion region, float x, float topY, float w, float h) {
        if (region == null) return;
        float scale = designScale();
        // Converts a top-measured design y to bottom-up screen y as (288 - topY - h) * scale.
        batch.draw(region,
                designOriginX() + x * scale,
                (DESIGN_H - topY - h) * scale,
                w * scale,
                h * scale);
    }

    private Rectangle designRect(float x, float topY, float w, float h) {
        float scale = designScale();
        return new Rectangle(
                designOriginX() + x * scale,
                (DESIGN_H - topY - h) * scale,
                w * scale,
                h * scale);
    }

    private void drawText(String text, float x, float baselineFromTop) {
        float scale = designScale();
        // No height is subtracted here, unlike drawRegion; the converted y is passed straight to
        // BitmapFont.draw.
        font.draw(batch, text,
                designOriginX() + x * scale,
                (DESIGN_H - baselineFromTop) * scale);
    }

    private void drawCenteredText(String text, Rectangle rect) {
        layout.setText(font, text);
        float textX = rect.x + (rect.width  - layout.width)  / 2f;
        // BitmapFont.draw places the top of the text at y, so adding half the measured height to
        // the rectangle's middle centres the text vertically.
        float textY = rect.y + (rect.height + layout.height) / 2f;
        font.draw(batch, text, textX, textY);
    }

    private float designScale() {
        // At 720 px tall this is 720 / 288 = 2.5.
        return camera.viewportHeight / DESIGN_H;
    }

    private float designOriginX() {
        // Centres the scaled design width: at 1600x720, (1600 - 512 * 2.5) / 2 = 160.
        return (camera.viewportWidth - DESIGN_W * designScale()) / 2f;
    }

    private float y(float topY) {
        return topY + CONTENT_Y_OFFSET;
    }

    private float sliderValue(float mouseX, Rectangle slider) {
        // Maps the mouse x across the rectangle to 0..1 and clamps it; with x 657.5 and width
        // 182.5, a mouse at 748.75 gives 0.5.
        float value = (mouseX - slider.x) / slider.width;
        return Math.max(0f, Math.min(1f, value));
    }
}
