/*
 * Runs one level as a libGDX screen. Each frame it reads the pause flag from the
 * GameplayController. When not paused, it moves the camera to follow the player and advances the
 * simulation. It then handles pause-menu and reset-button input and draws the level. Drawing is
 * one world-camera batch pass in back-to-front order (parallax layers and light motes, JSON tile
 * layers, grid entities, physics sprites with the gnaw and aim guides, the acorn HUD), then a
 * second pass on a pixel-space UI camera for the pause menu. The cameras, button rectangles and
 * populated gameplay exist only after resize has run.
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
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ScreenUtils;

import edu.nornedor.gdiac.assets.AssetDirectory;
import edu.nornedor.gdiac.graphics.SpriteBatch;
import edu.nornedor.gdiac.physics2.ObstacleSprite;
import edu.nornedor.gdiac.util.ScreenListener;

import root.AudioController;
import root.SceneController;
import root.gameplay.DebugRenderer;
import root.gameplay.GameplayController;
import root.gameplay.objects.Branch;
import root.gameplay.objects.Button;
import root.gameplay.objects.Checkpoint;
import root.gameplay.objects.Collectibles;
import root.gameplay.objects.Door;
import root.gameplay.objects.Enemy;
import root.gameplay.objects.Goal;
import root.gameplay.objects.Hazard;

/**
 * Gameplay scene with:
 * - map-clamped, resolution-scaled camera,
 * - pause menu with button images,
 * - hover + click sounds.
 */
public class LevelScene implements Screen {

    /**
     * The world camera is always this many world units (tiles) wide; its height follows the
     * window's aspect ratio.
     */
    private static final float SCREEN_WIDTH_TILES = 16f;

    /**
     * These four are fractions of the window size, width for the button width and height for the
     * rest, so the pause buttons scale with the window.
     */
    private static final float BUTTON_W_FRAC      = 0.3125f;
    private static final float BUTTON_H_FRAC      = 0.11111111f;
    private static final float SPACING_FRAC       = 0.044444446f;
    private static final float LAYOUT_Y_FRAC      = 0.6875f;

    private static final float FONT_SCALE         = 0.35f;

    /**
     * Design resolution of the pause panel and background art; drawPauseMenu scales it by window
     * height, and drawParallax divides it by the viewport width to get pixels per world unit.
     */
    private static final float DESIGN_W = 512f;
    private static final float DESIGN_H = 288f;

    private final AssetDirectory directory;
    private final SpriteBatch batch;
    private final GameplayController gameplay;
    private final AudioController audioController;
    private final SceneController sceneController;
    private final DebugRenderer debugRenderer;

    private OrthographicCamera camera;
    private OrthographicCamera uiCamera;

    private ScreenListener listener;

    private boolean active = false;
    private boolean wonThisLevel = false;
    private boolean paused = false;
    private boolean wasPaused = false;

    /**
     * Camera centre after clamping but before pixel rounding; drawParallax reads it so background
     * scrolling stays smooth even though the camera itself snaps to pixels.
     */
    private float rawCamX;
    private float rawCamY;

    private final Texture bgBack;
    private final Texture bgMiddle;
    private final Texture bgFront;
    private final Texture lightSheetTex;
    private BackgroundLightMotes backgroundLightMotes;

    Texture tileset;
    Texture emptyTex, fullTex, arrowTex, lineDotTex;
    Texture gnawUITex;
    Texture pause_panel;
    TextureRegion gnawUIRegion;
    private BitmapFont font;

    Texture resetButtonDefaultTex;
    Texture resetButtonHoverTex;
    /**
     * Hit rectangle of the reset button in screen pixels, y pointing up; drawUI writes it and
     * handleResetButton reads it one frame later.
     */
    private Rectangle resetBtnRect = new Rectangle();
    private boolean resetBtnHovered = false;
    private boolean prevResetBtnHovered = false;

    private Texture btnDefault, btnHover;

    private Rectangle resumeBtn, exitBtn;

    /**
     * Index of the pause button under the mouse: 0 is Resume, 1 is Exit, -1 is none. The previous
     * value is kept so the hover sound plays only when the mouse moves onto a new button.
     */
    private int pauseHoveredBtn = -1;
    private int prevPauseHoveredBtn = -1;

