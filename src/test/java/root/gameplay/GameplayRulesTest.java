/*
 * Checks the rules under the play actions. It covers how LevelLoader merges tile colliders and
 * maps tile rectangles into y-up world coordinates, how buttons drive doors, what a reset restores
 * from the checkpoint, and how acorns, gnawing and springy branches behave. It also covers how
 * hazards and snakes kill and how the aim marks a snake. Most tests run on a fresh Play of level
 * index 0 and depend on its map coordinates. Two tests build their own World and objects directly
 * and dispose that World at the end.
 */
package root.gameplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import edu.nornedor.gdiac.util.PooledList;

import root.Headless;
import root.gameplay.objects.Acorn;
import root.gameplay.objects.Branch;
import root.gameplay.objects.Button;
import root.gameplay.objects.Collectibles;
import root.gameplay.objects.Enemy;
import root.gameplay.objects.Hazard;
import root.gameplay.objects.Player;
import root.gameplay.objects.Surface;

/** The rules that the play jobs rest on, on the shipped level 1. */
class GameplayRulesTest {
    /**
     * A fresh instance for each test method, as JUnit Jupiter does by default, so no level state
     * carries between tests.
     */
    private final Play play = new Play(0);

    /**
     * True while the death animation runs; the cycling-spike test polls it frame by frame.
     */
    private boolean dying() {
        return play.player().getAnimState() == Player.AnimState.DEATH;
    }

    /**
     * Collects the heights of the surfaces whose centre x equals cx exactly and sorts them in
     * natural order, so a test can compare with a fixed list. Exact float equality holds for the
     * half-unit column centres used here, such as 27.5.
     */
    private List<Float> columnHeights(float cx) {
        List<Float> heights = new ArrayList<>();
        for (Surface s : play.game.getSurfaces()) {
            if (s.getObstacle().getX() == cx) heights.add(s.getObstacle().getHeight());
        }
        heights.sort(null);
        return heights;
    }

    // ── level loading ────────────────────────────────────────────────────

    @Test
    void tileCollidersMergeUpAColumnUntilATileDiffers() {
        // Column 27.5 gives a one-tile floor and one eight-tile wall body above the door gap, so a
        // merge stops where the tiles stop.
        assertEquals(List.of(1f, 8f), columnHeights(27.5f), "floor, door gap, then one wall body");
        // At 21.5 the four climbable tiles form their own body rather than joining the plain floor
        // tile below them.
        assertEquals(List.of(1f, 4f), columnHeights(21.5f), "the climbable stretch stays apart from the floor");
        Surface wall = null;
        // The four-unit-tall surface is that climbable stretch; spanning y 1 to 5, its centre sits
        // at 3.
        for (Surface s : play.game.getSurfaces()) if (s.getObstacle().getHeight() == 4f) wall = s;
        assertTrue(wall.isClimbable() && wall.isPlantable());
        assertEquals(3f, wall.getObstacle().getY(), 1e-4);
    }

    @Test
    void aHazardTileStackedOnAPlainOneStaysItsOwnDeadlySurface() {
        // One column: a hazardous tile (gid 4) on two plain ones (gid 1).
        JsonValue map = new JsonReader().parse("{width: 1, height: 3, layers: [{type: tilelayer, name: Terrain, data: [4, 1, 1]}]}");
        // A separate World keeps this loader run apart from the Play level.
        World world = new World(new Vector2(0, -9.8f), true);
        List<Surface> surfaces = new ArrayList<>();
        // Only the surfaces list is inspected; the other empty lists, the PooledList and the
        // vector just fill load's parameters.
        new LevelLoader(Headless.directory(), world, Headless.directory().getEntry("constants", JsonValue.class), map,
            new TilesetParser("levels/tileset-v2.json")).load(surfaces, new ArrayList<>(), new ArrayList<>(),
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new PooledList<>(), new Vector2());
        // Tiled lists rows top first, so [4, 1, 1] puts the hazard on top; the two plain tiles
        // merge into one body two units tall and the hazard stays apart, giving two surfaces.
        assertEquals(2, surfaces.size());
        assertFalse(surfaces.get(0).isHazardous());
        assertEquals(2f, surfaces.get(0).getObstacle().getHeight(), 1e-4);
        assertTrue(surfaces.get(1).isHazardous());
        // Frees the native Box2D world this test made.
        world.dispose();
    }

