/*
 * Runs one playable level: the constructor reads the level JSON and its tilesets and builds a
 * Box2D world, and populate has LevelLoader fill the entity lists, player and spawn point. update
 * then runs one frame in a fixed order: input, branches, queued spawns, aiming, enemies, player,
 * acorns and hazards, then a fixed physics step, then pending collectibles, buttons, doors and
 * dead enemy bodies. The world's contact listener is a CollisionController built with this
 * controller. A checkpoint snapshot (acorn count, stable branch count, button, door and
 * collectible states) is taken at load and when a checkpoint is reached, and resetToCheckpoint
 * restores it after death, falling or the reset key. Callers must call populate before update and
 * read exits through hasExitCode and getExitCode.
 */
package root.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import edu.nornedor.gdiac.assets.AssetDirectory;
import edu.nornedor.gdiac.physics2.ObstacleSprite;
import edu.nornedor.gdiac.util.PooledList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import root.AudioController;
import root.InputController;
import root.gameplay.objects.Acorn;
import root.gameplay.objects.Branch;
import root.gameplay.objects.Button;
import root.gameplay.objects.Checkpoint;
import root.gameplay.objects.Collectibles;
import root.gameplay.objects.Door;
import root.gameplay.objects.Enemy;
import root.gameplay.objects.Goal;
import root.gameplay.objects.Hazard;
import root.gameplay.objects.PhysicsEntity;
import root.gameplay.objects.Player;
import root.gameplay.objects.Surface;

/**
 * Manages the core gameplay loop for a single level.
 * Owns the physics world, entities and input for gameplay.
 */
public class GameplayController {

    /**
     * Width in world units of the invisible walls that addWorldEdgeBarriers places just outside
     * the left and right map edges.
     */
    private static final float WORLD_EDGE_BARRIER_THICKNESS = 0.25f;
    private static final int MAX_PLANTED_BRANCHES = 3;
    /**
     * Slack in world units that lets a branch top sit slightly above the enemy's center and still
     * count as under it in isBranchUnderEnemy.
     */
    private static final float ENEMY_BRANCH_UNDER_TOLERANCE = 0.08f;

    // --- Exit codes ---
    public static final int EXIT_QUIT = 0; 
    /**
     * Only EXIT_MENU is ever passed to signalExit inside this class, on Escape or on a key press
     * after a win.
     */
    public static final int EXIT_NEXT = 1;
    public static final int EXIT_MENU = 3;
    public static final int EXIT_WIN  = 4;
    public static final int EXIT_SETTINGS = 5;

    // --- References ---
    protected AssetDirectory directory;
    /**
     * Created in the constructor with the map gravity; dispose releases it and sets it to null.
     */
    protected World world;
    /**
     * Map size taken from the JSON width and height with its origin at 0,0. These same numbers
     * serve as world units for physics, culling and barriers.
     */
    protected Rectangle bounds; 
    /**
     * Screen pixels per world unit on each axis, written only by notifyResize.
     */
    protected Vector2 scale;
    protected JsonValue constants;
    protected JsonValue mapData;
    protected int levelIndex;
    /**
     * Filled in place by loader.load and later overwritten by onCheckpointReached. The instance is
     * never replaced, so anything holding it sees the change.
     */
    protected Vector2 spawnpoint = new Vector2();
    /**
     * Acorns the player had at level start or at the last checkpoint; resetToCheckpoint gives this
     * count back.
     */
    private int checkpointAcornCount = 0;
    /**
     * Number of stable branches at the last snapshot; resetToCheckpoint passes it to
     * resetBranchesToCount.
     */
    private int checkpointBranchCount = 0;
    /**
     * This list and the two below are index-aligned with buttons, doors and collectibles, since
     * restoreCheckpointStates matches them by position.
     */
    private final List<Button.ButtonState> checkpointButtonStates = new ArrayList<>();
    private final List<Boolean> checkpointDoorStates = new ArrayList<>();
    private final List<Boolean> checkpointCollectibleStates = new ArrayList<>();


    /**
     * Once true, update only waits for Space, Enter or Escape, and physics stops stepping.
     */
    private boolean won = false;

    // --- Entities and their lists ---
    protected PooledList<ObstacleSprite> sprites = new PooledList<>();
    /**
     * Sprites spawned during a frame, such as fired acorns, wait here until the flush near the top
     * of the next update adds them to sprites and activates their physics.
     */
    protected PooledList<ObstacleSprite> addQueue = new PooledList<>();

    protected List<Surface> surfaces = new ArrayList<>();
    protected List<Hazard> hazards = new ArrayList<>();
    protected List<Button> buttons = new ArrayList<>();
    protected List<Checkpoint> checkpoints = new ArrayList<>();
    protected List<Door> doors = new ArrayList<>();
    protected List<Goal> goals = new ArrayList<>();
    protected List<Collectibles> collectibles = new ArrayList<>();
    protected List<Enemy> enemies = new ArrayList<>();

    private boolean aiming = false; // true while the player holds the mouse to aim
    private final Vector2 aimDirection = new Vector2(); // unit vector pointing toward mouse
    private final Vector2 aimWorldTarget = new Vector2(); // last valid world-space aim target

    /**
     * Acorns in flight, kept apart from sprites so they can be culled when off-map or destroyed,
     * and removed in bulk by resetToCheckpoint.
     */
    private final List<Acorn> activeAcorns = new ArrayList<>();

    /**
     * Set by populate only when the loader returned a player. Until then update keeps aiming off.
     */
    private boolean levelLoaded = false;
    /**
     * Stays false after a load until the first frame with the mouse not held. A hold that began
     * before the level loaded therefore cannot start aiming.
     */
    private boolean plantingArmed = false;

    /**
     * Shares sprites, addQueue and surfaces with this controller, so branches it spawns or removes
     * show up in the same lists.
     */
    private BranchController branchController;

    // --- Player and input ---
    protected Player player;
    private InputController input; 

    // --- Collision handling ---
    private CollisionController collisionController;

    // --- Rendering utilities ---
    private TilesetParser tilesetParser; 

    // --- Level data and loading ---
    private LevelLoader loader;

    // --- Audio ---
    private AudioController audioController;

