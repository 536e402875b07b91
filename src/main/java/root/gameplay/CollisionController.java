package root.gameplay;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;

import root.AudioController;
import root.gameplay.objects.Acorn;
import root.gameplay.objects.Branch;
import root.gameplay.objects.Button;
import root.gameplay.objects.Checkpoint;
import root.gameplay.objects.Collectibles;
import root.gameplay.objects.Enemy;
import root.gameplay.objects.Goal;
import root.gameplay.objects.Hazard;
import root.gameplay.objects.Player;
import root.gameplay.objects.Surface;

/**
 * Handles Box2D collision callbacks for gameplay objects.
 */
public class CollisionController implements ContactListener {
    private static final float ENEMY_BRANCH_CLEARANCE = 0.02f;
    private static final float ENEMY_BRANCH_UNDER_TOLERANCE = 0.08f;

    private GameplayController gameplay;
    private AudioController audioController;

    public CollisionController(GameplayController gameplay, AudioController audioController) {
        this.gameplay = gameplay;
        this.audioController = audioController;
    }

    /*
     * Called when two Box2D objects begin touching.
     * Checks all relevant collision types
     */
    @Override
    public void beginContact(Contact contact) {
        // Box2D gives no fixed order for fixture A and B, so each two-argument check below runs
        // once per order to catch the match whichever way round it arrives.
        Fixture fixtureA = contact.getFixtureA();
        Fixture fixtureB = contact.getFixtureB();

        // Wall sensors
        checkWallSensor(fixtureA, fixtureB);
        checkWallSensor(fixtureB, fixtureA);

        // Ground sensor
        checkGroundSensor(fixtureA, fixtureB);
        checkGroundSensor(fixtureB, fixtureA);

        // Dynamic Branch touches Button
        checkDynamicBranchButton(contact);
        checkDynamicBranchImpact(contact);

        // Checkpoints
        checkCheckpoint(fixtureA, fixtureB);
        checkCheckpoint(fixtureB, fixtureA);

        // Goal
        checkGoal(fixtureA, fixtureB);
        checkGoal(fixtureB, fixtureA);

        // Collectible
        checkCollectible(fixtureA, fixtureB);
        checkCollectible(fixtureB, fixtureA);

        // Hazard
        checkHazardContact(fixtureA, fixtureB);

        // Acorn Collisions
        checkAcornContact(contact);
    }

    /*
     * Called when two Box2D objects stop touching.
     * checks all relevant collision types
     */
    @Override
    public void endContact(Contact contact) {
        Fixture fixtureA = contact.getFixtureA();
        Fixture fixtureB = contact.getFixtureB();

        // Detect when player leaves branch
        clearWallSensor(fixtureA, fixtureB);
        clearWallSensor(fixtureB, fixtureA);

        // Player Leaves Sensor (grounded check)
        clearGroundSensor(fixtureA, fixtureB);
        clearGroundSensor(fixtureB, fixtureA);

        // Enemy separates from a branch
        checkEnemyBranch(fixtureA, fixtureB);

        // Dynamic Branch leaves Button
        clearDynamicBranchButton(contact);
    }

    /**
     * Disables selected collisions before the contact is solved.
     *
     * Acorns do not collide with the player.
     *
     * @param contact Box2D contact being processed.
     * @param oldManifold previous manifold before this contact solve.
     */
    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {
        // Box2D re-enables a contact at the start of each step, so this must be disabled on every
        // preSolve for acorns to keep passing through the player.
        if (isAcornPlayerContact(contact.getFixtureA(), contact.getFixtureB())) {
            contact.setEnabled(false);
        }
    }

    /**
     * Reads impulse data after a contact has been solved.
     *
     * No impulse-based gameplay currently needs this callback, but the method
     * is required by the ContactListener interface.
     *
     * @param contact Box2D contact being processed.
     * @param impulse collision impulse applied by the solver.
     */
    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {
    }