    TextureRegion arrowRegion;
    TextureRegion dotRegion;

    Affine2 arrowTransform = new Affine2();

    public LevelScene(AssetDirectory directory, SpriteBatch batch, GameplayController gameplay,
                      SceneController sceneController, AudioController audioController) {
        this.directory = directory;
        this.batch = batch;
        this.gameplay = gameplay;
        debugRenderer = new DebugRenderer();
        this.audioController = audioController;
        this.sceneController = sceneController;

        // loadNearest returns null for missing keys, so every later draw of these textures is
        // guarded by a null check rather than failing here.
        emptyTex = loadNearest("acorn-ui-empty");
        fullTex = loadNearest("acorn-ui-full");
        tileset = loadNearest("tileset");
        arrowTex = loadNearest("arrow");
        lineDotTex = loadNearest("line-dot");
        gnawUITex = loadNearest("gnawUI");
        pause_panel = (loadNearest("pause-base"));
        btnDefault = (loadNearest("start-button"));
        btnHover = (loadNearest("start-button-hover"));
        arrowRegion = new TextureRegion(arrowTex);
        dotRegion = new TextureRegion(lineDotTex);
        gnawUIRegion = new TextureRegion(gnawUITex);
        font = directory.getEntry("shared-retro", BitmapFont.class);

        resetButtonDefaultTex = loadNearest("reset-button-default");
        resetButtonHoverTex   = loadNearest("reset-button-hover");
        bgBack  = loadNearest("bg-back");
        bgMiddle = loadNearest("bg-middle");
        bgFront = loadNearest("bg-front");
        lightSheetTex = loadNearest("light-sheet");

        // Background music starts as soon as the scene is built, before show, and render pauses
        // and resumes it around the pause menu.
        audioController.loadMusic("background-music");
        audioController.playMusic();
    }

    @Override public void show() { active = true; }
    @Override public void hide() { active = false; }

    @Override
    public void resize(int w, int h) {
        // The world camera is created once and reused, while uiCamera is rebuilt on each resize.
        // Dividing the window by pixels per tile gives a 16-unit-wide viewport, e.g. 1280x720
        // gives 80 px per tile and a 16 x 9 view.
        if (camera == null) camera = new OrthographicCamera();
        float pxPerTile = w / SCREEN_WIDTH_TILES;
        camera.setToOrtho(false, w / pxPerTile, h / pxPerTile);
        camera.update();

        // Button rectangles are in window pixels, so they are rebuilt for every new size before
        // the UI camera that they are hit-tested against.
        layoutButtons(w, h);
        uiCamera = new OrthographicCamera();
        uiCamera.setToOrtho(false, w, h);
        uiCamera.update();
        gameplay.notifyResize(w, h);
        // The gameplay is told the new size and repopulated on every resize, and the light motes
        // are rebuilt against the resulting map bounds and tile pixel size.
        gameplay.populate();
        backgroundLightMotes = new BackgroundLightMotes(lightSheetTex, gameplay.getBounds(),
            gameplay.getTilePixelSize());
    }

    @Override
    public void render(float delta) {
        // Frames arriving while the screen is hidden are ignored entirely, so neither simulation
        // nor input runs.
        if (!active) return;

        // The pause flag is taken from the gameplay each frame, so it overrides whatever pause()
        // or resume() last set.
        paused = gameplay.isPaused();

        // The camera is moved before the gameplay update so the update works with this frame's
        // camera position.
        if (!paused) {
            updateCamera();
            gameplay.update(delta, camera);
        }

        if (paused) {
            // Music is paused on every paused frame; it is restarted only on the
            // paused-to-unpaused transition detected through wasPaused below.
            audioController.pauseMusic();
            gameplay.onPause();
            handlePauseInput();
        }

        // With a listener, a win leaves through EXIT_WIN and skips drawing. Without one, the
        // scene stays and the win overlay is drawn instead.
        if (gameplay.hasWon()) {
            if (listener != null) {
                listener.exitScreen(this, GameplayController.EXIT_WIN);
                return;
            }
            wonThisLevel = true;
        }

        // A pending exit code from gameplay leaves the screen the same way as a win; without a
        // listener it is ignored and the frame continues.
        if (gameplay.hasExitCode()) {
            if (listener != null) {
                listener.exitScreen(this, gameplay.getExitCode());
                return;
            }
        }

        // wasPaused holds the previous frame's state, so playMusic runs once on the frame the
        // pause menu closes, not every frame.
        if (wasPaused && !paused) audioController.playMusic();
        wasPaused = paused;

        handleResetButton();
        draw(delta);
    }