    // --- Tileset metadata ---
    private static class MapTileset {
        /**
         * First global tile id covered by this tileset; findTileset picks the tileset with the
         * largest firstGid not above a gid.
         */
        final int firstGid;
        final String source;
        final Texture texture;
        final int tilePixelSize;
        final int columns;
        /**
         * True only when buildMapTilesets created the texture itself, so dispose frees it.
         * Textures from the asset directory, or reused from an earlier entry with the same source,
         * are false.
         */
        final boolean ownedTexture;

        MapTileset(int firstGid, String source, Texture texture, int tilePixelSize, int columns, boolean ownedTexture) {
            this.firstGid = firstGid;
            this.source = source;
            this.texture = texture;
            this.tilePixelSize = tilePixelSize;
            this.columns = columns;
            this.ownedTexture = ownedTexture;
        } 
    }
    /**
     * Filled in the order the level JSON lists its tilesets.
     */
    private final List<MapTileset> mapTilesets = new ArrayList<>(); 
    private boolean playerDying = false; // true during death animation
    private int exitCode = -1; // -1 = no exit signal, EXIT_* otherwise
    private boolean debugState = false;
    /**
     * Set by onCheckpointReached so the button, door and collectible snapshot is taken at the end
     * of update, after that frame's pending changes have been flushed.
     */
    private boolean checkpointStateDirty = false;
    /**
     * Read from constants world.friction, with 0.5 as the default; passed to edge barriers and to
     * button flushes and resets.
     */
    private float friction;
    private boolean paused = false;
    /**
     * This flag and those below hold the previous frame's state, so sounds start or stop only when
     * a state changes. onPause reads them to restart loops.
     */
    private boolean wasGrounded = true;
    private boolean wasWalking = false;
    private boolean wasAlive = true;
    private boolean wasClimbing = false;
    private boolean wasDragging = false;
    /**
     * One flag per hazard, index-aligned with hazards, so the spike sound plays on the frame a
     * hazard turns lethal.
     */
    private List<Boolean> wasLethal = new ArrayList<>();


    //Screen size
    private float screenW;
    private float screenH;

    /**
     * Order matters here: mapData must be parsed before buildMapTilesets and getPrimaryTilesetPath
     * read it, and bounds must exist before BranchController receives it. Gravity falls back to
     * -9.8 when constants has no world.gravity value.
     */
    public GameplayController(AssetDirectory directory, int levelIndex, AudioController audioController) {
        this.directory = directory;
        this.levelIndex = levelIndex;
        constants = directory.getEntry("constants", JsonValue.class);
        // getLevelFile prefers a local editable copy of the level over the packaged one.
        mapData   = new JsonReader().parse(getLevelFile(levelIndex));
        buildMapTilesets();
        tilesetParser  = new TilesetParser(getPrimaryTilesetPath());
        friction  = constants.get("world").getFloat("friction", 0.5f);

        // For example, a map 40 wide and 20 high gives a bounds of 40 by 20 world units.
        bounds =  new Rectangle(0, 0, mapData.getInt("width"), mapData.getInt("height"));

        // The true second argument lets resting bodies sleep.
        world = new World(
            new Vector2(0, constants.get("world").getFloat("gravity", -9.8f)),
            true
        ); 

        // The collision controller receives this instance and is registered as the world's contact
        // listener, so contacts reported during world.step reach it.
        collisionController = new CollisionController(this, audioController);
        world.setContactListener(collisionController);

        this.audioController = audioController;

        // The loader shares the same world, constants, map data and tileset parser, so the bodies
        // it builds live in this world.
        loader = new LevelLoader(directory, world, constants, mapData, tilesetParser);
        scale = new Vector2();
        input = InputController.getInstance();
        // onBranchBecameDynamic is passed as a callback, which lets the branch controller clear
        // the player's climb contacts when a branch starts to move.
        branchController = new BranchController(
            world,
            bounds,
            sprites,
            addQueue,
            surfaces,
            this::onBranchBecameDynamic,
            audioController
        );
    }

    /**
     * The scale is screen size divided by map size: a 1280 by 720 screen with a 40 by 20 map gives
     * 32 pixels per unit across and 36 up.
     */
    public void notifyResize(float screenW, float screenH) {
        this.screenW = screenW;
        this.screenH = screenH;
        scale.x = screenW / bounds.width;
        scale.y = screenH / bounds.height;
    }

    /**
     * Builds all entities and the player for the current level.
     */
    public void populate() {

        // Deactivate physics on all sprites before clearing
        for (ObstacleSprite s : sprites) {
            // Removes each old body from the world before the list is dropped, so bodies from the
            // previous load do not keep colliding.
            s.getObstacle().deactivatePhysics(world);
        }
        sprites.clear();
        addQueue.clear();
        activeAcorns.clear();

        // Clears leftover exit, death and win flags so a reload starts as a fresh level.
        exitCode = -1;
        playerDying = false;
        won = false;

        // Clear entity lists from previous load
        clearEntities(surfaces);
        clearEntities(hazards);
        clearEntities(buttons);
        clearEntities(checkpoints);
        clearEntities(doors);
        clearEntities(goals);
        clearEntities(collectibles);
        clearEntities(enemies);

        // Branch state is reset before loading so the new level starts with no branches left from
        // the last one.
        branchController.reset(directory, constants);

        aiming = false;
        levelLoaded = false;
        plantingArmed = false;

        // Fills every entity list, adds sprites and writes the spawn point into spawnpoint in
        // place, then returns the player.
        player = loader.load(
            surfaces,
            buttons,
            checkpoints,
            doors,
            hazards,
            goals,
            enemies,
            collectibles,
            sprites,
            spawnpoint
        );

        // The branch controller needs the player before any branch logic runs in update.
        branchController.setPlayer(player);
        // Walls go only on the left and right; the bottom stays open so a fall is caught by
        // isPlayerOutOfBounds.
        addWorldEdgeBarriers();
        // Level start acts as the first checkpoint: the acorn count, branch count and object
        // states are snapshotted here.
        checkpointAcornCount = player.getAcornCount();
        checkpointBranchCount = branchController.countStableBranches();
        captureCheckpointStates();
        levelLoaded = player != null;

        // Adds one not-lethal entry per hazard, matching hazards by index.
        for (int i = 0; i < hazards.size(); i++){
            wasLethal.add(false);
        }

    }