    /*
     * Checks for climbable surface (branch or ground) and tracks player climbing state
     */
    private void checkWallSensor(Fixture sensorFixture, Fixture otherFixture) {
        Object sensorData = sensorFixture.getUserData();
        Object otherData = otherFixture.getBody().getUserData();

        // Only fixtures tagged with a String name are player sensors; fixtures with other or no
        // user data are ignored here.
        if (!(sensorData instanceof String sensorName)) return;

        // player hazard contact
        if (otherData instanceof Enemy) gameplay.onHazardContact();

        // Branch handling
        if (otherData instanceof Branch) {
            // A fixture named player_left or player_right is expected to sit on the Player body,
            // so the cast relies on that naming.
            Player player = (Player) sensorFixture.getBody().getUserData();

            // Climb contacts are counted, not flagged, so the player stays climbable while
            // touching several branches; each add here is matched by a remove in clearWallSensor.
            if (Player.SENSOR_LEFT.equals(sensorName)) {
                player.addClimbableContactLeft();
                player.setTouchingBranch(true);
            } else if (Player.SENSOR_RIGHT.equals(sensorName)) {
                player.addClimbableContactRight();
                player.setTouchingBranch(true);
            }

            System.out.println("touching branch");
        }

        // ===== SURFACE LOGIC =====
        if (!(otherData instanceof Surface surface)) return;

        if (Player.SENSOR_LEFT.equals(sensorName)) {
            if (surface.isHazardous()) {
                gameplay.onHazardContact();
            }
        } else if (Player.SENSOR_RIGHT.equals(sensorName)) {
            if (surface.isHazardous()) {
                gameplay.onHazardContact();
            }
        } else if (Player.SENSOR_HEAD.equals(sensorName)) {
            if (surface.isHazardous()) {
                gameplay.onHazardContact();
            }
        }

        // Hazard reporting above runs even for non-climbable surfaces; only the climb count
        // depends on isClimbable.
        if (!surface.isClimbable()) return;

        Player player = (Player) sensorFixture.getBody().getUserData();

        if (Player.SENSOR_LEFT.equals(sensorName)) {
            player.addClimbableContactLeft();
        } else if (Player.SENSOR_RIGHT.equals(sensorName)) {
            player.addClimbableContactRight();
        }
    }

    /*
     * Checks for leaving a climbable surface (branch or ground) and tracks player climbing state
     */
    private void clearWallSensor(Fixture sensorFixture, Fixture otherFixture) {
        Object sensorData = sensorFixture.getUserData();
        Object otherData = otherFixture.getBody().getUserData();

        if (!(sensorData instanceof String sensorName)) return;

        if (Player.SENSOR_LEFT.equals(sensorName)) {
            System.out.println("[LEFT SENSOR] left surface");
        } else if (Player.SENSOR_RIGHT.equals(sensorName)) {
            System.out.println("[RIGHT SENSOR] left surface");
        } else if (Player.SENSOR_HEAD.equals(sensorName)) {
            System.out.println("[HEAD SENSOR] left surface");
        }

        // ===== BRANCH LOGIC =====
        if (otherData instanceof Branch) {
            Object bodyData = sensorFixture.getBody().getUserData();
            // Unlike checkWallSensor, this re-checks the body type so a stray sensor name cannot
            // cause a ClassCastException on separation.
            if (!(bodyData instanceof Player player)) return;

            if (Player.SENSOR_LEFT.equals(sensorName)) {
                player.removeClimbableContactLeft();
                player.setTouchingBranch(false);
            } else if (Player.SENSOR_RIGHT.equals(sensorName)) {
                player.removeClimbableContactRight();
                player.setTouchingBranch(false);
            }
        }

        else if (otherData instanceof Surface surface) {

            // This must mirror the climbable test in checkWallSensor, or the left and right counts
            // would drift from their adds.
            if (!surface.isClimbable()) return;
            Object bodyData = sensorFixture.getBody().getUserData();
            if (!(bodyData instanceof Player player)) return;

            if (Player.SENSOR_LEFT.equals(sensorName)) {
                player.removeClimbableContactLeft();
            } else if (Player.SENSOR_RIGHT.equals(sensorName)) {
                player.removeClimbableContactRight();
            }
        }
    }