    /**
     * Only two buttons are placed, but the block is sized for three and centred inside the bottom
     * LAYOUT_Y_FRAC of the window. At 1280x720: buttons 400x80, spacing 32, region 495, block 304,
     * startY 399.5, so Resume sits at y 319.5 and Exit at 207.5, both at x 440.
     */
    private void layoutButtons(float w, float h) {
        float btnW = w * BUTTON_W_FRAC;
        float btnH = h * BUTTON_H_FRAC;
        float spacing = h * SPACING_FRAC;
        float regionH = h * LAYOUT_Y_FRAC;

        float totalH = 3f * btnH + 2f * spacing;
        float startY = (regionH + totalH) / 2f;
        float x = (w - btnW) / 2f;

        resumeBtn = new Rectangle(x, startY - btnH, btnW, btnH);
        exitBtn   = new Rectangle(x, startY - btnH * 2 - spacing, btnW, btnH);
    }

    private void handlePauseInput() {
        // ESC closes the menu, but the rest of this method still runs this frame with the button
        // rectangles still live.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            paused = false;
            gameplay.setPaused(paused);
        }

        float mx = Gdx.input.getX();
        // Mouse y from libGDX grows downward, while the UI camera and the rectangles use y up, so
        // it is flipped against the viewport height.
        float my = uiCamera.viewportHeight - Gdx.input.getY();
        if (resumeBtn.contains(mx, my)) pauseHoveredBtn = 0;
        else if (exitBtn.contains(mx, my)) pauseHoveredBtn = 1;
        else pauseHoveredBtn = -1;

        if (pauseHoveredBtn != -1 && pauseHoveredBtn != prevPauseHoveredBtn) {
            audioController.playSound("hover");
        }
        prevPauseHoveredBtn = pauseHoveredBtn;