    /**
     * One frame in a fixed order: input sync, pause and escape keys, branch update, spawn flush,
     * aim arming, win and reset handling, enemies, player and audio, gnawing, firing, acorn
     * culling, hazards, a physics step, then collectible, button, door and enemy-body work, and
     * finally any deferred checkpoint snapshot. Several branches return early and skip everything
     * after them, including the physics step.
     */
    public void update(float dt, OrthographicCamera camera) {
        // Runs first so every just-pressed and held query below sees this frame's input.
        input.sync();

        // Pause toggle
        if (Gdx.input.isKeyJustPressed(com.badlogic.gdx.Input.Keys.P)){
            // Turning pause on stops all loops and ends the frame. Turning it off here falls
            // through to a normal frame.
            paused = !paused;
            if (paused){
                System.out.println("paused");
                audioController.stopAllLoops(); 
                return;
            }
            
        }


        // Runs before the flush below, so anything it puts in addQueue joins sprites this same
        // frame.
        branchController.update(dt);

        if (isAiming()){
            // flip sprite toward aim direction
            boolean facingRight = aimDirection.x > 0;
            player.setFacingRight(facingRight);
        }

        // Flush spawned obstacles into the main sprite list
        for (ObstacleSprite s : addQueue) {
            sprites.add(s);
            s.getObstacle().activatePhysics(world);
        }
        addQueue.clear();

        // Checked before the win branch, so Escape also leaves a won level through this path.
        if (Gdx.input.isKeyJustPressed(com.badlogic.gdx.Input.Keys.ESCAPE)) {
            audioController.stopAllLoops(); 
            signalExit(EXIT_MENU); 
            return;     
        }

        // Example: a level loads while the mouse is still held, so aiming is forced off. On the
        // first frame the button is up, plantingArmed becomes true and stays true until the next
        // populate.
        if (!levelLoaded) {
            aiming = false;
        } else if (!plantingArmed && !input.isMouseHeld()) {
            plantingArmed = true;
        } else if (!plantingArmed) {
            aiming = false;
        }

        // Track mouse world position on every hold or release frame
        if (camera != null && (input.isMouseHeld() || input.isMouseJustReleased())) {
            com.badlogic.gdx.math.Vector3 worldCoords = new com.badlogic.gdx.math.Vector3(
                input.getMouseScreenX(), input.getMouseScreenY(), 0);
            camera.unproject(worldCoords);
            aimWorldTarget.set(worldCoords.x, worldCoords.y);
        }

        // ── Win state — only handle screen transitions ──
        if (won) {
            if (Gdx.input.isKeyJustPressed(com.badlogic.gdx.Input.Keys.SPACE) ||
                Gdx.input.isKeyJustPressed(com.badlogic.gdx.Input.Keys.ENTER) ||
                Gdx.input.isKeyJustPressed(com.badlogic.gdx.Input.Keys.ESCAPE)) {
                signalExit(EXIT_MENU);
            }
            return; // skip all gameplay updates after win
        }

        // The reset key stops all loops and restores the last checkpoint, ending the frame.
        if (input.isResetPressed()) {
            audioController.stopAllLoops(); 
            resetToCheckpoint();
            return;
        }

        // Toggle debug
        if (input.isDebugToggled()) {
            debugState = !debugState;
        }

        // Enemies move first, and then their overlaps with branches are resolved on the new
        // positions.
        for (Enemy e : enemies) e.update(dt);
        handleEnemiesTouchingBranches();

        // Update checkpoint and goal flag animations
        for (Checkpoint c : checkpoints) {
            c.update(dt);
        }
        for (Goal g : goals) {
            g.update(dt);
        }

        // ── Player update ────────────────────────────────────────
        if (player != null) {
            // Horizontal input is scaled by the player's force before applyForce, and update runs
            // after the forces are set.
            player.setMovement(input.getHorizontalMovement() * player.getForce());
            player.setJumpRequested(input.isJumpHeld());
            player.setVerticalMovement(input.getVerticalMovement());
            player.setWallJump(input.isWallJump()); 
            player.applyForce();
            player.update(dt);

            // AUDIO ==================================================================================
             boolean isWalking  = player.isGrounded() && Math.abs(player.getVelocityX()) > 0.1f;
            boolean isClimbing = player.isTouchingClimbable() && Math.abs(player.getVelocityY()) > 0.1f;
            boolean isDragging = branchController.isDragging();

            // Jump sound — plays when player leaves the ground
            if (!player.isGrounded() && wasGrounded) {
                audioController.playSound("platform-jump");

                if (wasWalking) {
                    audioController.stopLoop("walk");
                    wasWalking = false; 
                }

                if (wasClimbing) {
                    audioController.stopLoop("climb");
                    wasClimbing = false;
                }
            }

            // Land sound — plays when player hits the ground
            if (player.isGrounded() && !wasGrounded) {
                audioController.playSound("platform-land");
            }
            wasGrounded = player.isGrounded();

            // Walk loop sound
            if (isWalking && !wasWalking)  audioController.loopSound("walk");
            if (!isWalking && wasWalking)  audioController.stopLoop("walk");

            // Climb loop sound
            if (isClimbing && !wasClimbing){ 
                audioController.loopSound("climb");
            }
             // Leaving a climb while moving also plays the jump sound.
             if (!isClimbing && wasClimbing) {
                audioController.stopLoop("climb");
                audioController.playSound("platform-jump");
            }

            // Drag loop sound
            if (isDragging && !wasDragging) audioController.loopSound("drag");
            if (!isDragging && wasDragging) audioController.stopLoop("drag"); 

            wasWalking  = isWalking;
            wasClimbing = isClimbing;
            wasDragging = isDragging;

            // Death sound — plays once when player dies
            if (playerDying && wasAlive) {
                audioController.playSound("death");
                if (wasWalking) { audioController.stopLoop("walk"); wasWalking = false; }
                if (wasClimbing) { audioController.stopLoop("climb"); wasClimbing = false; }
                if (wasDragging) { audioController.stopLoop("drag"); wasDragging = false; }
            }
            wasAlive = !playerDying;
            
            //==========================================================================================

            // Freeze player velocity during death / respawn
            if (playerDying) {
                player.getObstacle().setVX(0);
                player.getObstacle().setVY(0);
                player.getObstacle().getBody().setLinearVelocity(0, 0);
                player.getObstacle().getBody().setAngularVelocity(0);
            }

            // A fall off the map resets straight to the checkpoint and skips the rest of the
            // frame, physics step included.
            if (isPlayerOutOfBounds()) {
                respawnOutOfBoundsPlayer();
                return;
            }

            // Respawn after death animation
            if (playerDying && player.isDeathComplete()) {
                respawnPlayer();
            }

            // Gnaw detection
            if (input.didGnaw()) {
                Branch branch = getGnawTargetBranch();
                audioController.playSound("chirp");

                if (branch != null) {
                    // A fallen branch that is still supported is cut through fully. Any other
                    // branch gnaws only when getGnawType returns a type, and the kind that
                    // classifyGnaw derives from it picks which handler runs.
                    if (branchController.canSeverSupportedFallenBranch(branch)) {
                        player.forceAnimState(Player.AnimState.GNAW);
                        player.setGnawType("full");
                        branchController.severSupportedFallenBranch(branch);
                        audioController.playSound("tree-chop");
                    } else {
                        String type = branchController.getGnawType(branch);

                        if (type != null) {
                        player.forceAnimState(Player.AnimState.GNAW);
                        branch.setGnawed(true);
                        player.setGnawType(type);
                        audioController.playSound("tree-chop"); 

                        Branch.GnawKind result = branch.classifyGnaw(type);

                        // A result outside these four kinds leaves the branch marked as gnawed and
                        // calls no handler.
                        if (result == Branch.GnawKind.DANGLE_DOWN) {
                            branchController.handleHorizontalDangle(branch);
                        } else if (result == Branch.GnawKind.DANGLE_TO_SIDE) {
                            branchController.handleVerticalDangle(branch);
                        } else if (result == Branch.GnawKind.FALL_TO_SIDE) {
                            branchController.handleFallToSide(branch);
                        } else if (result == Branch.GnawKind.FALL_DOWN) {
                            branchController.handleFallDown(branch);
                        }  
                    }
                }
            }
        }
    }

    // Acorn aiming and shooting
    if (player != null && !playerDying) {

        // A fresh press starts aiming only when the shot cooldown has run out and at least one
        // acorn is left.
        if (levelLoaded && plantingArmed) {
            if (input.isMouseJustPressed()
                    && player.getShootCooldown() <= 0
                    && player.getAcornCount() > 0) {
                aiming = true;
            }

            // The direction from player to target is recomputed every frame and normalized. A
            // target exactly on the player leaves it as the zero vector.
            if (aiming) {
                float px = player.getObstacle().getX();
                float py = player.getObstacle().getY();
                aimDirection.set(aimWorldTarget.x - px, aimWorldTarget.y - py);
                if (!aimDirection.isZero()) aimDirection.nor();
            }

            // Releasing fires: a new acorn starts at the player's position along aimDirection and
            // gets a body at the next frame's flush. The acorn count is not lowered here;
            // onAcornPlant spends one only when a branch is planted.
            if (input.isMouseJustReleased() && aiming) {
                player.forceAnimState(Player.AnimState.SHOOT); 
                aiming = false;
                // Without an acorn entry in constants the release still ends aiming and plays the
                // shoot animation, but no acorn spawns.
                JsonValue acornData = constants.get("acorn");
                if (acornData != null) {
                    Vector2 playerPos = new Vector2(player.getObstacle().getX(), player.getObstacle().getY());
                    Acorn acorn = new Acorn(1.0f, acornData, playerPos, aimDirection);
                    Texture bulletTex = directory.getEntry("platform-bullet", Texture.class);
                    if (bulletTex != null) {
                        bulletTex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                        acorn.setTexture(bulletTex);
                    }
                    addQueue.add(acorn);
                    activeAcorns.add(acorn);
                    player.setShootRequested(true);
                    audioController.playSound("platform-pew");
                }
            }
        }
        
    }

        // Acorns more than 2 units outside the map, or already destroyed, lose their body and are
        // dropped. With a map 40 wide, an acorn at x 42.5 is removed and one at x 41.9 stays.
        Iterator<Acorn> acornIt = activeAcorns.iterator();
        while (acornIt.hasNext()) {
            Acorn a = acornIt.next();

            float ax = a.getObstacle().getX();
            float ay = a.getObstacle().getY();

            if (ax < bounds.x - 2.0f || ax > bounds.x + bounds.width + 2.0f || ay < bounds.y - 2.0f || ay > bounds.y + bounds.height + 2.0f || a.isDestroyed()) {
                a.getObstacle().deactivatePhysics(world);
                sprites.remove(a);
                acornIt.remove();
            }
        }

        // Update hazards
        if (player != null) {
            // Indexes wasLethal alongside hazards. The spike sound plays when a hazard turns
            // lethal, and overlapping a lethal hazard starts death; onHazardContact ignores
            // repeats while dying.
            int i=0;
            for (Hazard hazard : hazards) {
                hazard.update(dt);

                // audio.
                if(hazard.isLethal() && (!wasLethal.get(i) || wasLethal.get(i) == null)){
                    audioController.playSound("spike"); 
                }    
                wasLethal.set(i, hazard.isLethal());
                i++;

                if (hazard.isLethal() && hazard.overlapsPlayer(player)) {
                    onHazardContact();
                }
                hazard.triggerIfPlayerNear(player); 
            }
        }

        // A fixed 1/60 s step, whatever dt is, with 6 velocity and 2 position iterations; contact
        // callbacks fire during this call.
        world.step(1 / 60f, 6, 2);
        // Collect requests made during the step are applied only here, after world.step has
        // returned.
        flushPendingCollectibles();

        // Checked again because the step may have moved the player off the map.
        if (player != null && isPlayerOutOfBounds()) {
            respawnOutOfBoundsPlayer();
            return;
        }

        // Apply pending button actions
        for (Button b : buttons) {
            // Pending button changes are applied first, then this frame's press and release events
            // fire, then the events are cleared so each fires only once.
            b.flushPending(friction);

            if (b.didJustPress()){
                audioController.playSound("press");  
                onButtonPressed(b);
            } 
            if (b.didJustRelease()){
                 audioController.playSound("release");
                onButtonReleased(b);
            } 
            b.clearEvents();
        }

        // Apply pending door state changes
        for (Door d : doors) {
            // Runs after the button loop, so door changes set by this frame's button events take
            // effect this frame.
            d.flushPending();
        }

        // Destroy enemy Box2D bodies once their death animation ends
        for (Enemy enemy : enemies) {
            // Bodies are destroyed only after the step and once the death animation ends.
            // clearBody makes later checks, such as handleEnemiesTouchingBranches, skip the enemy.
            if (enemy.isDeathComplete() && enemy.getBody() != null) {
                world.destroyBody(enemy.getBody());
                enemy.clearBody();
            }
        }

        // The snapshot is taken here, after the flushes above, so it holds the states the
        // checkpoint frame ended with.
        if (checkpointStateDirty) {
            captureCheckpointStates();
            checkpointStateDirty = false;
        }  
    }