    /**
     * Plays a branch collision sound when a fast dynamic branch hits something.
     *
     * Only speeds above the thresholds play the sound.
     */
    private void checkDynamicBranchImpact(Contact contact) {
        Fixture fixtureA = contact.getFixtureA();
        Fixture fixtureB = contact.getFixtureB();

        // Whichever dynamic branch is found first, A before B, supplies the speed; the other
        // fixture is not checked.
        float x_speed, y_speed;
        // Check if either fixture is a dynamic branch
        if (fixtureA.getBody().getType() == BodyDef.BodyType.DynamicBody
            && fixtureA.getBody().getUserData() instanceof Branch) {
                x_speed = fixtureA.getBody().getLinearVelocity().x;
                y_speed = fixtureA.getBody().getLinearVelocity().y;
        }
        else if (fixtureB.getBody().getType() == BodyDef.BodyType.DynamicBody
            && fixtureB.getBody().getUserData() instanceof Branch) {

            x_speed = fixtureB.getBody().getLinearVelocity().x;
            y_speed = fixtureB.getBody().getLinearVelocity().y;

        } else {
            return;
        }
        // The size of each component counts, whatever its sign: x = -2.5 plays the sound as
        // x = 2.5 does.
        if (Math.abs(x_speed) > 2f || Math.abs(y_speed) > 0.9f) {
            audioController.playSound("branch-collide");
        }
    }

    /*
     * Checks when player sensor comes in contact with
     * ground or button
     */
    private void checkGroundSensor(Fixture sensorFixture, Fixture otherFixture) {
        Object sensorData = sensorFixture.getUserData();
        Object otherData = otherFixture.getBody().getUserData();

        if (!(sensorData instanceof String sensorName)) return;
        // Only the feet sensor counts toward grounding; side and head sensors are handled in
        // checkWallSensor.
        if (!Player.SENSOR_GROUND.equals(sensorName)) return;

        // player hazard contact
        if (otherData instanceof Enemy) gameplay.onHazardContact();

        Object bodyData = sensorFixture.getBody().getUserData();

        // Handle Button
        if (otherData instanceof Button) {
            ((Button) otherData).setPendingPress(true);
            // A button counts as ground, and the early return keeps it from also counting as a
            // Surface.
            if (bodyData instanceof Player) ((Player) bodyData).addGroundContact();
            return; // prevent fall-through
        }

        // Handle Checkpoint
        if (otherData instanceof Checkpoint) {
            // Touching a checkpoint must not add a ground contact, or the count would no longer
            // return to zero after leaving it.
            return;
        }

        // Handle Ground
        if (otherData instanceof Branch || otherData instanceof Surface) {
            if (bodyData instanceof Player) {
                ((Player) bodyData).addGroundContact();

                // If this is a Branch with spring animation, start it
                if (otherData instanceof Branch && ((Branch) otherData).isSpring()) {
                    ((Player) bodyData).setOnSpringBranch(true, (Branch) otherData);
                    ((Branch) otherData).triggerStep();
                }
            }
        }

        // Branches and non-Surface bodies stop here; only a Surface can be hazardous to the feet.
        if (!(otherData instanceof Surface surface)) return;

        if (surface.isHazardous()) {
            gameplay.onHazardContact();
        }
    }

    /*
     * Checks for player leaving button or ground
     */
    private void clearGroundSensor(Fixture sensorFixture, Fixture otherFixture) {
        Object sensorData = sensorFixture.getUserData();
        Object otherData = otherFixture.getBody().getUserData();

        if (!(sensorData instanceof String sensorName)) return;
        // Every branch below must undo exactly what checkGroundSensor added for the same kind of
        // body, so the ground count stays balanced.
        if (!Player.SENSOR_GROUND.equals(sensorName)) return;

        Object bodyData = sensorFixture.getBody().getUserData();

        // Handle Button
        if (otherData instanceof Button) {
            ((Button) otherData).setPendingRelease(true);
            if (bodyData instanceof Player) {
                ((Player) bodyData).removeGroundContact();
            }
            return; // prevent fall-through
        }

        // Handle Checkpoint
        if (otherData instanceof Checkpoint) {
            return;
        }

        // Handle Ground
        if (!(otherData instanceof Surface) && !(otherData instanceof Branch)) return;
        if (bodyData instanceof Player) {
            ((Player) bodyData).removeGroundContact();
            // Leaving any spring branch clears the spring state, even if another spring branch is
            // still under the player.
            if (otherData instanceof Branch && ((Branch)otherData).isSpring()) {
                ((Player) bodyData).setOnSpringBranch(false, null);
            }
        }
    }

