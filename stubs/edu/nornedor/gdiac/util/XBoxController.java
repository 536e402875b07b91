/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls; gdx-controllers reads the pad.
 */
package edu.nornedor.gdiac.util;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerMapping;

/** An Xbox-style gamepad, read through its gdx-controllers mapping. */
public class XBoxController {
    /** SDL game controllers report the left and right triggers as these axes. */
    private static final int AXIS_LEFT_TRIGGER = 4;
    private static final int AXIS_RIGHT_TRIGGER = 5;

    private final Controller controller;
    private final ControllerMapping mapping;

    public XBoxController(Controller controller) {
        this.controller = controller;
        this.mapping = controller.getMapping();
    }

    public boolean isConnected() { return controller.isConnected(); }

    public boolean getA() { return controller.getButton(mapping.buttonA); }
    public boolean getY() { return controller.getButton(mapping.buttonY); }
    public boolean getStart() { return controller.getButton(mapping.buttonStart); }
    public boolean getBack() { return controller.getButton(mapping.buttonBack); }

    /** The left stick, -1 (left) to 1 (right). */
    public float getLeftX() { return controller.getAxis(mapping.axisLeftX); }
    /** The left stick, -1 (down) to 1 (up). */
    public float getLeftY() { return -controller.getAxis(mapping.axisLeftY); }

    /** The left trigger, 0 (released) to 1. */
    public float getLeftTrigger() { return trigger(AXIS_LEFT_TRIGGER, mapping.buttonL2); }
    /** The right trigger, 0 (released) to 1. */
    public float getRightTrigger() { return trigger(AXIS_RIGHT_TRIGGER, mapping.buttonR2); }

    /** Reads a trigger axis, or its button where the pad has no such axis. */
    private float trigger(int axis, int button) {
        if (controller.getAxisCount() > axis) {
            return Math.max(0f, controller.getAxis(axis));
        }
        return controller.getButton(button) ? 1f : 0f;
    }
}