    public Branch getGnawTargetBranch() {
        // No gnaw target exists while the death animation runs.
        if (playerDying) return null;
        return branchController.getGnawTargetBranch();
    } 

    public String getGnawType(Branch branch) {
        return branchController.getGnawType(branch);
    }


    /**
     * Called when the player touches a lethal hazard.
     * Does not immediately respawn — instead starts the death animation freeze.
     * The actual respawn fires from update() once isDeathComplete() returns true.
     */
    public void onHazardContact() {
        if (playerDying) return; // prevent double-trigger
        playerDying = true;
        player.forceAnimState(Player.AnimState.DEATH);
        // Freeze velocity immediately so player doesn't coast during animation
        player.getObstacle().setVX(0);
        player.getObstacle().setVY(0);
    }

    public void onButtonPressed(Button button) {
        // Press and release both recompute the linked door from all of its buttons, not just the
        // one that changed.
        updateLinkedDoors(button.getId());
    }

    public void onButtonReleased(Button button) {
        updateLinkedDoors(button.getId());
    }

    /**
     * Called when a shot acorn hits something it may be planted on.
     * Uses up one acorn if the branch controller planted a branch.
     * @param contactPoint   world position where the acorn hit
     * @param face           which face was hit
     * @param supportBranch  the branch that was hit, if any
     */
    public void onAcornPlant(Vector2 contactPoint, Branch.AttachFace face, Branch supportBranch) {
        // An acorn is spent only when the branch controller reports a successful plant.
        if (branchController.onAcornPlant(contactPoint, face, supportBranch)) {
            player.useAcorn();
        }
    }