    /*
     * mark button being touched
     */
    private void checkDynamicBranchButton(Contact contact) {
        Branch branch = getDynamicBranch(contact.getFixtureA(), contact.getFixtureB());
        Button button = getButton(contact.getFixtureA(), contact.getFixtureB());

        // Both a dynamic branch and a button must take part; a player on a button is handled in
        // the ground sensor checks.
        if (branch == null || button == null) return;

        // Only register hit if the branch is above the button
        if (!isBranchAboveButton(branch, button)) return;

        button.setPendingPress(true);
    }

    /*
     * mark button being left
     */
    private void clearDynamicBranchButton(Contact contact) {
        Branch branch = getDynamicBranch(contact.getFixtureA(), contact.getFixtureB());
        Button button = getButton(contact.getFixtureA(), contact.getFixtureB());

        // The same above-test as on contact; if the branch moved below the button's center in
        // between, no release is recorded.
        if (branch == null || button == null) return;

        // Only register release if the branch is above the button
        if (!isBranchAboveButton(branch, button)) return;

        button.setPendingRelease(true);
    }

    /*
     * Gets dynamic branch if one is touched
     */
    private Branch getDynamicBranch(Fixture fixtureA, Fixture fixtureB) {
        Object dataA = fixtureA.getBody().getUserData();

        // Check fixtureA for dynamic branch
        if (dataA instanceof Branch && fixtureA.getBody().getType() == BodyDef.BodyType.DynamicBody) {
            return (Branch) dataA;
        }

        // Check fixtureB for dynamic branch
        Object dataB = fixtureB.getBody().getUserData();
        if (dataB instanceof Branch && fixtureB.getBody().getType() == BodyDef.BodyType.DynamicBody) {
            return (Branch) dataB;
        }
        return null;
    }

    /**
     * Kills an enemy that touched a dynamic branch or that stands on a branch.
     *
     * Otherwise the enemy is moved clear of the branch and turns around.
     */
    private void checkEnemyBranch(Fixture fixtureA, Fixture fixtureB) {
        Branch branch = null;
        Enemy enemy = null;
        Object dataA = fixtureA.getBody().getUserData();
        Object dataB = fixtureB.getBody().getUserData();

        if (dataA instanceof Enemy && dataB instanceof Branch) {
            enemy = (Enemy) dataA;
            branch = (Branch) dataB;
        } else if (dataB instanceof Enemy && dataA instanceof Branch) {
            enemy = (Enemy) dataB;
            branch = (Branch) dataA;
        } else return;

        // A dead enemy is skipped so startDeath is not triggered a second time.
        if (branch == null || enemy == null || enemy.isDead()) return;

        // Any contact with a dynamic branch kills the enemy, whatever side it came from.
        if (branch.getObstacle().getBody() != null
            && branch.getObstacle().getBody().getType() == BodyDef.BodyType.DynamicBody) {
            enemy.startDeath();
        } else if (isBranchUnderEnemy(enemy, branch)) {
            enemy.startDeath();
        } else {
            // The enemy is moved before it turns, so it does not start its new direction still
            // overlapping the branch.
            separateEnemyFromBranch(enemy, branch);
            enemy.switchDirection();
        }
    }

    /**
     * Tests whether the top of a branch lies under the enemy: horizontally
     * overlapping it and between its bottom and slightly above its center.
     */
    private boolean isBranchUnderEnemy(Enemy enemy, Branch branch) {
        Body enemyBody = enemy.getBody();
        if (enemyBody == null) return false;

        // The larger of the collision radius and half the drawn size sets the extent, so a sprite
        // bigger than its body still counts.
        float enemyHalfW = Math.max(enemy.getCollisionRadius(), enemy.getDrawWidth() / 2f);
        float enemyHalfH = Math.max(enemy.getCollisionRadius(), enemy.getDrawHeight() / 2f);
        float branchHalfW = branch.getWidth() / 2f;
        float branchTop = branch.getObstacle().getY() + branch.getHeight() / 2f;
        Vector2 enemyPosition = enemyBody.getPosition();
        float enemyBottom = enemyPosition.y - enemyHalfH;

        // Example: enemy at y = 3 with half height 0.5 gives bottom 2.5, so a branch top between
        // 2.5 and 3.08 counts as under it.
        return Math.abs(enemyPosition.x - branch.getObstacle().getX()) <= enemyHalfW + branchHalfW
				&& branchTop <= enemyPosition.y + ENEMY_BRANCH_UNDER_TOLERANCE
				&& branchTop >= enemyBottom;
    }

