/*
 * Drives the player through the main play actions on level index 0 and checks positions,
 * velocities, counters and the sounds the RecordingAudio captured. JUnit Jupiter makes a new
 * instance for each test method by default, so every test gets a freshly populated level. A test
 * moves the player with place, scripts keys and mouse through Play's helpers, and steps whole
 * frames. Each test depends on that map's layout: its coordinates put the player beside a pit, a
 * climbable wall, a snake, a checkpoint, a hazard tile or a button.
 */
package root.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.physics.box2d.BodyDef;

import org.junit.jupiter.api.Test;

import root.gameplay.objects.Branch;
import root.gameplay.objects.Checkpoint;
import root.gameplay.objects.Collectibles;
import root.gameplay.objects.Door;
import root.gameplay.objects.Enemy;
import root.gameplay.objects.Player;

/** The gameplay jobs on the shipped level 1, stepped as LevelScene steps it, with scripted input. */
class GameplayJobsTest {
    /**
     * The Play constructor has already stepped one frame before any test body runs.
     */
    private final Play play = new Play(0);

    /**
     * World units, read after whatever frames have already run.
     */
    private float x() { return play.player().getObstacle().getX(); }
    private float y() { return play.player().getObstacle().getY(); }

    @Test
    void runsJumpsAndFallsBackToTheSpawn() {
        // Uses y 1.41, the standing height used throughout; place zeroes the velocity and settles
        // for 20 frames.
        play.place(1f, 1.41f);
        // Thirty frames of D is half a second of simulated time; the check wants both distance
        // covered and a speed above 4 units per second.
        play.hold(Input.Keys.D, 30);
        assertTrue(x() > 2f && play.player().getVelocityX() > 4f, "runs right at speed");
        // Lets the player come to rest first, because jumpHeight measures from the current y.
        play.frames(30);
        float height = play.jumpHeight();
        assertTrue(height > 2.5f && height < 3.5f, "jumps about three tiles: " + height);

        play.place(3f, 1.41f);
        play.input.hold(Input.Keys.D);
        // Steps one frame at a time with D held until ground contacts reach zero, so the player
        // has just left the edge; the 60-frame cap ends the loop if contact never stops.
        for (int i = 0; i < 60 && play.player().getGroundContactCount() > 0; i++) play.frames(1);
        // Two airborne frames, so the Space below is pressed after leaving the ground rather than
        // while grounded.
        play.frames(2);
        float edge = y();
        // Rising more than half a unit above the y at the edge shows the jump took effect in
        // mid-air.
        play.hold(Input.Keys.SPACE, 10);
        play.input.release(Input.Keys.D);
        assertTrue(y() > edge + 0.5f, "jumps just after running off the pit's edge");

        // Dropped over the pit; a second of frames is enough to fall out of the map and respawn,
        // and the x must match the spawn within 0.05.
        play.place(4.5f, 1.6f);
        play.frames(60);
        assertEquals(play.game.spawnpoint.x, x(), 0.05f, "back at the spawn after falling out of the map");
    }

    @Test
    void clingsClimbsAndKicksOffTheWall() {
        // Left of the climbable wall; D held for 5 frames pushes the player against its left face.
        play.place(20.6f, 1.41f);
        play.input.hold(Input.Keys.D);
        play.frames(5);
        assertTrue(play.player().isTouchingClimbable());
        // With W held for half a second, the player climbs from 1.41 to past 2.5.
        play.hold(Input.Keys.W, 30);
        assertTrue(y() > 2.5f, "climbs: " + y());
        float clung = y();
        // D is still held and W released; ten frames must leave y within 0.01 of where the climb
        // stopped.
        play.frames(10);
        assertEquals(clung, y(), 0.01f, "clings without sliding down");
        // A one-frame Space tap while clinging; two frames later the velocity must point left,
        // away from the wall, and upward.
        play.tap(Input.Keys.SPACE);
        play.frames(2);
        play.input.release(Input.Keys.D);
        assertTrue(play.player().getVelocityX() < -1f && play.player().getVelocityY() > 1f, "kicks off up and away");
    }