    public void onCheckpointReached(Checkpoint checkpoint) {
        // Only the first touch of an inactive checkpoint counts. Every checkpoint is deactivated
        // before this one is activated, so at most one stays active.
        if (checkpoint.isActivated()) return;
        for (Checkpoint c : checkpoints) c.deactivate();
        checkpoint.activate();
        spawnpoint.set(checkpoint.getSpawnPoint());
        // Acorns refill to 3 at each new checkpoint; a player holding 1 leaves with 3, and 3
        // becomes the checkpoint count.
        player.resetAcornCount(3);
        checkpointAcornCount = player.getAcornCount();
        checkpointBranchCount = branchController.countStableBranches();
        // The object states are captured at the end of update, not here.
        checkpointStateDirty = true;
    }

    /**
     * Called when the player touches the goal flag.
     */
    public void onGoalReached() {
        if (won) return; // prevent double-trigger
        audioController.stopAllLoops(); 
        won = true;
    }


    public void onCollectibleCollected(Collectibles collectible) {
        // Items already collected or pending are ignored, so repeated contacts within one step
        // count once.
        if (collectible == null || collectible.isCollected() || collectible.isPendingCollect()) return;
        collectible.requestCollect();
        // Acorn pickups raise the player's count at once, while the collectible's own state
        // changes after the step.
        if (collectible.getType() == Collectibles.Type.ACORN && player != null) {
            player.addAcorn();
        }
    }


    public boolean hasWon() {
        return won;
    }

    /**
     * A branch turning dynamic can remove surfaces the player was climbing, so the climbable
     * contacts are cleared. Ground contacts are left to the contact listener: setBranchDynamic ends
     * the branch's contacts through it, and a floor still under the player keeps it grounded.
     */
    public void onBranchBecameDynamic() {
        if (player != null) {
            player.removeClimbableContactLeft();
            player.removeClimbableContactRight();
        }
    }

    // ── Pause ────────────────────────────────────────────────────────

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * The pause key in update stops loops but leaves the was flags set, so on resume they show
     * which walk, climb or drag loops to restart.
     */
    public void onPause() {
        input.sync();
        if (Gdx.input.isKeyJustPressed(com.badlogic.gdx.Input.Keys.P)) {
            paused = false;

            // Resume any loops that were active
            if (wasWalking)  audioController.loopSound("walk");
            if (wasClimbing) audioController.loopSound("climb");
            if (wasDragging) audioController.loopSound("drag");

        }
    }

    /**
     * For each living enemy that has a body, only the first overlapping branch decides the
     * outcome, and then the loop breaks: a moving branch kills it, a branch under it kills it, and
     * any other branch pushes it aside and turns it around.
     */
    private void handleEnemiesTouchingBranches() {
        for (Enemy enemy : enemies) {
            if (enemy.isDead() || enemy.getBody() == null) continue;

            for (Branch branch : branchController.getActiveBranches()) {
                Body branchBody = branch.getObstacle().getBody();
                if (branchBody == null || !enemyOverlapsBranch(enemy, branch)) continue;

                if (branchBody.getType() == BodyDef.BodyType.DynamicBody) {
                    enemy.startDeath();
                    break;
                }

                if (isBranchUnderEnemy(enemy, branch)) {
                    enemy.startDeath();
                    break;
                }

                separateEnemyFromBranch(enemy, branch);
                enemy.switchDirection();
                break;
            }
        }
    }

    /**
     * Axis-aligned box test where the enemy's half-size is the larger of its radius and half its
     * drawn size. Example: enemy at (10,5) with radius 0.4 and a 1 by 1 drawing gives half 0.5; a
     * branch at (11,5) that is 1 wide gives dx 1, which is within 1.0, so they overlap.
     */
    private boolean enemyOverlapsBranch(Enemy enemy, Branch branch) {
        Vector2 enemyPosition = enemy.getBody().getPosition();
        float enemyHalfW = Math.max(enemy.getCollisionRadius(), enemy.getDrawWidth() / 2f);
        float enemyHalfH = Math.max(enemy.getCollisionRadius(), enemy.getDrawHeight() / 2f);
        float branchHalfW = branch.getWidth() / 2f;
        float branchHalfH = branch.getHeight() / 2f;

        return Math.abs(enemyPosition.x - branch.getObstacle().getX()) <= enemyHalfW + branchHalfW
                && Math.abs(enemyPosition.y - branch.getObstacle().getY()) <= enemyHalfH + branchHalfH;
    }