    @Test
    void tileCollisionRectanglesBecomeWorldRectanglesYUp() {
        // The button is an 8-pixel strip at the bottom of its tile. With 32 pixels to a unit that
        // is 0.25 units tall, so a tile bottom at y 1 plus half of 0.25 gives a centre of 1.125.
        Button button = play.button("btn_door_a");
        assertEquals(25.5f, button.getObstacle().getX(), 1e-4);
        assertEquals(1.125f, button.getObstacle().getY(), 1e-4, "the 8-px strip at the tile's bottom");
        assertEquals(0.25f, button.getObstacle().getHeight(), 1e-4);
        // The spike box covers the top half of its tile, 6.5 to 7, so its centre is 6.75.
        Hazard spike = fallingSpike();
        assertEquals(23.5f, spike.getObstacle().getX(), 1e-4);
        assertEquals(6.75f, spike.getObstacle().getY(), 1e-4, "the spike hangs in the tile's top half");
        // A radius of 0.25 resting on the floor top at y 1 puts the snake's centre at 1.25.
        Enemy snake = play.game.getEnemies().get(0);
        assertEquals(0.25f, snake.getCollisionRadius(), 1e-4);
        assertEquals(1.25f, snake.getBody().getPosition().y, 1e-4);
    }

    // ── buttons and doors ────────────────────────────────────────────────

    @Test
    void holdButtonOpensOnlyItsOwnDoorAndClosesItOnRelease() {
        // Standing on btn_door_b opens door_b alone.
        play.place(11.5f, 1.8f);
        assertTrue(play.door("door_b").isOpen());
        assertFalse(play.door("door_a").isOpen());
        // Stepping off to 9.5 lets the hold button rise, shuts door_b again and plays the release
        // sound.
        play.place(9.5f, 1.41f);
        assertFalse(play.button("btn_door_b").isPressed());
        assertFalse(play.door("door_b").isOpen());
        assertTrue(play.audio.played.contains("release"));
    }

    @Test
    void branchDroppedOnTheHoldButtonKeepsItsDoorOpen() {
        // The branch is planted at 10.6 and gnawed from 10.1, so it falls away from the player
        // toward the button; 90 frames let it land and settle.
        play.gnawPlanted(10.1f, 1.41f, 10.6f, 1f, Branch.AttachFace.TOP);
        play.frames(90);
        assertTrue(play.button("btn_door_b").isPressed());
        assertTrue(play.door("door_b").isOpen());
    }

    // ── checkpoints and reset ────────────────────────────────────────────

    @Test
    void resetRestoresTheStateSavedAtTheCheckpoint() {
        // Activating the checkpoint first saves the state that R restores later.
        play.place(6.5f, 1.6f);
        Collectibles acorn = play.game.getCollectibles().get(0);
        // Changes made after the save: an acorn collected, door_a opened by its permanent button,
        // and a branch planted.
        play.place(2.5f, 1.41f);
        assertTrue(acorn.isCollected());
        play.place(25.5f, 1.8f);
        assertTrue(play.door("door_a").isOpen());
        play.place(9.1f, 1.41f);
        play.plant(9.6f, 1f, Branch.AttachFace.TOP, null);

        // One frame with R held triggers the reset.
        play.tap(Input.Keys.R);
        // Everything goes back to the save: the player at the checkpoint's x 6.5, three acorns,
        // the acorn uncollected, door_a shut with its button up, and no branches left.
        assertEquals(6.5f, play.player().getObstacle().getX(), 1e-4);
        assertEquals(3, play.player().getAcornCount());
        assertFalse(acorn.isCollected());
        assertFalse(play.door("door_a").isOpen());
        assertFalse(play.button("btn_door_a").isPressed());
        assertTrue(play.game.getBranches().isEmpty());
    }

