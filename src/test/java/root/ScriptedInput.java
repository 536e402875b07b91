/*
 * Stands in for Gdx.input in tests. The test sets the held keys, the left button and the pointer.
 * "Just pressed" flags last until endFrame, which the frame driver calls after each rendered
 * frame.
 */
package root;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.utils.IntSet;

/** Input that a test scripts: the keys held, the left button and the pointer, frame by frame. */
public class ScriptedInput extends MockInput {
    private final IntSet held = new IntSet();
    private final IntSet pressed = new IntSet();
    private boolean button;
    private boolean buttonPressed;
    private int x;
    private int y;

    public void hold(int key) {
        // A key that is already held is not marked pressed again, so holding it over many frames
        // gives only one just-pressed frame.
        if (held.add(key)) pressed.add(key);
    }

    public void release(int key) {
        held.remove(key);
    }

    public void pointer(float screenX, float screenY) {
        // Window pixels with y down, rounded to whole pixels.
        x = Math.round(screenX);
        y = Math.round(screenY);
    }

    public void buttonDown() {
        // Counts as just pressed only on the change from up to down, not when the button is
        // already down.
        buttonPressed = !button;
        button = true;
    }

    public void buttonUp() {
        button = false;
    }

    /** Ends a frame: what was pressed in it is no longer just pressed. */
    public void endFrame() {
        pressed.clear();
        buttonPressed = false;
    }

    public void reset() {
        held.clear();
        endFrame();
        // The pointer position is kept; only the keys and the button are cleared.
        button = false;
    }

    @Override public boolean isKeyPressed(int key) { return held.contains(key); }
    @Override public boolean isKeyJustPressed(int key) { return pressed.contains(key); }
    @Override public boolean isButtonPressed(int b) { return b == Input.Buttons.LEFT && button; }
    @Override public boolean isButtonJustPressed(int b) { return b == Input.Buttons.LEFT && buttonPressed; }
    @Override public boolean isTouched() { return button; }
    @Override public boolean justTouched() { return buttonPressed; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
}