    /**
     * Needs horizontal overlap and a branch top between the enemy's bottom and its center plus the
     * tolerance. Enemy at y 5 with half-height 0.5: a top at 4.8 counts as under, and a top at 5.1
     * does not, since it is above 5.08.
     */
    private boolean isBranchUnderEnemy(Enemy enemy, Branch branch) {
        Vector2 enemyPosition = enemy.getBody().getPosition();
        float enemyHalfW = Math.max(enemy.getCollisionRadius(), enemy.getDrawWidth() / 2f);
        float enemyHalfH = Math.max(enemy.getCollisionRadius(), enemy.getDrawHeight() / 2f);
        float branchHalfW = branch.getWidth() / 2f;
        float branchTop = branch.getObstacle().getY() + branch.getHeight() / 2f;
        float enemyBottom = enemyPosition.y - enemyHalfH;

        return Math.abs(enemyPosition.x - branch.getObstacle().getX()) <= enemyHalfW + branchHalfW
                && branchTop <= enemyPosition.y + ENEMY_BRANCH_UNDER_TOLERANCE
                && branchTop >= enemyBottom;
    }

    /**
     * Moves the enemy horizontally just outside the branch on the side it came from; y is
     * unchanged. Branch at x 10 and 2 wide: an enemy of half-width 0.5 moving right goes to 8.5,
     * and one moving left goes to 11.5. With no velocity, the enemy goes to the side its center is
     * already on.
     */
    private void separateEnemyFromBranch(Enemy enemy, Branch branch) {
        Body enemyBody = enemy.getBody();
        if (enemyBody == null) return;

        float enemyHalfW = Math.max(enemy.getCollisionRadius(), enemy.getDrawWidth() / 2f);
        float branchMinX = branch.getObstacle().getX() - branch.getWidth() / 2f;
        float branchMaxX = branch.getObstacle().getX() + branch.getWidth() / 2f;
        float enemyX = enemyBody.getPosition().x;
        float enemyY = enemyBody.getPosition().y;
        float velocityX = enemyBody.getLinearVelocity().x;
        float separatedX;

        if (velocityX > 0f) {
            separatedX = branchMinX - enemyHalfW;
        } else if (velocityX < 0f) {
            separatedX = branchMaxX + enemyHalfW;
        } else {
            separatedX = enemyX < branch.getObstacle().getX() ? branchMinX - enemyHalfW : branchMaxX + enemyHalfW;
        }

        enemy.setWorldPosition(separatedX, enemyY);
    }

    /**
     * A button id "btn_X" drives the door with id "X", and ids without that prefix are ignored.
     * The door opens only when every button sharing the id is pressed: with two "btn_d1" buttons
     * and one pressed, the door gets a pending close. Door flushPending in update applies it.
     */
    private void updateLinkedDoors(String buttonId) {
        if (!buttonId.startsWith("btn_")) return;

        String targetId = buttonId.substring(4);
        Door door = findDoor(targetId);
        if (door == null) return;

        boolean allPressed = true;

        for (Button b : buttons) {
            if (("btn_" + targetId).equals(b.getId()) && !b.isPressed()) {
                allPressed = false;
                break;
            }
        }

        if (allPressed) {
            door.setPendingOpen();
        } else {
            door.setPendingClose();
        }
    }

    private Door findDoor(String id) {
        // Returns the first door with a matching id, or null.
        for (Door d : doors) {
            if (d.getId().equals(id)) return d;
        }
        return null;
    }

    /**
     * Restores the last checkpoint: branches go back to the saved count, in-flight acorns are
     * removed, hazards and enemies reset, object states are restored, and the player returns to
     * the spawn point with the saved acorns, cleared contacts, zero velocity and the idle
     * animation. It also ends a running death.
     */
    public void resetToCheckpoint() {
        playerDying = false;
        branchController.resetBranchesToCount(checkpointBranchCount);

        aiming = false;

        for (Acorn acorn : activeAcorns) {
            acorn.getObstacle().deactivatePhysics(world);
            sprites.remove(acorn);
        }
        activeAcorns.clear();

        for (Hazard hazard : hazards) {
            hazard.resetToSpawn();
        }

        for (Enemy enemy : enemies) {
            enemy.reset();
        }

        restoreCheckpointStates();
        player.resetAcornCount(checkpointAcornCount);
        player.setShootRequested(false);
        player.resetGroundContacts();
        player.resetClimbableContacts();
        player.getObstacle().setPosition(spawnpoint.x, spawnpoint.y);
        player.getObstacle().setVX(0);
        player.getObstacle().setVY(0);
        player.forceAnimState(Player.AnimState.IDLE);
    }

    /**
     * Both respawn paths do the same full checkpoint reset.
     */
    private void respawnPlayer(){
        resetToCheckpoint();
    }

    private void respawnOutOfBoundsPlayer() {
        resetToCheckpoint();
    }

    public boolean hasExitCode() {
        // -1 means no exit has been signalled.
        return exitCode != -1;
    }

    public int getExitCode() { 
        return exitCode;
    }

    public void  signalExit(int code){ 
        // A later signal overwrites an earlier one.
        exitCode = code;
    } 