    /**
     * Moves an enemy just beyond a stable branch, on the side it came from,
     * so it does not stay inside the obstacle.
     */
    private void separateEnemyFromBranch(Enemy enemy, Branch branch) {
        Body enemyBody = enemy.getBody();
        if (enemyBody == null) return;

        float halfWidth = Math.max(enemy.getCollisionRadius(), enemy.getDrawWidth() / 2f);
        float branchMinX = branch.getObstacle().getX() - branch.getWidth() / 2f;
        float branchMaxX = branch.getObstacle().getX() + branch.getWidth() / 2f;
        float enemyX = enemyBody.getPosition().x;
        float enemyY = enemyBody.getPosition().y;
        float velocityX = enemyBody.getLinearVelocity().x;
        float separatedX;

        // The travel direction sets the side: moving right means it came from the left. Example:
        // branch at x = 5, width 2, half width 0.4 gives 4 - 0.4 - 0.02 = 3.58.
        if (velocityX > 0f) {
            separatedX = branchMinX - halfWidth - ENEMY_BRANCH_CLEARANCE;
        } else if (velocityX < 0f) {
            separatedX = branchMaxX + halfWidth + ENEMY_BRANCH_CLEARANCE;
        } else if (enemyX < branch.getObstacle().getX()) {
            separatedX = branchMinX - halfWidth - ENEMY_BRANCH_CLEARANCE;
        } else {
            separatedX = branchMaxX + halfWidth + ENEMY_BRANCH_CLEARANCE;
        }

        enemy.setWorldPosition(separatedX, enemyY);
    }

    /*
     * Gets Button if it was one of the fixtures
     */
    private Button getButton(Fixture fixtureA, Fixture fixtureB) {
        Object dataA = fixtureA.getBody().getUserData();
        if (dataA instanceof Button) return (Button) dataA;
        Object dataB = fixtureB.getBody().getUserData();
        if (dataB instanceof Button) return (Button) dataB;
        return null;
    }

    /*
     * Returns true if branch is over the button, false otherwise
     */
    private boolean isBranchAboveButton(Branch branch, Button button) {
        // Only center heights are compared; equal heights still count as above.
        return branch.getObstacle().getY() >= button.getObstacle().getY();

    }

    /*
     * Marks checkpoint as reached
     */
    private void checkCheckpoint(Fixture fixtureA, Fixture fixtureB) {
        // Checkpoint and goal are found through fixture user data, while the player is found
        // through body user data.
        Object dataA = fixtureA.getUserData();
        Object dataB = fixtureB.getUserData();
        Checkpoint checkpoint = null;
        boolean hasPlayer = false;

        if (dataA instanceof Checkpoint) checkpoint = (Checkpoint) dataA;
        if (dataB instanceof Checkpoint) checkpoint = (Checkpoint) dataB;

        if (fixtureA.getBody().getUserData() instanceof Player) hasPlayer = true;
        if (fixtureB.getBody().getUserData() instanceof Player) hasPlayer = true;

        if (checkpoint != null && hasPlayer) {
            // Only the first touch of a checkpoint plays the sound and reports it; later touches
            // are ignored.
            if (!checkpoint.isActivated()) {
                gameplay.onCheckpointReached(checkpoint);
                audioController.playSound("checkpoint");
            }
        }
    }

    /**
     * Reports a hazard contact when the player touches a lethal hazard.
     */
    private void checkHazardContact(Fixture fixtureA, Fixture fixtureB) {
        Object dataA = fixtureA.getBody().getUserData();
        Object dataB = fixtureB.getBody().getUserData();

        boolean hazardHitsPlayer =
            dataA instanceof Hazard && ((Hazard) dataA).isLethal() && dataB instanceof Player;
        boolean playerHitsHazard =
            dataA instanceof Player && dataB instanceof Hazard && ((Hazard) dataB).isLethal();

        if (hazardHitsPlayer || playerHitsHazard) {
            gameplay.onHazardContact();
        }
    }

