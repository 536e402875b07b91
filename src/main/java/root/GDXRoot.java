package root;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;

import edu.nornedor.gdiac.assets.AssetDirectory;
import edu.nornedor.gdiac.graphics.SpriteBatch;
import edu.nornedor.gdiac.util.ScreenListener;

import root.gameplay.GameplayController;
import root.scenes.LevelScene;

/**
 * The application: loads the assets, makes the shared batch and audio, and hands the screens to
 * the SceneController. Screens that end report here through exitScreen.
 */
public class GDXRoot extends Game implements ScreenListener {
    /** The manifest of every asset the game loads. */
    private static final String MANIFEST = "assets.json";

    private AssetDirectory directory;
    private SpriteBatch batch;
    private AudioController audioController;
    private SceneController sceneController;

    @Override
    public void create() {
        directory = new AssetDirectory(MANIFEST);
        // Blocks until every asset in the manifest is loaded, so the controllers built next can
        // read entries at once.
        directory.finishLoading();
        batch = new SpriteBatch();
        audioController = new AudioController(directory);
        // The constructor shows the start menu; the listener is what lets a level be left.
        sceneController = new SceneController(this, directory, batch, audioController);
        sceneController.setScreenListener(this);
    }

    /** Acts on the GameplayController EXIT_* code that a screen leaves with. */
    @Override
    public void exitScreen(Screen screen, int exitCode) {
        switch (exitCode) {
            case GameplayController.EXIT_WIN:
                // EXIT_WIN and EXIT_NEXT must come from a LevelScene; any other screen here throws
                // ClassCastException.
                sceneController.goToEndScene(((LevelScene) screen).getLevelIndex());
                break;
            case GameplayController.EXIT_MENU:
                sceneController.goToLevelSelect();
                break;
            case GameplayController.EXIT_NEXT:
                // Asks for one past the finished index, e.g. index 1 after index 0. loadLevel
                // decides what a missing level does.
                sceneController.loadLevel(((LevelScene) screen).getLevelIndex() + 1);
                break;
            case GameplayController.EXIT_SETTINGS:
                sceneController.goToSettings();
                break;
            case GameplayController.EXIT_QUIT:
                Gdx.app.exit();
                break;
            // Unknown codes are ignored, and the screen stays.
            default:
                break;
        }
    }

    @Override
    public void dispose() {
        // Game.dispose hides the current screen first. The directory goes last, after everything
        // that draws with its assets.
        super.dispose();
        sceneController.dispose();
        batch.dispose();
        directory.dispose();
    }
}