    public PooledList<ObstacleSprite> getSprites()    { return sprites; }
    public Player getPlayer() {return player; }
    public World getWorld() {return world; }
    public Rectangle getBounds() {return bounds ; }
    public Vector2 getScale() {return scale ; }
    public JsonValue getMapData() {return mapData ; }
    public int getLevelIndex() {return levelIndex ; }
    public List<Surface> getSurfaces() {return surfaces ; }
    public List<Hazard> getHazards() {return hazards ; }
    public List<Button> getButtons() {return buttons ; }
    public List<Checkpoint> getCheckpoints() {return checkpoints ; }
    public List<Door> getDoors() {return doors ; }
    public List<Goal> getGoals() {return goals ; }
    public List<Collectibles> getCollectibles() {return collectibles ; }
    public List<Enemy> getEnemies() {return enemies ; }
    public List<Branch> getBranches() { return branchController.getActiveBranches(); }
    public boolean isDebugEnabled() {return debugState;}
    public int getTilePixelSize() {return tilesetParser.getTilePixelSize(); }
    public int getTileColumns() {return tilesetParser.getTileColumns(); }
    public Texture getTilesetTextureForGid(int gid) {
        // Null when the gid is below every tileset's firstGid.
        MapTileset tileset = findTileset(gid);
        return tileset == null ? null : tileset.texture;
    }
    public int getLocalTileIdForGid(int gid) {
        MapTileset tileset = findTileset(gid);
        // Example: with tilesets starting at 1 and 257, gid 5 maps to 4 and gid 260 maps to 3.
        // With no match the first gid is taken to be 1.
        return tileset == null ? gid - 1 : gid - tileset.firstGid;
    }
    public int getTilePixelSizeForGid(int gid) {
        MapTileset tileset = findTileset(gid);
        // Falls back to the primary tileset's values when no tileset matches the gid.
        return tileset == null ? getTilePixelSize() : tileset.tilePixelSize;
    }
    public int getTileColumnsForGid(int gid) {
        MapTileset tileset = findTileset(gid);
        return tileset == null ? getTileColumns() : tileset.columns;
    }
    public boolean isAiming(){ return aiming; }
    public Vector2 getAimDirection(){ return aimDirection; }

    /**
     * Casts a ray from the player in the aim direction and returns the world point
     * where it hits the nearest fixture, or the max-length point if nothing is in the way.
     * The player and checkpoints are ignored.
     */
    public Vector2 getAimRaycastHit(float maxDistance) {
        if (player == null) return null;
        Vector2 start = new Vector2(player.getObstacle().getX(), player.getObstacle().getY());
        Vector2 dir   = getAimDirection();
        Vector2 end   = new Vector2(start).mulAdd(dir, maxDistance);
        Vector2 hit   = new Vector2(end); // default: full length if nothing hit
        // The callback returns -1 to skip the player and checkpoints, and returns the hit fraction
        // to clip the ray. Each later report is therefore nearer, and the last point stored is the
        // closest hit. From (0,0) along +x with length 10 and nothing in the way, the result is
        // (10,0). It is null when there is no player.
        world.rayCast((fixture, point, normal, fraction) -> {
            Object userData = fixture.getBody().getUserData();
            if (fixture.getBody() == player.getObstacle().getBody()) return -1;
            if (userData instanceof Checkpoint) return -1;
            hit.set(point);
            return fraction;
        }, start, end);
        return hit;
    }

    /**
     * Returns true if the aim ray hits a plantable surface (Surface.isPlantable()) or a branch.
     * All other hits, and no hit at all, return false.
     */
    public boolean isAimHitPlantable(float maxDistance) {
        if (player == null) return false;
        Vector2 start = new Vector2(player.getObstacle().getX(), player.getObstacle().getY());
        Vector2 end   = new Vector2(start).mulAdd(getAimDirection(), maxDistance);
        boolean[] plantable = {false};
        boolean[] didHit = {false};
        // Each reported hit overwrites plantable and clips the ray, so the closest non-skipped
        // fixture decides the result.
        world.rayCast((fixture, point, normal, fraction) -> {
            Object userData = fixture.getBody().getUserData();
            if (fixture.getBody() == player.getObstacle().getBody()) return -1;
            if (userData instanceof Checkpoint) return -1;
            didHit[0] = true;
            if (userData instanceof Surface) {
                plantable[0] = ((Surface) userData).isPlantable();
            } else if (userData instanceof Branch) {
                plantable[0] = true;
            } else {
                plantable[0] = false;
            }
            System.out.println("[AimHit] userData=" + (userData == null ? "null" : userData.getClass().getSimpleName()) + " plantable=" + plantable[0]);
            return fraction; // clip the ray to this hit
        }, start, end);
        if (!didHit[0]) System.out.println("[AimHit] no hit");
        return didHit[0] && plantable[0];
    }

    /**
     * True only when the closest fixture along the aim ray, ignoring the player, belongs to an
     * Enemy. False when there is no player.
     */
    public boolean isAimHitEnemy(float maxDistance) {
        if (player == null) return false;

        Vector2 start = new Vector2(player.getObstacle().getX(), player.getObstacle().getY());
        Vector2 end = new Vector2(start).mulAdd(getAimDirection(), maxDistance);
        Enemy[] hitEnemy = { null };

        // Box2D reports fixtures in no set order; each hit clips the ray to itself, so the closest
        // fixture is seen last. A closer non-enemy fixture clears an enemy seen behind it. The
        // player is skipped, but checkpoints are not.
        world.rayCast((fixture, point, normal, fraction) -> {
            Object userData = fixture.getBody().getUserData();
            if (fixture.getBody() == player.getObstacle().getBody()) return -1;

            if (userData instanceof Enemy) {
                hitEnemy[0] = (Enemy) userData;
                return fraction;
            }

            hitEnemy[0] = null;
            return fraction;
        }, start, end);

        return hitEnemy[0] != null;
    }

    /**
     * Releases everything the level holds: bodies are deactivated, lists are emptied, branches
     * drop to zero, textures this controller created are disposed, and the world is destroyed.
     * Textures from the asset directory are left alone. Afterward world, sprites and addQueue are
     * null.
     */
    public void dispose() {
        for (ObstacleSprite s : sprites) {
            s.getObstacle().deactivatePhysics(world);
        }
        sprites.clear();
        addQueue.clear();
        clearEntities(surfaces);
        clearEntities(hazards);
        clearEntities(buttons);
        clearEntities(checkpoints);
        clearEntities(doors);
        clearEntities(goals);
        clearEntities(collectibles);
        branchController.resetBranchesToCount(0);
        for (MapTileset tileset : mapTilesets) {
            if (tileset.ownedTexture && tileset.texture != null) tileset.texture.dispose();
        }
        mapTilesets.clear();
        // Destroy the Box2D world so all bodies/fixtures are released cleanly
        world.dispose();
        world = null;
        sprites = null;
        addQueue = null;
    }

    /**
     * Each entity's body is deactivated before the list is cleared, so no body stays in the world
     * without an owner in a list.
     */
    private <T extends PhysicsEntity> void clearEntities(List<T> list) {
        for (T entity : list) {
            entity.deactivatePhysics();
        }
        list.clear();
    }

