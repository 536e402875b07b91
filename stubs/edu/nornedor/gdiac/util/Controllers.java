/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls; gdx-controllers finds the pads.
 */
package edu.nornedor.gdiac.util;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.utils.Array;

/** The gamepads connected to this machine. */
public class Controllers {
    private static Controllers instance;

    public static Controllers get() {
        if (instance == null) {
            instance = new Controllers();
        }
        return instance;
    }

    /** Every gamepad that gdx-controllers sees now; empty when there is none. */
    public Array<XBoxController> getXBoxControllers() {
        Array<XBoxController> pads = new Array<>();
        for (Controller controller : com.badlogic.gdx.controllers.Controllers.getControllers()) {
            pads.add(new XBoxController(controller));
        }
        return pads;
    }
}