        // Hover state is tracked every frame; clicks act only on the frame the touch begins, so
        // holding the button does not repeat the action.
        if (!Gdx.input.justTouched()) {
            return;
        }
        float tx = Gdx.input.getX();
        float ty = uiCamera.viewportHeight - Gdx.input.getY();
        if (resumeBtn.contains(tx, ty)) {
            paused = false; gameplay.setPaused(paused);
            audioController.playSound("click");
        } else if (exitBtn.contains(tx, ty)) {
            audioController.playSound("click");
            // Exit Game closes the whole application rather than returning to another scene.
            Gdx.app.exit();
        }
    }

    /**
     * resetBtnRect is filled in by drawUI, which runs after this. The hit test therefore uses the
     * previous frame's rectangle, and the rectangle is empty until the first draw. While paused
     * the button lies under the pause panel and takes no input.
     */
    private void handleResetButton() {
        if (paused || resetButtonDefaultTex == null || gameplay.getPlayer() == null) return;
        float mx = Gdx.input.getX();
        float my = uiCamera.viewportHeight - Gdx.input.getY();
        resetBtnHovered = resetBtnRect.contains(mx, my);
        if (resetBtnHovered && !prevResetBtnHovered) {
            audioController.playSound("hover");
        }
        prevResetBtnHovered = resetBtnHovered;

        // The hover test has already been refreshed above, so a click counts only while the
        // pointer is over the last drawn button, and only on the frame the left button goes down.
        if (resetBtnHovered && Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) {
            audioController.playSound("click");
            gameplay.resetToCheckpoint();
        }
    }

    @Override public void pause()   { paused = true;  }
    @Override public void resume()  { paused = false; }
    @Override public void dispose() {
        gameplay.dispose();
        debugRenderer.dispose();
    }

    /**
     * Without a player the camera keeps its last position.
     */
    private void updateCamera() {
        if (gameplay.getPlayer() == null) return;

        float px = gameplay.getPlayer().getObstacle().getX();
        float py = gameplay.getPlayer().getObstacle().getY();

        float halfW = camera.viewportWidth / 2f;
        float halfH = camera.viewportHeight / 2f;

        float mapW = gameplay.getBounds().width;
        float mapH = gameplay.getBounds().height;

        // Raising the target by 17% of the view height shows more space above the player than
        // below; with a 9-unit view that is 1.53 units.
        float yOffset = camera.viewportHeight * 0.17f;

        // The centre is clamped so the view never shows past the map edges: it stays at least half
        // a view from each side.
        float cx = MathUtils.clamp(px, halfW, mapW - halfW);
        float cy = MathUtils.clamp(py + yOffset, halfH, mapH - halfH);

        rawCamX = cx;
        rawCamY = cy;

        // Round camera position to screen pixels to eliminate sub-pixel texture filtering
        float ppu = Gdx.graphics.getWidth() / camera.viewportWidth;
        // Snapping to whole screen pixels avoids shimmering of nearest-filtered textures. With 80
        // px per unit, x 10.37 becomes 829.6 px, rounds to 830 and returns 10.375.
        cx = Math.round(cx * ppu) / ppu;
        cy = Math.round(cy * ppu) / ppu;

        camera.position.set(cx, cy, 0f);
        camera.update();
    }

    private void draw(float dt) {
        ScreenUtils.clear(0f, 0f, 0f, 1f);

        batch.begin(camera);

        // Light motes are updated only once they report ready; they are still drawn by
        // drawBackground whenever they exist.
        if (backgroundLightMotes != null && backgroundLightMotes.isReady()) {
            backgroundLightMotes.update(dt);
        }

        // Background and parallax
        drawBackground();

        // TileMap terrain layers
        drawTileLayers();

        // Entities on grid
        drawEntities();

        // Sprites
        drawSprites();

        // UI 'HUD'
        drawUI();

        // All world-space layers share one batch pass; the pause menu needs its own pass because
        // it uses the pixel-space UI camera.
        batch.end();

        if (paused) {
            batch.begin(uiCamera);
            drawPauseMenu();
            batch.end();
        }

        // Physics debug shapes are drawn last with the world camera so they sit above everything,
        // including the pause menu.
        if (gameplay.isDebugEnabled()) debugRenderer.render(gameplay.getWorld(), camera);
    }

    private void drawTileLayers() {
        // Terrain is drawn before the Tutorial layer, so tutorial tiles appear on top of terrain.
        drawTileLayer("Terrain");
        drawTileLayer("Tutorial");
    }

    private void drawEntities() {
        // Buttons
        for(Button b : gameplay.getButtons()) {
            Texture tex = b.getCurrentTexture();
            if(tex == null) continue;
            Vector2 pos = b.getDrawPosition();
            // Buttons and closed doors are drawn as one-world-unit squares, i.e. a single tile at
            // their position.
            batch.draw(tex, pos.x, pos.y, 1f, 1f);
        }

        // Checkpoints
        for(Checkpoint c : gameplay.getCheckpoints()) {
            TextureRegion region = c.getCurrentTextureRegion();
            if (region == null) continue;
            batch.draw(region, c.getDrawX(), c.getDrawY(), c.getDrawWidth(), c.getDrawHeight());
        }

        // Doors (closed only)
        for(Door d : gameplay.getDoors()) {
            // Open doors are not drawn at all.
            if (d.isOpen()) continue;
            Texture tex = d.getTexture();
            if (tex == null) continue;
            batch.draw(tex, d.getTileOriginX(), d.getTileOriginY(), 1f, 1f);
        }

        // Hazards
        for (Hazard h : gameplay.getHazards()) h.draw(batch);

        for(Goal g : gameplay.getGoals()) {
            TextureRegion region = g.getCurrentTextureRegion();
            if (region == null) continue;
            batch.draw(region, g.getTileOriginX(), g.getTileOriginY(), g.getDrawSize(), g.getDrawSize());
        }

        for(Collectibles collectible : gameplay.getCollectibles()) {
            if(collectible.isCollected()) continue;
            if (collectible.getTextureRegion() != null) {
                batch.draw(collectible.getTextureRegion(), collectible.getDrawX(), collectible.getDrawY(), collectible.getDrawWidth(), collectible.getDrawHeight());
            }
        }

        for(Enemy enemy : gameplay.getEnemies()){
            if(enemy.getTextureRegion() == null) continue;
            if(enemy.isDeathComplete()) continue;
            // Dead enemies are tinted gray until their death finishes, after which they are
            // skipped. The tint is set back to white after each draw so later entities are not
            // affected.
            if(enemy.isDead()) batch.setColor(Color.GRAY);
            batch.draw(enemy.getTextureRegion(), enemy.getDrawX(), enemy.getDrawY(), enemy.getDrawWidth(), enemy.getDrawHeight());
            if(enemy.isDead()) batch.setColor(Color.WHITE);
        }
    }

    private void drawSprites() {
        for(ObstacleSprite s : gameplay.getSprites()) s.draw(batch);

        // gnawing UI drawn on top of sprites, below arrow dots
        if (this.getLevelIndex() > 3) drawGnawUI();

        // aiming guide overlay
        if (gameplay.isAiming()) {
            float px = gameplay.getPlayer().getObstacle().getX();
            float py = gameplay.getPlayer().getObstacle().getY();
            Vector2 dir = gameplay.getAimDirection();
            // The same 20-unit range is used for the hit point and both hit tests, so the dot line
            // and its colour refer to the same raycast result.
            float maxRange = 20f;

            Vector2 hitPoint = gameplay.getAimRaycastHit(maxRange);
            boolean plantable = gameplay.isAimHitPlantable(maxRange);
            boolean isEnemy = gameplay.isAimHitEnemy(maxRange);

            // Line of evenly spaced dots from the player to the raycast hit point
            float dotSize = 4f / gameplay.getTilePixelSize();
            float dotSpacing = dotSize * 2.5f;
            float startDist = 0.3f;

            float dx = hitPoint.x - px;
            float dy = hitPoint.y - py;
            float totalDist = (float) Math.sqrt(dx * dx + dy * dy);

            // Colour shows what the aim hits: white for a plantable surface, green for an enemy,
            // red otherwise. Plantable wins if both tests are true.
            if (plantable) {
                batch.setColor(Color.WHITE);
            } else if (isEnemy) {
                batch.setColor(Color.GREEN);
            } else {
                batch.setColor(Color.RED);
            }

            for (float t = startDist; t < totalDist; t += dotSpacing) {
                // Dots step along the aim direction, and the distance to the hit only decides when
                // to stop. Half the dot size is subtracted so each dot is centred on its point.
                float dotX = px + dir.x * t - dotSize / 2f;
                float dotY = py + dir.y * t - dotSize / 2f;
                batch.draw(lineDotTex, dotX, dotY, dotSize, dotSize);
            }

            // The batch tint is set back to white so later draws are not coloured.
            batch.setColor(Color.WHITE);
        }
    }

    // Flip Y (mapHeight - 1 - row) and use the local tile ID for the source region
    private void drawTileLayer(String layerName) {
        // The layer data is a flat row-major list of global tile ids starting at the top row, and
        // 0 marks an empty cell. The counter i must advance for every entry, skipped ones
        // included, or later tiles shift.
        JsonValue mapData = gameplay.getMapData();
        int mapWidth = mapData.getInt("width");
        int mapHeight = mapData.getInt("height");
        JsonValue layer = findLayer(mapData, layerName);
        if(layer == null) return;

        int i = 0;
        for(JsonValue tile = layer.get("data").child; tile != null; tile = tile.next) {
            int tileId = tile.asInt();
            if(tileId == 0) { i++; continue; }

            Texture layerTileset = gameplay.getTilesetTextureForGid(tileId);
            if(layerTileset == null) { i++; continue; }

            // With width 40, height 20 and i 85: column 5, row 2, drawn at y 17 because world y
            // grows upward.
            int col = i % mapWidth;
            int row = i / mapWidth;
            int flippedY = mapHeight - 1 - row;

            int sheetIdx = gameplay.getLocalTileIdForGid(tileId);
            int tilePx = gameplay.getTilePixelSizeForGid(tileId);
            int tilesetCols = gameplay.getTileColumnsForGid(tileId);
            // The local id is split into column and row of the tileset sheet. With 8 columns, 16
            // px tiles and local id 13 the source is x 80, y 16.
            int srcX = (sheetIdx % tilesetCols) * tilePx;
            int srcY = (sheetIdx / tilesetCols) * tilePx;

            batch.draw(layerTileset,
                col * 1f, flippedY * 1f, 1f, 1f,
                srcX, srcY, tilePx, tilePx,
                false, false);
            i++;
        }
    }

    private void drawUI() {
        // At least three acorn slots are shown, more if the player carries more. Full icons fill
        // from the right, so with 1 acorn out of 3 slots only the last slot is full.
        int acornCount = (gameplay.getPlayer() == null) ? 0 : gameplay.getPlayer().getAcornCount();
        int maxAcorns = Math.max(3, acornCount);
        float iconSize  = 1.2f;
        float iconPadding = 0.1f;
        float btnGap = 0.3f;

        boolean hasResetBtn = resetButtonDefaultTex != null && resetButtonHoverTex != null;

        // The row is right-aligned to the top-right corner of the view. With 3 slots and the reset
        // button it is 3 × 1.3 + 0.3 + 1.2 = 5.4 units wide.
        float totalWidth = (maxAcorns * (iconSize + iconPadding)) + (hasResetBtn ? btnGap + iconSize : 0);
        float startX = camera.position.x + camera.viewportWidth / 2f - totalWidth - 0.2f;
        float iconY  = camera.position.y + camera.viewportHeight / 2f - iconSize - 0.3f;

        for (int i = 0; i < maxAcorns; i++) {
            Texture tex = (i >= maxAcorns - acornCount) ? fullTex : emptyTex;
            float iconX = startX + i * (iconSize + iconPadding);
            batch.draw(tex, iconX, iconY, iconSize, iconSize);
        }

        if (hasResetBtn) {
            float btnSize = iconSize;
            float btnX    = startX + maxAcorns * (iconSize + iconPadding) + btnGap;
            float btnY    = iconY;

            // Convert game-unit position to screen pixels so hover tracks correctly under camera panning
            float ppu     = Gdx.graphics.getWidth()  / camera.viewportWidth;
            float ppuY    = Gdx.graphics.getHeight() / camera.viewportHeight;
            float camLeft = camera.position.x - camera.viewportWidth  / 2f;
            float camBot  = camera.position.y - camera.viewportHeight / 2f;

            // The rectangle is stored in window pixels with y up, matching the flipped mouse
            // coordinates in handleResetButton. It depends on the camera position of this frame.
            resetBtnRect.set((btnX - camLeft) * ppu, (btnY - camBot) * ppuY, btnSize * ppu, btnSize * ppuY);

            Texture btnTex = resetBtnHovered ? resetButtonHoverTex : resetButtonDefaultTex;
            batch.draw(btnTex, btnX, btnY, btnSize, btnSize);
        }

        // The win overlay is drawn last within the world pass; it switches the batch to the UI
        // camera and back.
        if (wonThisLevel) {
            drawWinOverlay();
        }
    }

    private void drawBackground() {
        // parallax draws rely on raw cam positions
        if (bgBack  != null) drawParallax(bgBack,  0.00f);
        if (bgMiddle != null) drawParallax(bgMiddle, 0.3f);
        if (backgroundLightMotes != null) backgroundLightMotes.draw(batch, camera);
        if (bgFront != null) drawParallax(bgFront, 0.9f);
    }

    private void drawParallax(Texture tex, float parallaxX) {
        // draw a parallax texture across the viewport, using a PPU so textures scale to the window
        float ppu = DESIGN_W / camera.viewportWidth;
        float texW = tex.getWidth()  / ppu;
        float texH = tex.getHeight() / ppu;

        float camLeft = camera.position.x - camera.viewportWidth / 2f;

        // compute parallax X using the raw camera position so background lags behind
        float scrollX = rawCamX * parallaxX;

        // The modulo wraps scrolling into one texture width, and two extra copies cover the gap
        // left by the offset. For example rawCamX 40 at factor 0.3 gives an offset of 12 units,
        // and three copies are drawn.
        float offsetX = scrollX % texW;
        int copiesX = (int)(camera.viewportWidth / texW) + 2;

        for (int i = 0; i < copiesX; i++) {
            float drawX = camLeft + i * texW - offsetX;
            // Layers are drawn at world y 0, so they stay anchored to the bottom of the map rather
            // than following the camera vertically.
            batch.draw(tex, drawX, 0, texW, texH);
        }
    }

    private void drawWinOverlay() {
        BitmapFont font = directory.getEntry("shared-retro", BitmapFont.class);
        if (font == null) return;

        // Ensure we are using the UI camera so coordinates match screen pixels
        batch.end();
        batch.begin(uiCamera);

        GlyphLayout layout = new GlyphLayout();
        float cx = uiCamera.viewportWidth  / 2f;
        float cy = uiCamera.viewportHeight / 2f;

        // --- "Next Realm?" Prompt ---
        font.getData().setScale(0.8f);
        String line1 = "Next Realm?";
        layout.setText(font, line1);

        font.setColor(Color.WHITE);
        font.draw(batch, line1,
            cx - layout.width / 2f,
            cy + layout.height + 20f);

        // --- Instructions ---
        font.getData().setScale(0.4f);
        String line2 = "Press SPACE, ENTER, or ESC";
        layout.setText(font, line2);

        font.setColor(1f, 1f, 1f, 0.8f);
        font.draw(batch, line2,
            cx - layout.width / 2f,
            cy - 10f);

        // Reset font settings for other renders
        font.getData().setScale(1.0f);

        // Return to gameplay camera for any other batch items
        batch.end();
        batch.begin(camera);
    }

    private void drawGnawUI() {
        Branch branch = gameplay.getGnawTargetBranch();
        if(branch == null || gnawUITex == null) return;

        String gnawType = gameplay.getGnawType(branch);
        if(gnawType == null) return;

        float tilePx = gameplay.getTilePixelSize();
        float spriteW = 15f / tilePx;
        float spriteH = 6f / tilePx;

        float bx = branch.getObstacle().getX();
        float by = branch.getObstacle().getY();
        float bw = branch.getWidth();
        float bh = branch.getHeight();

        // Determine where the gnaw indicator goes
        // If the support parent has been gnawed but the joint still exists, show it at the joint anchor
        float indicatorX, indicatorY;
        // A branch whose supporting parent was already gnawed but is still jointed to it shows the
        // indicator at the joint anchor. Otherwise a full gnaw marks the attached end and any
        // other gnaw type marks the centre.
        boolean severSupportJoint = branch.getJointToParent() != null
            && branch.getSupportParent() != null
            && branch.getSupportParent().hasBeenGnawed();

        if (severSupportJoint) {
            Vector2 jointAnchor = branch.getJointToParent().getAnchorB();
            indicatorX = jointAnchor.x;
            indicatorY = jointAnchor.y;
        } else if(branch.isHorizontal()) {
            if("full".equals(gnawType)) {
                // The attached end is half the branch length to the right or left of centre,
                // depending on which side the branch is attached.
                indicatorX = branch.isAttachedOnRight() ? bx + bw / 2f : bx - bw / 2f;
            } else {
                indicatorX = bx;
            }
            indicatorY = by;
        } else {
            if("full".equals(gnawType) && branch.isAttachedOnCeiling()) {
                indicatorY = by + bh / 2f;
            } else if("full".equals(gnawType)) {
                indicatorY = by - bh / 2f;
            } else {
                indicatorY = by;
            }
            indicatorX = bx;
        }

        // Rotate based on branch orientation and body angle
        float rotation = branch.isHorizontal() ? 90f : 0f;
        if (branch.getObstacle().getBody() != null) {
            rotation += branch.getObstacle().getBody().getAngle() * MathUtils.radiansToDegrees;
        }

        // The transform moves to the indicator point and rotates there; the final shift by half
        // the sprite size centres the 15x6-pixel sprite on that point before the rotation.
        Affine2 t = new Affine2();
        t.setToTrnRotScl(indicatorX, indicatorY, rotation, 1f, 1f);
        t.translate(-spriteW / 2f, -spriteH / 2f);

        batch.draw(gnawUIRegion, spriteW, spriteH, t);
    }

    private void drawPauseMenu() {
        // draw panel using uiCamera coordinates (pixel-accurate) so it stays fixed
        if (pause_panel == null) return;
        // The panel keeps the 512x288 design aspect and is scaled by window height; at 720 px tall
        // the scale is 2.5 and the panel fills 1280x720 centred.
        float scale = designScale();
        float panelW = DESIGN_W * scale;
        float panelH = DESIGN_H * scale;

        float panelX = (uiCamera.viewportWidth - panelW) / 2f;
        float panelY = (uiCamera.viewportHeight - panelH) / 2f;
        batch.draw(pause_panel, panelX, panelY, panelW, panelH);

        drawButton(resumeBtn, "Resume", 0);
        drawButton(exitBtn,   "Exit Game", 1);
    }

    private void drawButton(Rectangle btn, String label, int index) {
        // The button art is drawn at twice its pixel size and centred on the hit rectangle, so its
        // visible size need not match the rectangle used for clicks.
        float bgScale = 2f;
        Texture tex = (pauseHoveredBtn == index) ? btnHover : btnDefault;
        if (tex != null) {
            float drawW = tex.getWidth() * bgScale;
            float drawH = tex.getHeight() * bgScale;
            float drawX = btn.x + (btn.width - drawW) / 2f;
            float drawY = btn.y + (btn.height - drawH) / 2f;
            batch.draw(tex, drawX, drawY, drawW, drawH);
        }

        font.getData().setScale(FONT_SCALE * bgScale);
        float bx = btn.x;
        // The baseline is placed so the capital letters sit centred vertically in the rectangle.
        // Text is centred horizontally across the button width by the alignment argument.
        float by = btn.y + btn.height / 2f + font.getCapHeight() / 2f;
        float glow = 2f;
        float[] glowColor = (pauseHoveredBtn == index)
            ? new float[]{1f, 0.8f, 0.2f, 0.2f}
            : new float[]{0.4f, 0.8f, 1f, 0.2f};

        // The glow is the label drawn eight times in a faint colour, offset 2 pixels in every
        // direction, before the solid label goes on top. It is warm when hovered and cool
        // otherwise.
        font.setColor(glowColor[0], glowColor[1], glowColor[2], glowColor[3]);
        font.draw(batch, label, bx - glow, by, btn.width, 1, false);
        font.draw(batch, label, bx + glow, by, btn.width, 1, false);
        font.draw(batch, label, bx, by + glow, btn.width, 1, false);
        font.draw(batch, label, bx, by - glow, btn.width, 1, false);
        font.draw(batch, label, bx - glow, by + glow, btn.width, 1, false);
        font.draw(batch, label, bx + glow, by + glow, btn.width, 1, false);
        font.draw(batch, label, bx - glow, by - glow, btn.width, 1, false);
        font.draw(batch, label, bx + glow, by - glow, btn.width, 1, false);

        font.setColor(pauseHoveredBtn == index ? Color.WHITE : new Color(0.847f, 0.969f, 0.976f, 1f));
        font.draw(batch, label, bx, by, btn.width, 1, false);

        // The scale is put back to 1 because the font is shared with other text drawing.
        font.getData().setScale(1f);
    }
    private JsonValue findLayer(JsonValue mapData, String name) {
        // Returns the first layer with a matching name, or null, in which case drawTileLayer draws
        // nothing for that layer.
        for(JsonValue l = mapData.get("layers").child; l != null; l = l.next) {
            if(l.getString("name").equals(name)) return l;
        }
        return null;
    }

    /**
     * Scale from the 288-pixel design height to the current window height; it needs uiCamera, so
     * it works only after resize.
     */
    private float designScale() { return uiCamera.viewportHeight / DESIGN_H; }

    private Texture loadNearest(String key) {
        Texture t = directory.getEntry(key, Texture.class);
        // Nearest filtering keeps pixel art sharp when scaled. A missing key returns null without
        // error, and callers check for null before drawing.
        if (t != null) t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        return t;
    }

    private Texture loadInternal(String path) {
        FileHandle file = Gdx.files.internal(path);
        if (!file.exists()) file = Gdx.files.internal("assets/" + path);
        if (!file.exists()) return null;

        Texture texture = new Texture(file);
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

        return texture;
    }

    public void setScreenListener(ScreenListener listener) { this.listener = listener; }
    public boolean isDebug() { return gameplay.isDebugEnabled(); }
    public int getLevelIndex() {return gameplay.getLevelIndex();}
}