    /**
     * Each wall is centered half its thickness outside the map edge and overhangs the top and
     * bottom by one thickness. A 40 by 20 map gets walls at x -0.125 and 40.125, centered at y 10,
     * 0.25 wide and 20.5 high.
     */
    private void addWorldEdgeBarriers() {
        float thickness = WORLD_EDGE_BARRIER_THICKNESS;
        float centerY = bounds.y + bounds.height / 2f;
        addBarrier(bounds.x - thickness / 2f, centerY, thickness, bounds.height + thickness * 2f);
        addBarrier(bounds.x + bounds.width + thickness / 2f, centerY, thickness, bounds.height + thickness * 2f);
    }

    /**
     * Barriers go into surfaces, so clearEntities removes them on the next populate or dispose.
     */
    private void addBarrier(float cx, float cy, float width, float height) {
        Surface barrier = new Surface(cx, cy, width, height, friction, false, false, false);
        barrier.activatePhysics(world);
        surfaces.add(barrier);
    }

    /**
     * Only the left, right and bottom edges count; a player above the top of the map is still in
     * bounds.
     */
    private boolean isPlayerOutOfBounds() {
        if (player == null) return false;
        float px = player.getObstacle().getX();
        float py = player.getObstacle().getY();
        return px < bounds.x || px > bounds.x + bounds.width || py < bounds.y;
    }

    /**
     * Records one entry per button, door and collectible, in list order, for
     * restoreCheckpointStates to match by index.
     */
    private void captureCheckpointStates() {
        checkpointButtonStates.clear();
        for (Button button : buttons) checkpointButtonStates.add(button.getState());
        checkpointDoorStates.clear();
        for (Door door : doors) checkpointDoorStates.add(door.isOpen());
        checkpointCollectibleStates.clear();
        for (Collectibles collectible : collectibles) checkpointCollectibleStates.add(collectible.isCollected());
    }

    /**
     * Entries missing from the snapshot fall back to an up button, a closed door and an
     * uncollected item.
     */
    private void restoreCheckpointStates() {
        for (int i = 0; i < buttons.size(); i++) {
            Button.ButtonState state = i < checkpointButtonStates.size()
                    ? checkpointButtonStates.get(i)
                    : Button.ButtonState.UP;
            buttons.get(i).resetToState(state, friction);
        }
        for (int i = 0; i < doors.size(); i++) {
            boolean open = i < checkpointDoorStates.size() && checkpointDoorStates.get(i);
            doors.get(i).resetToState(open);
        }
        for (int i = 0; i < collectibles.size(); i++) {
            boolean collected = i < checkpointCollectibleStates.size() && checkpointCollectibleStates.get(i);
            collectibles.get(i).resetToState(collected);
        }
    }

    private void flushPendingCollectibles() {
        // Applies collect requests made during the step, after world.step has returned.
        for (Collectibles collectible : collectibles) {
            if (collectible.isPendingCollect()) collectible.applyPendingCollect();
        }
    }

    /**
     * Level index 0 becomes "levels/level-1.json". A local "assets/levels/level-1.json" is used
     * when it exists, and the packaged copy otherwise.
     */
    private FileHandle getLevelFile(int levelIndex) {
        String path = "levels/level-" + (levelIndex + 1) + ".json";
        FileHandle editableFile = Gdx.files.local("assets/" + path);
        if (editableFile.exists()) return editableFile;
        return Gdx.files.internal(path);
    }

    /**
     * Each tileset entry with a source has its JSON parsed. Tile size comes from tilewidth, then
     * the map's tilewidth, then 32, and columns default to 1. "tileset-v2.json" uses the asset
     * "tileset", sources containing "large-tiles" use the asset "goal", and others load their
     * image. Loaded images are cached by source, so a repeated source shares one texture and only
     * its first entry owns it. Entries without a source are skipped.
     */
    private void buildMapTilesets() {
        JsonValue tilesets = mapData.get("tilesets");
        if (tilesets == null) return;

        Map<String, Texture> ownedTexturesBySource = new HashMap<>();
        for (JsonValue ts = tilesets.child; ts != null; ts = ts.next) {
            String source = ts.getString("source", "");
            if (source.isEmpty()) continue;

            JsonValue tilesetJson = new JsonReader().parse(Gdx.files.internal(toLevelPath(source)));
            int tilePixelSize = tilesetJson.getInt("tilewidth", mapData.getInt("tilewidth", 32));
            int columns = tilesetJson.getInt("columns", 1);
            boolean ownedTexture = false;
            Texture texture;
            if ("tileset-v2.json".equals(source)) {
                texture = directory.getEntry("tileset", Texture.class);
            } else if (source.contains("large-tiles")) {
                texture = directory.getEntry("goal", Texture.class);
            } else {
                texture = ownedTexturesBySource.get(source);
                if (texture == null) {
                    texture = new Texture(Gdx.files.internal(toLevelPath(tilesetJson.getString("image"))));
                    ownedTexturesBySource.put(source, texture);
                    ownedTexture = true;
                }
            }
            if (texture != null) texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            mapTilesets.add(new MapTileset(ts.getInt("firstgid", 1), source, texture, tilePixelSize, columns, ownedTexture));
        }
    }

    /**
     * Picks the first tileset whose source does not contain "large-tiles", defaulting to
     * "levels/tileset-v2.json".
     */
    private String getPrimaryTilesetPath() {
        JsonValue tilesets = mapData.get("tilesets");
        if (tilesets == null) return "levels/tileset-v2.json";
        for (JsonValue ts = tilesets.child; ts != null; ts = ts.next) {
            String source = ts.getString("source", "");
            if (!source.contains("large-tiles")) return toLevelPath(source);
        }
        return "levels/tileset-v2.json";
    }

    /**
     * Picks the largest firstGid not above gid, whatever the list order; on a tie the later entry
     * wins. With firstGids 1 and 257, gid 300 picks 257, gid 100 picks 1, and gid 0 finds none.
     */
    private MapTileset findTileset(int gid) {
        MapTileset result = null;
        for (MapTileset tileset : mapTilesets) {
            if (gid >= tileset.firstGid && (result == null || tileset.firstGid >= result.firstGid)) {
                result = tileset;
            }
        }
        return result;
    }

    private String toLevelPath(String source) {
        return "levels/" + source;
    }

}