    // ── shooting and gnawing ─────────────────────────────────────────────

    @Test
    void acornBreaksOnASurfaceThatCantBePlanted() {
        // Column 27.5 is the wall that can't be planted; no branch grows, and the count is still 3
        // after the shot.
        play.place(24f, 1.41f);
        play.shootAt(27.5f, 4f);
        play.frames(40);
        assertTrue(play.game.getBranches().isEmpty());
        assertEquals(3, play.player().getAcornCount());
    }

    @Test
    void gnawedHorizontalBranchFallsStraightDown() {
        // A branch on the wall's left face at y 2.5, gnawed from 20.3.
        play.gnawPlanted(20.3f, 1.41f, 21f, 2.5f, Branch.AttachFace.LEFT);
        play.frames(20);
        Branch branch = play.branch(false);
        assertEquals(BodyDef.BodyType.DynamicBody, branch.getObstacle().getBody().getType());
        // It drops without drifting sideways: x stays within 0.05 of 20 while y falls below 2.3.
        assertEquals(20f, branch.getObstacle().getX(), 0.05f);
        assertTrue(branch.getObstacle().getY() < 2.3f);
    }

    @Test
    void midAirGnawLeavesASpringyTopThatBounces() {
        // The baseline jump from open floor that the spring is compared against.
        play.place(1f, 1.41f);
        float plainJump = play.jumpHeight();
        play.place(9.1f, 1.41f);
        play.plant(9.6f, 1f, Branch.AttachFace.TOP, null);
        // Jumps for 8 frames and taps E in mid-air; that gnaw splits the branch into a springy top
        // and a base.
        play.hold(Input.Keys.SPACE, 8);
        play.tap(Input.Keys.E);
        play.frames(60);
        Branch spring = play.branch(true);
        assertNotNull(spring, "the top became a springy piece");
        // The non-spring base keeps a height of 1.
        assertEquals(1f, play.branch(false).getHeight(), 1e-4, "the base keeps the lower half");

        // Placed 0.7 above the spring, the next jump must rise more than 1.5 times the plain one.
        play.place(spring.getObstacle().getX(), spring.getObstacle().getY() + 0.7f);
        assertTrue(play.jumpHeight() > 1.5f * plainJump, "the spring boosts the jump");
    }

    @Test
    void fallenChildCanBeCutLooseFromItsFallenParent() {
        // A parent planted on the floor and a child on its right face, with the parent as support;
        // the child is second in the branch list.
        play.place(9.1f, 1.41f);
        play.plant(9.6f, 1f, Branch.AttachFace.TOP, null);
        Branch parent = play.branch(false);
        play.plant(9.85f, 2.5f, Branch.AttachFace.RIGHT, parent);
        Branch child = play.game.getBranches().get(1);
        // Gnawing from the floor fells the parent; after 60 frames the child is still jointed to
        // it.
        play.tap(Input.Keys.E);
        play.frames(60);
        assertNotNull(child.getJointToParent(), "the child falls welded to its parent");

        // Moves the player onto the child with no settle frames, so the next E is pressed beside
        // the child.
        play.player().getObstacle().setPosition(child.getObstacle().getX(), child.getObstacle().getY() + 0.3f);
        play.tap(Input.Keys.E);
        // The cut removes the joint, the support link and the parent's record of the child, all
        // three.
        assertNull(child.getJointToParent());
        assertNull(child.getSupportParent());
        assertFalse(parent.getAttachedChildren().contains(child));
    }

    // ── hazards and snakes ───────────────────────────────────────────────

