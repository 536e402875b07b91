package root;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.utils.Array;

import edu.nornedor.gdiac.util.Controllers;
import edu.nornedor.gdiac.util.XBoxController;

/**
 * Wrapper for keyboard, mouse and gamepad input.
 *
 */
public class InputController {
	// Fields to manage buttons
	/** Whether the left key is held */
	private boolean leftHeld;
	/** Whether the gnaw button was pressed in the previous frame. */
	private boolean gnawPrevious;
	/** Whether the gnaw button was pressed. */
	private boolean gnawPressed;
	/** Whether the right move button was held */
	private boolean rightHeld;
	/** Whether we are moving to the right or the left */
	private boolean lastWasRight;


	/** How much did we move horizontally? */
	private float horizontal;
	/** How much did we move vertically? */
	private float vertical;

	/**
	 * Returns the input controller.
	 * <p>
	 * If no controller exists, it is created. Otherwise, it exists.
	 *
	 * @return the input controller singleton
	 */
	// SINGLETON PATTERN
	public static InputController getInstance() {
		// Created lazily on first use; this is not synchronized, so the first call should come
		// from a single thread.
		if (theController == null) {
			theController = new InputController();
		}
		return theController;
	}

	// Instance for singleton pattern
	/** Only instance of InputController. */
	private static InputController theController = null;

	/**
	 * Returns whether the left key is currently held.
	 *
	 * @return true if the left key is currently held
	 */
	public boolean isLeftHeld() {
		return leftHeld;
	}

	/**
	 * Returns whether the right key is currently held.
	 *
	 * @return true if the right key is currently held
	 */
	public boolean isRightHeld() {
		return rightHeld;
	}

	/**
	 * Returns whether the player is climbing (left or right is held)
	 *
	 * @return true if the player is climbing
	 */
	public boolean isClimbingInput() {
		return leftHeld || rightHeld;
	}

	/**
	 * Returns whether the player wants to gnaw
	 *
	 * @return whether the player wants to gnaw
	 */
	public boolean didGnaw() {
		// True only on the frame the press starts, because sync copies the old value into
		// gnawPrevious before reading again.
		return gnawPressed && !gnawPrevious;
	}

	/** Whether the main jump input is active */
	private boolean jumpHeld;

	/** Whether secondary jump/climb input is active */
	private boolean wallJump;

	/** Whether secondary jump/climb input was active in previous frame */
	private boolean wallJumpPrevious;

	/**
	 * Returns whether the secondary jump/climb input was just pressed.
	 *
	 * @return true if the input was just activated
	 */
	public boolean isWallJump() {
		return wallJump && !wallJumpPrevious;
	}

	/**
	 * Returns the amount of sideways movement.
	 * <p>
	 * -1 = left, 1 = right, 0 = still
	 *
	 * @return the amount of sideways movement.
	 */
	public float getHorizontalMovement() {
		return horizontal;
	}

	/**
	 * Returns the amount of vertical movement.
	 * <p>
	 * -1 = down, 1 = up, 0 = still
	 *
	 * @return the amount of vertical movement.
	 */
	public float getVerticalMovement() {
		return vertical;
	}

	/**
	 * Returns true when jump is held (A on Xbox controller).
	 *
	 * @return true when jump is held
	 */
	public boolean isJumpHeld() {
		return jumpHeld;
	}

	/**
	 * Whether the mouse is currently being pressed.
	 */
	private boolean mouseHeld;
	/** Previous state of mouse button */
	private boolean mousePrevHeld;

	/**
	 * Returns whether the mouse was just pressed (clicked).
	 *
	 * @return whether the mouse was just pressed
	 */
	public boolean isMouseJustPressed() {
		return mouseHeld && !mousePrevHeld;
	}

	public boolean isMouseHeld() { return mouseHeld; }

	/**
	 * Returns whether the mouse was just released.
	 *
	 * @return whether the mouse was just released
	 */
	public boolean isMouseJustReleased() {
		return !mouseHeld && mousePrevHeld;
	}

	/** Screen mouse X coordinate */
	private float mouseScreenX;
	/** Screen mouse Y coordinate */
	private float mouseScreenY;

	/**
	 * Returns the current mouse X position on the screen.
	 *
	 * @return the current mouse X position on the screen
	 */
	public float getMouseScreenX() { return mouseScreenX; }
	/**
	 * Returns the current mouse Y position on the screen.
	 *
	 * @return the current mouse Y position on the screen
	 */
	public float getMouseScreenY() { return mouseScreenY; }

	/** Whether the reset button was pressed. */
	private boolean resetPressed;
	private boolean resetPrevious;

	/** Whether the debug button was pressed. */
	private boolean debugPressed;
	private boolean debugPrevious;

	/** Whether the exit button was pressed. */
	private boolean exitPressed;
	private boolean exitPrevious;

	/** Whether the toggle camera button was pressed. */
	private boolean cameraPressed;

	private boolean cameraPrevious;

	/**
	 * Returns true if the reset button was pressed.
	 *
	 * @return true if the reset button was pressed.
	 */
	public boolean isResetPressed() {
		return resetPressed && !resetPrevious;
	}

	/**
	 * Returns true if the player wants to free the camera
	 *
	 * @return true if the player wants to free the camera
	 */
	public boolean isCameraHeld() {
		// Unlike the other buttons this is true on every frame the key stays down, starting from
		// the second frame of the press.
		return cameraPressed && cameraPrevious;
	}

