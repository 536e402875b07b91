package root.gameplay;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import root.Headless;
import root.RecordingAudio;
import root.ScriptedInput;
import root.gameplay.objects.Branch;
import root.gameplay.objects.Button;
import root.gameplay.objects.Door;
import root.gameplay.objects.Player;

/** A level's GameplayController, populated and stepped as LevelScene does at 1280x720. */
class Play {
    /**
     * Fixed 60 steps a second, so frame counts in tests read as time: 60 frames is one second.
     */
    static final float DT = 1 / 60f;

    /**
     * Shared through Headless rather than made for each Play.
     */
    final ScriptedInput input = Headless.input;
    final RecordingAudio audio = new RecordingAudio(Headless.directory());
    final GameplayController game;
    final OrthographicCamera camera = new OrthographicCamera();

    Play(int levelIndex) {
        game = new GameplayController(Headless.directory(), levelIndex, audio);
        // 16 by 9 units on 1280 by 720 is 80 px a unit. aimAt relies on this match.
        camera.setToOrtho(false, 16, 9);
        camera.update();
        // The same size the camera maps, so pointer positions from aimAt land where the camera
        // projects them.
        game.notifyResize(1280, 720);
        game.populate();
        // One frame so contacts exist before a test reads any state.
        frames(1);
    }

    Player player() {
        return game.getPlayer();
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.update(DT, camera);
            input.endFrame();
        }
    }

    /** Holds the key for n frames, then lets it go. */
    void hold(int key, int n) {
        input.hold(key);
        frames(n);
        // Released after the frames, so the key is down for exactly n updates.
        input.release(key);
    }

    void tap(int key) {
        hold(key, 1);
    }

    /** Puts the player at rest at (x, y) and lets it settle. */
    void place(float x, float y) {
        // Velocity is cleared so a run or fall before the move doesn't carry over.
        player().getObstacle().setPosition(x, y);
        player().getObstacle().setVX(0);
        player().getObstacle().setVY(0);
        frames(20);
    }

    /** Points the mouse at a world position through the camera. */
    void aimAt(float x, float y) {
        Vector3 screen = camera.project(new Vector3(x, y, 0));
        // project gives y up from the bottom; the pointer counts y down from the top. So world y
        // 0, at screen 0, becomes pointer y 720.
        input.pointer(screen.x, 720 - screen.y);
    }

    /** Holds the left button aimed at a world position and lets it go: one shot. */
    void shootAt(float x, float y) {
        aimAt(x, y);
        input.buttonDown();
        frames(2);
        // Aimed again just before release, so the pointer is on the target when the button goes
        // up.
        aimAt(x, y);
        input.buttonUp();
        frames(1);
    }

    /** Holds Space until the jump ends and answers how high the player rose. */
    float jumpHeight() {
        float start = player().getObstacle().getY();
        float peak = start;
        input.hold(Input.Keys.SPACE);
        // Samples 90 frames (1.5 s). A jump still rising after that is cut short.
        for (int i = 0; i < 90; i++) {
            frames(1);
            peak = Math.max(peak, player().getObstacle().getY());
        }
        input.release(Input.Keys.SPACE);
        return peak - start;
    }

    Door door(String id) {
        for (Door d : game.getDoors()) if (d.getId().equals(id)) return d;
        return null;
    }

    Button button(String id) {
        for (Button b : game.getButtons()) if (b.getId().equals(id)) return b;
        return null;
    }

    /** The first branch that is, or isn't, a springy piece. */
    Branch branch(boolean spring) {
        // First match in list order, or null when none.
        for (Branch b : game.getBranches()) if (b.isSpring() == spring) return b;
        return null;
    }

    /** Puts the player at (px, py), plants a branch as an acorn does at (x, y), and gnaws it. */
    void gnawPlanted(float px, float py, float x, float y, Branch.AttachFace face) {
        place(px, py);
        plant(x, y, face, null);
        tap(Input.Keys.E);
    }

    /** Plants a branch as an acorn does at a world point, and lets it grow. */
    void plant(float x, float y, Branch.AttachFace face, Branch support) {
        game.onAcornPlant(new Vector2(x, y), face, support);
        // Thirty frames let the branch grow before the caller goes on.
        frames(30);
    }
}