    @Test
    void cyclingSpikeKillsOnlyWhileItIsOut() {
        // The hazard other than the falling spike is the cycling one; the loop keeps the last
        // match.
        Hazard spike = null;
        for (Hazard h : play.game.getHazards()) if (h != fallingSpike()) spike = h;
        // Standing on it at y 2.1, every frame before it turns lethal must pass without a death.
        // The loop has no cap, so it relies on the cycle turning lethal.
        play.place(16.5f, 2.1f);
        while (!spike.isLethal()) {
            assertFalse(dying(), "standing on it while it is in");
            play.frames(1);
        }
        // Two frames for the contact to register once the spike is out.
        play.frames(2);
        assertTrue(dying());
    }

    @Test
    void fallingSpikeDropsOnThePlayerBelowAndKills() {
        // Standing under it at x 23.5 releases the spike as a dynamic body within place's 20
        // frames.
        play.place(23.5f, 1.41f);
        assertEquals(BodyDef.BodyType.DynamicBody, fallingSpike().getObstacle().getBody().getType());
        // Ninety frames for the fall and the kill.
        play.frames(90);
        assertTrue(play.audio.played.contains("death"));
    }

    @Test
    void branchFallingOnASnakeKillsIt() {
        Enemy snake = play.game.getEnemies().get(0);
        // A branch on the wall's left face with the player on top and the snake moved beneath it;
        // gnawing drops the branch onto the snake.
        play.plant(21f, 2.5f, Branch.AttachFace.LEFT, null);
        play.place(20f, 3.2f);
        snake.setWorldPosition(19.5f, 1.25f);
        play.tap(Input.Keys.E);
        play.frames(30);
        assertTrue(snake.isDead());
    }

    @Test
    void aimMarksASnakeOnlyWhenNothingNearerStandsInTheWay() {
        Enemy snake = play.game.getEnemies().get(0);
        // The snake sits at the player's height between the player and the wall at x 21, and the
        // aim points at x 20 on that same line.
        play.place(18.5f, 1.41f);
        float y = play.player().getObstacle().getY();
        snake.setWorldPosition(19.5f, y);
        play.aimAt(20f, y);
        // The button stays held while frames run, so the aim is active when the marking is
        // checked.
        play.input.buttonDown();
        play.frames(2);
        assertTrue(play.game.isAimHitEnemy(20f), "the wall behind the snake doesn't hide it");
        // Moved to x 23, beyond the wall, the snake must no longer be marked.
        snake.setWorldPosition(23f, y);
        play.frames(1);
        assertFalse(play.game.isAimHitEnemy(20f), "a snake behind the wall isn't marked");
        play.input.buttonUp();
    }

    // ── faults found on the play path ────────────────────────────────────

    @Test
    void pushingAFallenBranchLeftLoopsTheDragSound() {
        // The player stands at 8.9 with the branch at 8.4 to its left, so it falls left; 40 frames
        // of A then push it.
        play.gnawPlanted(8.9f, 1.41f, 8.4f, 1f, Branch.AttachFace.TOP);
        play.frames(60);
        play.hold(Input.Keys.A, 40);
        // looped records looping sounds, separately from played.
        assertTrue(play.audio.looped.contains("drag"));
    }

    @Test
    void gnawEndsOnlyTheContactsOfTheGnawedBranch() {
        // After the gnaw the player at 9.1 must still count as grounded: a 10-frame jump rising
        // over 0.3 shows the floor contact survived.
        play.gnawPlanted(9.1f, 1.41f, 9.6f, 1f, Branch.AttachFace.TOP);
        float y = play.player().getObstacle().getY();
        play.hold(Input.Keys.SPACE, 10);
        assertTrue(play.player().getObstacle().getY() > y + 0.3f, "still on the floor: the jump rises");

        // The player rides the gnawed branch down; three frames later the ground contact count
        // must be exactly 1.
        play.plant(21f, 2.5f, Branch.AttachFace.LEFT, null);
        play.place(20f, 3.2f);
        play.tap(Input.Keys.E);
        play.frames(3);
        assertEquals(1, play.player().getGroundContactCount(), "the branch it rides is counted once");
    }

