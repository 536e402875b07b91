/*
 * Drives the real game through Window.run, which gives each test a new GDXRoot in one shared
 * window. Tests click window pixels and tap keys frame by frame. They then assert on the screen
 * shown, the music tracks, the audio settings and the sound keys that were played. Private fields
 * are read to reach the level index, the gameplay and the player's position.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

import org.junit.jupiter.api.Test;

import root.scenes.EndScene;
import root.scenes.LevelScene;
import root.scenes.LevelSelectScene;
import root.scenes.SettingScene;
import root.scenes.StartScene;

/** The screens' jobs, through GDXRoot as the game starts it, in a real window (Xvfb in CI). */
class ScreensTest {
    // Window pixels (y down) of the controls at 1280x720.
    static final float MID_X = 640;
    /**
     * The start menu buttons share the column MID_X; the pause panel reuses the first two rows.
     */
    static final float PLAY_Y = 360, SETTINGS_Y = 472, EXIT_Y = 584;
    /**
     * A page's level buttons share one row. Button i is at LEVEL_X0 + i × LEVEL_DX, so the third
     * is at 325 + 2 × 157.4 = 639.8.
     */
    static final float LEVEL_Y = 439, LEVEL_X0 = 325, LEVEL_DX = 157.4f, RIGHT_ARROW_X = 1126;
    static final float BACK_X = 125, BACK_Y = 75;
    /**
     * A slider value f lies at SLIDER_LEFT + f × SLIDER_WIDTH, so 0.75 is at 657.5 + 136.875 =
     * 794.375.
     */
    static final float SLIDER_LEFT = 657.5f, SLIDER_WIDTH = 182.5f, MUSIC_Y = 227, SOUND_Y = 287;
    static final float CHECKBOX_X = 825, FULLSCREEN_Y = 400, APPLY_Y = 566, CLOSE_X = 870, CLOSE_Y = 107;
    static final float NEXT_Y = 457, SMALL_Y = 527, REPLAY_X = 542, MENU_X = 737;
    static final float RESUME_Y = PLAY_Y, EXIT_GAME_Y = SETTINGS_Y, HUD_RESET_X = 1216, HUD_RESET_Y = 72;
    /** Where level 1 puts the player: its player_spawn, 0.8 tile in. */
    static final float LEVEL_1_SPAWN_X = 0.8f;

    /**
     * Casts the screen, so use it only while a level is on screen.
     */
    private static int levelIndex(Window w) {
        return ((LevelScene) w.screen()).getLevelIndex();
    }

    /**
     * The x of the player's physics body, in the same units as LEVEL_1_SPAWN_X.
     */
    private static float playerX(Window w) {
        return w.gameplay().getPlayer().getObstacle().getX();
    }

    @Test
    void startsOnTheStartMenuWithMenuMusic() {
        Window.run(w -> {
            assertInstanceOf(StartScene.class, w.screen());
            assertEquals(1280, Gdx.graphics.getWidth());
            assertTrue(w.music("menu-music").isPlaying());
        });
    }

    @Test
    void startMenuButtonsLeadOnAndQuit() {
        Window.run(w -> {
            w.click(MID_X, PLAY_Y);
            assertInstanceOf(LevelSelectScene.class, w.screen());
            // Window.click rests the pointer on the button for a frame before pressing, which is
            // what plays hover.
            assertTrue(w.sounds.contains("hover") && w.sounds.contains("click"));
            // Escape from level select leads back to the start menu, where the Settings button is
            // clicked next.
            w.tap(Input.Keys.ESCAPE);
            w.click(MID_X, SETTINGS_Y);
            assertInstanceOf(SettingScene.class, w.screen());
            w.tap(Input.Keys.ESCAPE);
            assertInstanceOf(StartScene.class, w.screen());
            w.click(MID_X, EXIT_Y);
            assertTrue(w.quit, "Exit Game quits");
        });
        // A second, fresh game, so Escape is tried on a start menu that nothing else has touched.
        Window.run(w -> {
            w.tap(Input.Keys.ESCAPE);
            assertTrue(w.quit, "ESC quits");
        });
    }