	/**
	 * Returns true if the player wants to go toggle the debug mode.
	 *
	 * @return true if the player wants to go toggle the debug mode.
	 */
	public boolean isDebugToggled() {
		return debugPressed && !debugPrevious;
	}

	/**
	 * Returns true if the exit button was pressed.
	 *
	 * @return true if the exit button was pressed.
	 */
	public boolean isExitPressed() {
		return exitPressed && !exitPrevious;
	}


	/** The gamepad object; access is encapsulated in this class */
	XBoxController xbox;

	/**
	 * Creates a new input controller, using the first connected Xbox controller if any.
	 */
	public InputController() {
		// Only the first connected Xbox controller is used; controllers connected after startup
		// are not picked up.
		Array<XBoxController> controllers = Controllers.get().getXBoxControllers();
		if (controllers.size > 0) {
			xbox = controllers.get(0);
		} else {
			xbox = null;
		}
	}

	/**
	 * Reads the current mouse, keyboard and gamepad state.
	 * <p>
	 * This method should be called once every animation frame.
	 */
	public void sync() {
		// The previous-frame states have to be saved before any new input is read, or the edge
		// checks such as didGnaw would never be true.
		gnawPrevious = gnawPressed;
		resetPrevious = resetPressed;
		debugPrevious = debugPressed;
		exitPrevious = exitPressed;
		mousePrevHeld = mouseHeld;
		mouseHeld   = Gdx.input.isButtonPressed(Input.Buttons.LEFT);
		mouseScreenX = Gdx.input.getX();
		mouseScreenY = Gdx.input.getY();
		wallJumpPrevious = wallJump;
		cameraPrevious = cameraPressed;

		// The gamepad is read first so that readKeyboard(true) can OR its keys onto the gamepad
		// values and add its directions to the stick axes.
		if (xbox != null && xbox.isConnected()) {
			// if controller is connected, read the gamepad first
			readGamepad();

			// then add the keyboard on top of the gamepad values
			readKeyboard(true);
		} else {
			readKeyboard(false);
		}

	}

	/** Reads gamepad input (using GDX xbox controller helper) */
	private void readGamepad() {

		resetPressed = xbox.getStart();
		exitPressed = xbox.getBack();
		debugPressed = xbox.getY();

		horizontal = xbox.getLeftX();
		vertical = xbox.getLeftY();

		jumpHeld = xbox.getA();

		// On the gamepad the A button drives both the held jump and the wall-jump edge.
		wallJump = jumpHeld;

		// the gamepad has no camera button
		cameraPressed = false;

		// Triggers are analog; anything above 0.2 counts as pressed, which ignores small resting
		// values.
		gnawPressed = xbox.getLeftTrigger() > 0.2f;

		// The right trigger stands in for the left mouse button while a gamepad is connected.
		mouseHeld = xbox.getRightTrigger() > 0.2f;
	}

	/**
	 * Reads keyboard input
	 * @param secondary whether to combine the keyboard with the gamepad values already read
	 */
	private void readKeyboard(boolean secondary) {
		gnawPressed = (secondary && gnawPressed) || Gdx.input.isKeyPressed(Input.Keys.E) || Gdx.input.isKeyPressed(Input.Keys.X);
		resetPressed = (secondary && resetPressed) || Gdx.input.isKeyPressed(Input.Keys.R);
		debugPressed = (secondary && debugPressed) || Gdx.input.isKeyPressed(Input.Keys.C);
		exitPressed = (secondary && exitPressed) || Gdx.input.isKeyPressed(Input.Keys.ESCAPE);
		boolean spacePressed = Gdx.input.isKeyPressed(Input.Keys.SPACE);
		wallJump = (secondary && wallJump) || spacePressed;
		cameraPressed =(secondary && cameraPressed) ||Gdx.input.isKeyPressed(Input.Keys.O);

		// Directional controls
		boolean leftNow = Gdx.input.isKeyPressed(Input.Keys.LEFT) || Gdx.input.isKeyPressed(Input.Keys.A);
		boolean rightNow = Gdx.input.isKeyPressed(Input.Keys.RIGHT) || Gdx.input.isKeyPressed(Input.Keys.D);

		// When both directions are held, the one pressed most recently wins, so pressing D while A
		// is held moves right.
		if (rightNow && !rightHeld) {
			lastWasRight = true;
		}

		if (leftNow && !leftHeld) {
			lastWasRight = false;
		}

		leftHeld = leftNow;
		rightHeld = rightNow;

		// With a gamepad the stick value is kept and the keys are added to it, so the result can
		// go beyond the range -1 to 1, for example 1.8.
		horizontal = secondary ? horizontal : 0.0f;
		if (leftNow && rightNow) {horizontal += lastWasRight ? 1 : -1;}
		else if (rightNow){ horizontal += 1.0f; }
		else if (leftNow)  { horizontal -= 1.0f; }

		vertical = secondary ? vertical : 0.0f;
		if (Gdx.input.isKeyPressed(Input.Keys.UP) || Gdx.input.isKeyPressed(Input.Keys.W)) {
			vertical += 1.0f;
		}
		if (Gdx.input.isKeyPressed(Input.Keys.DOWN) || Gdx.input.isKeyPressed(Input.Keys.S)) {
			vertical -= 1.0f;
		}

		// Space is ORed onto the gamepad's A value read just before, as the other buttons are.
		jumpHeld = (secondary && jumpHeld) || spacePressed;
	}



}