    @Test
    void branchLandingOnTheFloorPlaysItsCollideSound() {
        // The same branch setup; 60 frames let the felled branch reach the floor.
        play.plant(21f, 2.5f, Branch.AttachFace.LEFT, null);
        play.place(20f, 3.2f);
        play.tap(Input.Keys.E);
        play.frames(60);
        assertTrue(play.audio.played.contains("branch-collide"));
    }

    @Test
    void gnawingDuringTheDeathAnimationLeavesTheRespawnAlone() {
        // Starts the death directly through onHazardContact, then steps 5 frames into the
        // animation.
        play.place(9.1f, 1.41f);
        play.plant(9.6f, 1f, Branch.AttachFace.TOP, null);
        play.game.onHazardContact();
        play.frames(5);
        // E during the death must do nothing: the player still respawns and no chop sound plays.
        play.tap(Input.Keys.E);
        play.frames(60);
        assertEquals(play.game.spawnpoint.x, play.player().getObstacle().getX(), 0.05f);
        assertFalse(play.audio.played.contains("tree-chop"), "the branch wasn't gnawed");
    }

    @Test
    void sidewaysAcornNearACornerPlantsOnTheFaceItStrikes() {
        // The acorn settings from the constants JSON.
        JsonValue acornData = Headless.directory().getEntry("constants", JsonValue.class).get("acorn");
        // Flying right just under the top-left corner of the climbable wall (x 21..22, y 1..5).
        Acorn acorn = new Acorn(1f, acornData, new Vector2(19.5f, 4.95f), new Vector2(1f, 0f));
        // Joining the game's World lets Play's frames move the acorn; it starts at y 4.95 heading
        // right, just under the wall's top at y 5.
        acorn.getObstacle().activatePhysics(play.game.getWorld());
        play.frames(40);
        Branch branch = play.branch(false);
        assertNotNull(branch, "planted on the wall's left face");
        // Left of x 21 means it planted on the left face, not the top.
        assertTrue(branch.getObstacle().getX() < 21f);
    }

    @Test
    void stationaryOrBodilessSnakeFinishesDyingAndAStationaryOneStaysPutAfterAReset() {
        // A standalone World with three snakes: one killed, one reset, and one given a null world,
        // so it has no body.
        World world = new World(new Vector2(0, -9.8f), true);
        Enemy killed = new Enemy(Enemy.Type.SNAKE, new Vector2(3f, 1f), (TextureRegion) null, 0.25f, 1f, 1f, 0f, world);
        Enemy reset = new Enemy(Enemy.Type.SNAKE, new Vector2(6f, 1f), (TextureRegion) null, 0.25f, 1f, 1f, 0f, world);
        Enemy bodiless = new Enemy(Enemy.Type.SNAKE, new Vector2(9f, 1f), (TextureRegion) null, 0.25f, 1f, 1f, 3f, null);
        killed.startDeath();
        bodiless.startDeath();
        reset.reset();
        // Sixty updates of each enemy with a world step after each, 6 velocity and 2 position
        // iterations, make one second of play.
        for (int i = 0; i < 60; i++) {
            killed.update(Play.DT);
            bodiless.update(Play.DT);
            reset.update(Play.DT);
            world.step(Play.DT, 6, 2);
        }
        assertTrue(killed.isDeathComplete());
        assertTrue(bodiless.isDeathComplete(), "an enemy without a body finishes dying too");
        // The reset snake is still at x 6, where it was built.
        assertEquals(6f, reset.getBody().getPosition().x, 1e-4);
        world.dispose();
    }

    /**
     * The hazard whose centre is above y 5, or null when there is none.
     */
    private Hazard fallingSpike() {
        for (Hazard h : play.game.getHazards()) if (h.getObstacle().getY() > 5f) return h;
        return null;
    }
}