    @Test
    void levelSelectOpensOnlyLevelsThatHaveAFile() {
        Window.run(w -> {
            w.click(MID_X, PLAY_Y);
            // The third button of page one, which is level 3.
            w.click(LEVEL_X0 + 2 * LEVEL_DX, LEVEL_Y);
            assertInstanceOf(LevelSelectScene.class, w.screen(), "level 3 has no file: locked");
            w.click(RIGHT_ARROW_X, LEVEL_Y);
            w.click(LEVEL_X0, LEVEL_Y);
            // One right-arrow step moves five levels on, so the first button is now level 6.
            assertInstanceOf(LevelSelectScene.class, w.screen(), "the second page starts at locked level 6");
            w.tap(Input.Keys.R);
            w.click(LEVEL_X0 + LEVEL_DX, LEVEL_Y);
            // Level index 1 is level 2, the second button.
            assertEquals(1, ((LevelScene) w.screen()).getLevelIndex(), "R went back to page 1, and level 2 loads");
        });
    }

    @Test
    void levelSelectBackAndEscapeReturnToTheStartMenu() {
        Window.run(w -> {
            // Called directly, without the Play button having opened a level select screen first.
            w.scenes().goToLevelSelectScene();
            assertInstanceOf(LevelSelectScene.class, w.screen(), "built when none was opened before");
            w.click(BACK_X, BACK_Y);
            assertInstanceOf(StartScene.class, w.screen());
            w.click(MID_X, PLAY_Y);
            w.tap(Input.Keys.ESCAPE);
            assertInstanceOf(StartScene.class, w.screen());
        });
    }

    @Test
    void settingsSetVolumesAtOnceAndApplyOrCloseReturn() {
        Window.run(w -> {
            w.click(MID_X, SETTINGS_Y);
            // Dragging to 75% of the track sets 0.75, and the playing track then sits at 0.4 ×
            // 0.75 = 0.3.
            w.drag(SLIDER_LEFT, SLIDER_LEFT + 0.75f * SLIDER_WIDTH, MUSIC_Y);
            assertEquals(0.75f, w.audio().getMusicVolume(), 0.01f);
            assertEquals(0.4f * 0.75f, w.music("menu-music").getVolume(), 0.01f, "the playing track follows");
            w.drag(SLIDER_LEFT, SLIDER_LEFT + 0.25f * SLIDER_WIDTH, SOUND_Y);
            assertEquals(0.25f, w.audio().getSfxVolume(), 0.01f);

            w.click(CHECKBOX_X, FULLSCREEN_Y);
            // Closing after ticking the box must leave the window mode as it was.
            w.click(CLOSE_X, CLOSE_Y);
            assertInstanceOf(StartScene.class, w.screen());
            assertFalse(Gdx.graphics.isFullscreen(), "closing drops the mode choice");

            w.click(MID_X, SETTINGS_Y);
            w.click(CHECKBOX_X, FULLSCREEN_Y);
            w.click(MID_X, APPLY_Y);
            assertInstanceOf(StartScene.class, w.screen());
            assertTrue(Gdx.graphics.isFullscreen(), "Apply sets the mode");
            // Apply also keeps the volume that was set before the earlier Close.
            assertEquals(0.75f, w.audio().getMusicVolume(), 0.01f);
        });
    }

    @Test
    void touchingTheGoalShowsTheEndScreenWithTheVictorySound() {
        Window.run(w -> {
            w.click(MID_X, PLAY_Y);
            w.click(LEVEL_X0 + LEVEL_DX, LEVEL_Y);
            w.input.hold(Input.Keys.D);
            // Walks right for at most 400 frames, about 6.7 seconds at 1/60 s each, stopping as
            // soon as the screen changes.
            for (int i = 0; i < 400 && w.screen() instanceof LevelScene; i++) w.frames(1);
            assertInstanceOf(EndScene.class, w.screen());
            assertTrue(w.sounds.contains("victory"));
        });
    }

    @Test
    void endScreenLeadsToTheNextLevelAReplayOrLevelSelect() {
        Window.run(w -> {
            // Stands for winning level index 0 without playing it.
            w.scenes().goToEndScene(0);
            w.click(MID_X, NEXT_Y);
            assertEquals(1, levelIndex(w), "Next Level after level 1 is level 2");
            w.scenes().goToEndScene(1);
            w.click(MID_X, NEXT_Y);
            // Index 1 is treated as the last level, so Next has no level to load.
            assertInstanceOf(LevelSelectScene.class, w.screen(), "after the last level it leads to level select");
            w.scenes().goToEndScene(0);
            w.click(REPLAY_X, SMALL_Y);
            assertEquals(0, levelIndex(w));
            // Replay must build the level again, so the player starts at the spawn.
            assertEquals(LEVEL_1_SPAWN_X, playerX(w), 0.01f, "replayed from a fresh state");
            w.scenes().goToEndScene(0);
            w.click(MENU_X, SMALL_Y);
            assertInstanceOf(LevelSelectScene.class, w.screen());
            w.scenes().goToEndScene(0);
            w.tap(Input.Keys.ESCAPE);
            assertInstanceOf(LevelSelectScene.class, w.screen());
        });
    }