    @Test
    void shotAcornGrowsABranchOnThePlantableWall() {
        // Aims from x 20 at a point on the plantable wall; shootAt holds the button for 2 frames
        // and then releases it.
        play.place(20f, 1.41f);
        play.shootAt(22f, 3.5f);
        // Forty frames let the acorn fly and the branch grow.
        play.frames(40);
        Branch branch = play.branch(false);
        assertNotNull(branch, "a branch grew");
        assertTrue(branch.isHorizontal() && branch.getObstacle().getX() < 21f, "out of the wall's left face");
        // The player starts with 3 acorns, so 2 means the shot spent one.
        assertEquals(2, play.player().getAcornCount());
        assertTrue(play.audio.played.contains("platform-pew") && play.audio.played.contains("tree-growth"));
    }

    @Test
    void gnawedBranchFallsToTheSideAwayFromThePlayer() {
        // The branch is planted at 9.6, right of the player at 9.1, and gnawed at once.
        play.gnawPlanted(9.1f, 1.41f, 9.6f, 1f, Branch.AttachFace.TOP);
        play.frames(30);
        Branch branch = play.branch(false);
        // A gnawed branch turns into a dynamic body; ending right of x 10 shows it toppled away
        // from the player.
        assertEquals(BodyDef.BodyType.DynamicBody, branch.getObstacle().getBody().getType());
        assertTrue(branch.getObstacle().getX() > 10f, "fell to the right: " + branch.getObstacle().getX());
        assertTrue(play.audio.played.contains("tree-chop"));
    }

    @Test
    void touchedAcornIsCollected() {
        // The first collectible lies on the path right of x 1.8 and is reached within 15 frames of
        // D.
        Collectibles acorn = play.game.getCollectibles().get(0);
        play.place(1.8f, 1.41f);
        play.hold(Input.Keys.D, 15);
        assertTrue(acorn.isCollected());
        // One more than the starting three.
        assertEquals(4, play.player().getAcornCount());
    }

    @Test
    void checkpointMovesTheSpawnAndRefillsAcorns() {
        // Spends an acorn first, so the refill back to 3 can be seen.
        play.player().useAcorn();
        Checkpoint checkpoint = play.game.getCheckpoints().get(0);
        // Placing the player on the checkpoint activates it during place's 20 settle frames.
        play.place(6.5f, 1.6f);
        assertTrue(checkpoint.isActivated());
        assertEquals(checkpoint.getSpawnPoint(), play.game.spawnpoint);
        assertEquals(3, play.player().getAcornCount());
        assertTrue(play.audio.played.contains("checkpoint"));
    }

    @Test
    void permanentButtonOpensItsDoorForGood() {
        Door doorA = play.door("door_a");
        // y 1.8 puts the player on the button's strip.
        play.place(25.5f, 1.8f);
        assertTrue(play.button("btn_door_a").isPressed());
        assertTrue(doorA.isOpen());
        // Walking away to x 24 must leave the door of a permanent button open.
        play.place(24f, 1.41f);
        assertTrue(doorA.isOpen(), "stays open when the player steps off");
        assertTrue(play.audio.played.contains("press"));
    }

    @Test
    void hazardousTileKillsAndTheDeadRespawn() {
        // The hazardous tile kills on touch within place's settle frames.
        play.place(14.5f, 1.5f);
        assertEquals(Player.AnimState.DEATH, play.player().getAnimState());
        assertTrue(play.audio.played.contains("death"));
        // A second of frames outlasts the death animation, after which the player is back at the
        // spawn and out of DEATH.
        play.frames(60);
        assertEquals(play.game.spawnpoint.x, x(), 0.05f, "back at the spawn when the animation ends");
        assertFalse(play.player().getAnimState() == Player.AnimState.DEATH);
    }

    @Test
    void snakeKillsOnTouchAndDiesToAnAcorn() {
        // The first snake kills on touch; the 60 frames let the respawn finish before the second
        // half.
        Enemy snake = play.game.getEnemies().get(0);
        play.place(snake.getBody().getPosition().x, 1.41f);
        assertEquals(Player.AnimState.DEATH, play.player().getAnimState());
        play.frames(60);

        play.place(19.5f, 1.41f);
        // Aims at the snake's body position as it stands at the moment of the shot.
        play.shootAt(snake.getBody().getPosition().x, snake.getBody().getPosition().y);
        play.frames(5);
        assertTrue(snake.isDead());
        // Down from 3 to 2.
        assertEquals(2, play.player().getAcornCount(), "the kill uses an acorn");
        // Twenty more frames let the death finish, after which getBody returns null.
        play.frames(20);
        assertNull(snake.getBody(), "its body goes once it has died");
    }
}
