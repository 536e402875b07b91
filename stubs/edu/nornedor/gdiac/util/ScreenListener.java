/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls, on top of libGDX.
 */
package edu.nornedor.gdiac.util;

import com.badlogic.gdx.Screen;

/** Told when a screen wants to be left, with a code that says why. */
public interface ScreenListener {
    void exitScreen(Screen screen, int exitCode);
}