    /*
     * Marks level completion when the player reaches the goal.
     */
    private void checkGoal(Fixture fixtureA, Fixture fixtureB) {
        Object dataA = fixtureA.getUserData();
        Object dataB = fixtureB.getUserData();
        Goal goal = null;
        boolean hasPlayer = false;

        if (dataA instanceof Goal) goal = (Goal) dataA;
        if (dataB instanceof Goal) goal = (Goal) dataB;

        if (fixtureA.getBody().getUserData() instanceof Player) hasPlayer = true;
        if (fixtureB.getBody().getUserData() instanceof Player) hasPlayer = true;

        if (goal != null && hasPlayer) {
            // No reached-once guard here; every contact start with the goal reports again.
            gameplay.onGoalReached();
        }
    }

    /*
     * Reports a collectible touched by the player
     */
    private void checkCollectible(Fixture fixtureA, Fixture fixtureB) {
        // Only one order is tested per call: the collectible is found on the fixture and the
        // player on the other body, so the caller runs both orders.
        Object dataA = fixtureA.getUserData();
        Object dataB = fixtureB.getBody().getUserData();
        Collectibles collectible;

        if (dataA instanceof Collectibles) collectible = (Collectibles) dataA;
        else return;

        if (!(dataB instanceof Player)) return;
        gameplay.onCollectibleCollected(collectible);
    }

    /**
     * Resolves acorn collisions with surfaces, hazards, enemies, and branches.
     *
     * Plantable surfaces and static branches plant a branch, enemies are
     * defeated, and hazards destroy the acorn without attaching it.
     *
     * @param contact Box2D contact involving at least one acorn.
     */
    private void checkAcornContact(Contact contact) {
        Fixture fixtureA = contact.getFixtureA();
        Fixture fixtureB = contact.getFixtureB();

        Object dataA = fixtureA.getBody().getUserData();
        Object dataB = fixtureB.getBody().getUserData();

        Acorn acorn = null;
        Surface surface = null;
        Branch branch = null;
        Enemy enemy = null;
        Hazard hazard = null;
        // identify acorn + other object
        if (dataA instanceof Acorn && dataB instanceof Surface) {
            acorn = (Acorn) dataA;
            surface = (Surface) dataB;
        } else if (dataB instanceof Acorn && dataA instanceof Surface) {
            acorn = (Acorn) dataB;
            surface = (Surface) dataA;
        } else if (dataA instanceof Acorn && dataB instanceof Branch) {
            acorn = (Acorn) dataA;
            branch = (Branch) dataB;
        } else if (dataB instanceof Acorn && dataA instanceof Branch) {
            acorn = (Acorn) dataB;
            branch = (Branch) dataA;
        } else if (dataA instanceof Acorn && dataB instanceof Enemy) {
            acorn = (Acorn) dataA;
            enemy = (Enemy) dataB;
        } else if (dataB instanceof Acorn && dataA instanceof Enemy) {
            acorn = (Acorn) dataB;
            enemy = (Enemy) dataA;
        } else if (dataA instanceof Acorn && dataB instanceof Hazard) {
            acorn = (Acorn) dataA;
            hazard = (Hazard) dataB;
        } else if (dataB instanceof Acorn && dataA instanceof Hazard) {
            acorn = (Acorn) dataB;
            hazard = (Hazard) dataA;
        }

        if (acorn == null) return;

        // hazards
        if (hazard != null) {
            // Hazards destroy the acorn without planting; the following check then skips all other
            // handling.
            acorn.setDestroyed();
        }
        // An acorn already destroyed by an earlier contact in the same step is not processed
        // again, so it plants or kills at most once.
        if (acorn.isDestroyed()) return;

        // surface
        if (surface != null) {
            // The acorn is used up on any surface, and the sound plays even when the surface
            // cannot be planted on.
            acorn.setDestroyed();
            audioController.playSound("tree-growth");
            if (surface.isPlantable()) {
                // The point is copied so it keeps its value once the manifold is read again.
                Vector2 contactPt = new Vector2(contact.getWorldManifold().getPoints()[0]);
                Branch.AttachFace face = classifyHitFace(
                    contactPt,
                    surface.getObstacle().getX(),
                    surface.getObstacle().getY(),
                    surface.getObstacle().getWidth() / 2f,
                    surface.getObstacle().getHeight() / 2f,
                    acorn
                );
                System.out.println("RETURN FACE: " + face);
                gameplay.onAcornPlant(contactPt, face, null);
            }
            return;
        }

        // branch
        if (branch != null) {
            acorn.setDestroyed();

            // only static branches can become new attach targets
            if (branch.getObstacle().getBody().getType() == BodyDef.BodyType.StaticBody) {
                Vector2 contactPt = new Vector2(contact.getWorldManifold().getPoints()[0]);
                Branch.AttachFace face = classifyHitFace(
                    contactPt,
                    branch.getObstacle().getX(),
                    branch.getObstacle().getY(),
                    branch.getWidth() / 2f,
                    branch.getHeight() / 2f,
                    acorn
                );

                System.out.println("RETURN FACE: " + face);
                gameplay.onAcornPlant(contactPt, face, branch);
            }
        }

        if (enemy != null) {
            acorn.setDestroyed();
            enemy.startDeath();
            // Killing an enemy uses up one of the player's acorns; planting does not call useAcorn
            // here.
            gameplay.getPlayer().useAcorn();
        }
    }