    @Test
    void pauseStopsPlayAndMusicUntilResumedAndItsExitQuits() {
        Window.run(w -> {
            w.scenes().loadLevel(1);
            // Thirty frames let the level start and its music begin before the pause.
            w.frames(30);
            w.tap(Input.Keys.P);
            assertTrue(w.gameplay().isPaused());
            assertFalse(w.music("background-music").isPlaying());
            float x = playerX(w);
            w.input.hold(Input.Keys.D);
            w.frames(20);
            w.input.release(Input.Keys.D);
            // Exact equality: no physics step may move the body while paused, not even by float
            // rounding.
            assertEquals(x, playerX(w), "nothing moves while paused");
            w.tap(Input.Keys.P);
            assertFalse(w.gameplay().isPaused());
            assertTrue(w.music("background-music").isPlaying());

            w.tap(Input.Keys.P);
            // Escape while paused resumes play instead of leaving for level select.
            w.tap(Input.Keys.ESCAPE);
            assertFalse(w.gameplay().isPaused());
            w.tap(Input.Keys.P);
            w.click(MID_X, RESUME_Y);
            assertFalse(w.gameplay().isPaused());
            w.tap(Input.Keys.P);
            w.click(MID_X, EXIT_GAME_Y);
            assertTrue(w.quit);
        });
    }

    @Test
    void resetKeyAndHudButtonBringThePlayerBack() {
        Window.run(w -> {
            w.scenes().loadLevel(0);
            w.frames(30);
            // Moves the player away by hand; the frames after it let the move take effect before
            // the reset.
            w.gameplay().getPlayer().getObstacle().setPosition(10f, 1.5f);
            w.frames(5);
            w.tap(Input.Keys.R);
            assertEquals(LEVEL_1_SPAWN_X, playerX(w), 0.05f);
            w.gameplay().getPlayer().getObstacle().setPosition(10f, 1.5f);
            w.frames(5);
            w.click(HUD_RESET_X, HUD_RESET_Y);
            assertEquals(LEVEL_1_SPAWN_X, playerX(w), 0.05f);
            w.gameplay().getPlayer().getObstacle().setPosition(10f, 1.5f);
            w.frames(5);
            w.tap(Input.Keys.P);
            w.click(HUD_RESET_X, HUD_RESET_Y);
            // While paused, the HUD reset button sits under the panel, so the player stays at x =
            // 10.
            assertEquals(10f, playerX(w), 0.05f, "the button under the pause panel takes no click");
        });
    }

    @Test
    void debugViewTogglesWithC() {
        Window.run(w -> {
            w.scenes().loadLevel(0);
            w.tap(Input.Keys.C);
            assertTrue(((LevelScene) w.screen()).isDebug());
            w.frames(3);
            w.tap(Input.Keys.C);
            assertFalse(((LevelScene) w.screen()).isDebug());
        });
    }

    @Test
    void escapeLeavesTheLevelForLevelSelect() {
        Window.run(w -> {
            w.scenes().loadLevel(0);
            w.frames(5);
            w.tap(Input.Keys.ESCAPE);
            assertInstanceOf(LevelSelectScene.class, w.screen());
        });
    }

    @Test
    void musicFollowsTheScreensAndEffectsFollowThePlay() {
        Window.run(w -> {
            assertTrue(w.music("menu-music").isPlaying());
            w.click(MID_X, SETTINGS_Y);
            w.drag(SLIDER_LEFT, SLIDER_LEFT + 0.25f * SLIDER_WIDTH, MUSIC_Y);
            w.tap(Input.Keys.ESCAPE);
            w.scenes().loadLevel(1);
            w.frames(30);
            assertFalse(w.music("menu-music").isPlaying());
            assertTrue(w.music("background-music").isPlaying());
            // The 0.25 set in settings carries into the level: 0.4 × 0.25 = 0.1.
            assertEquals(0.4f * 0.25f, w.music("background-music").getVolume(), 0.01f, "at the settings' volume");
            w.input.hold(Input.Keys.D);
            w.frames(20);
            w.input.release(Input.Keys.D);
            // Walking and then jumping must have played both a walk sound and a jump sound.
            w.tap(Input.Keys.SPACE);
            assertTrue(w.sounds.contains("walk") && w.sounds.contains("platform-jump"));
        });
    }
}
