/*
 * Moves the game between its screens: start, level select, settings, a level and the end scene.
 * Each navigation method disposes the current screen, builds a new scene from the shared asset
 * directory, sprite batch and audio controller, and passes it to setScreen. setScreen records it
 * as currentScreen and hands it to the libGDX Game. Although this class implements Screen, its
 * render, show, hide, pause and resume do nothing; only resize and dispose forward to the current
 * screen.
 */
package root;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;

import edu.nornedor.gdiac.assets.AssetDirectory;
import edu.nornedor.gdiac.graphics.SpriteBatch;
import edu.nornedor.gdiac.util.ScreenListener;

import root.gameplay.GameplayController;
import root.scenes.EndScene;
import root.scenes.LevelScene;
import root.scenes.LevelSelectScene;
import root.scenes.SettingScene;
import root.scenes.StartScene;

public class SceneController implements Screen {

    public static final int TOTAL_LEVELS = 20;

    private Game game;
    private Screen currentScreen;
    protected SpriteBatch batch;
    AssetDirectory directory;
    private LevelSelectScene levelSelectScene;
    private SettingScene settingScene;
    /**
     * Passed on only to level scenes in loadLevel; the other scenes never receive it.
     */
    private ScreenListener screenListener;
    private AudioController audioController;
    private SettingsManager settingsManager;


    public SceneController(Game game, AssetDirectory directory, SpriteBatch batch, AudioController audioController) {
        this.game = game;
        this.directory = directory;
        this.batch = batch;
        this.audioController = audioController;
        this.settingsManager = new SettingsManager();

        // The constructor opens on the start scene; there is no earlier screen to dispose.
        StartScene startScene = new StartScene(this, directory, batch, audioController);
        setScreen(startScene);
    }


    public void loadLevel(int levelIndex) {
        // Check if currentScreen is non-null before disposing
        if (currentScreen != null) {
            currentScreen.dispose();
        }
        // A new GameplayController is built on every call, so each load starts the level from
        // fresh state.
        GameplayController gameplayController = new GameplayController(directory, levelIndex, audioController);
        LevelScene levelScene = new LevelScene(directory, batch, gameplayController, this, audioController);
        // The listener is read at load time, so setScreenListener must be called before loadLevel
        // for the level scene to receive a non-null listener.
        levelScene.setScreenListener(screenListener);
        setScreen(levelScene);
    }
    public void restartLevel(int levelIndex) {
        // Restarting is the same as loading: the running level scene is disposed and rebuilt.
        loadLevel(levelIndex);
    }


    public void goToEndScene(int completedLevelIndex) {
        if (currentScreen != null) {
            currentScreen.dispose();
        }
        EndScene endScene = new EndScene(this, directory, batch, completedLevelIndex, audioController);
        setScreen(endScene);  // This will automatically play the victory sound when EndScene is set
    }

    private void setScreen(Screen screen) {
        // Recorded before handing off, so getCurrentScreen and the next disposal see the new
        // scene.
        currentScreen = screen;
        // Add victory sound when transitioning to EndScene
        if (screen instanceof EndScene) {
            audioController.playSound("victory");
        }
        // The libGDX Game hides its previous screen and shows this one.
        game.setScreen(screen);
    }

    public LevelSelectScene getLevelSelectScene() {
        // Null until one of the level select methods has built a scene.
        return levelSelectScene;
    }

    public void goToLevelSelect() {
        // Check if currentScreen is non-null before disposing
        if (currentScreen != null) {
            currentScreen.dispose();
        }

        levelSelectScene = new LevelSelectScene(this, directory, batch, audioController); // Create LevelSelectScene
        setScreen(levelSelectScene); // Set the current screen as LevelSelectScene
    }

    public void goToSettings() {

        if (currentScreen != null) {
            currentScreen.dispose();
        }

        // Stored in a field, but no getter for it is shown.
        settingScene = new SettingScene(this, directory, batch, audioController);
        setScreen(settingScene);
    }

    public Screen getCurrentScreen() {
        return currentScreen;
    }


    @Override
    public void render(float delta) {}

    @Override
    public void dispose() {
        // Dispose the active screen
        if (currentScreen != null) {
            // Only the active screen is disposed; stored scenes that are no longer current were
            // disposed when they were left.
            currentScreen.dispose();
        }
    }

    @Override
    public void resize(int width, int height) {
        // Ensure currentScreen is non-null before resizing
        if (currentScreen != null) {
            // Forwarded so the active scene can adapt its layout to the new window size.
            currentScreen.resize(width, height);
        }
    }

    @Override
    public void show() {}

    @Override
    public void hide() {}

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    public SpriteBatch getSpriteBatch() {
        return batch;
    }

    public void setSpriteBatch(SpriteBatch batch) {
        // Only scenes created after this call receive the new batch; existing scenes were built
        // with the old one.
        this.batch = batch;
    }

    public void goToStartScene() {
        // Check if currentScreen is non-null before disposing
        if (currentScreen != null) {
            currentScreen.dispose();
        }

        StartScene startScene = new StartScene(this, directory, batch, audioController);
        setScreen(startScene); // Set the current screen as StartScene
    }

    /**
     * Behaves the same as goToLevelSelect.
     */
    public void goToLevelSelectScene() {
        if (currentScreen != null) {
            currentScreen.dispose();
        }
        // The current screen, which may be the stored level select scene, is disposed first, so a
        // fresh level select scene is built and stored.
        levelSelectScene = new LevelSelectScene(this, directory, batch, audioController);
        setScreen(levelSelectScene);
    }

    public void setScreenListener(ScreenListener listener) {
        this.screenListener = listener;
    }

}