    /**
     * Determines which side of a plantable object an acorn hit.
     *
     * Normalized distances are used first. If the hit point is ambiguous,
     * the acorn velocity acts as a fallback.
     *
     * @param contactPt world-space acorn contact point.
     * @param centerX target center X coordinate.
     * @param centerY target center Y coordinate.
     * @param halfW target half width.
     * @param halfH target half height.
     * @param acorn acorn used as a velocity fallback.
     * @return attach face closest to the hit point.
     */
    private Branch.AttachFace classifyHitFace(Vector2 contactPt,
                                              float centerX,
                                              float centerY,
                                              float halfW,
                                              float halfH,
                                              Acorn acorn) {
        System.out.println("---- ACORN HIT ----");
        System.out.println("contactPt: " + contactPt);
        System.out.println("center: (" + centerX + ", " + centerY + ")");
        // Offsets are divided by the half extents so wide, flat targets are judged fairly.
        // Example: half width 2, half height 0.5, dx = 1.8, dy = 0.2 give nx = 0.9, ny = 0.4, so
        // the face is RIGHT.
        float dx = contactPt.x - centerX;
        float dy = contactPt.y - centerY;

        float nx = Math.abs(dx) / halfW;
        float ny = Math.abs(dy) / halfH;

        float diff = Math.abs(nx - ny);
        // Within 0.05 of each other, for example near a corner, the hit point cannot decide the
        // face, so the acorn's motion is used instead.
        if (diff > 0.05f) {
            if (nx > ny) {
                return dx < 0 ? Branch.AttachFace.LEFT : Branch.AttachFace.RIGHT;
            } else {
                return dy < 0 ? Branch.AttachFace.BOTTOM : Branch.AttachFace.TOP;
            }
        }

        // fallback
        float vx = acorn.getObstacle().getVX();
        float vy = acorn.getObstacle().getVY();

        if (Math.abs(vx) > Math.abs(vy)) {
            System.out.println("FALLBACK USED");
            System.out.println("vx: " + vx + " vy: " + vy);
            // Moving right hits the target's left side, so the face returned is LEFT, as the
            // distance test above answers for a hit left of the centre.
            return vx > 0 ? Branch.AttachFace.LEFT : Branch.AttachFace.RIGHT;
        } else {
            // A rising acorn (vy > 0) is taken to strike the underside, so BOTTOM; a falling or
            // still one gives TOP.
            return vy > 0 ? Branch.AttachFace.BOTTOM : Branch.AttachFace.TOP;
        }
    }

    /**
     * Detects contacts between an acorn and the player.
     */
    private boolean isAcornPlayerContact(Fixture fixtureA, Fixture fixtureB) {
        Object dataA = fixtureA.getBody().getUserData();
        Object dataB = fixtureB.getBody().getUserData();
        return (dataA instanceof Acorn && dataB instanceof Player)
            || (dataA instanceof Player && dataB instanceof Acorn);
    }
}
