/*
 * Checks that InputController reports the jump as held after one sync, with no key down. The
 * gamepad it reads is connected, has only A pressed and has every axis at zero.
 */
package root;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerMapping;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import edu.nornedor.gdiac.util.XBoxController;

/** InputController reading a connected gamepad with the keyboard on top. */
class InputControllerTest {
    @Test
    void gamepadAHoldsTheJumpWhileNoKeyIsDown() {
        Headless.directory();
        ControllerMapping mapping = new ControllerMapping(0, 1, 2, 3, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15) { };
        // A connected pad with only A down.
        Controller pad = (Controller) Proxy.newProxyInstance(Controller.class.getClassLoader(), new Class<?>[] {Controller.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "isConnected" -> true;
                case "getMapping" -> mapping;
                // True only for A's button index, so every other button reads as up.
                case "getButton" -> (int) args[0] == mapping.buttonA;
                case "getAxis" -> 0f;
                case "getAxisCount" -> 0;
                default -> null;
            });
        InputController input = new InputController();
        input.xbox = new XBoxController(pad);
        // The pad is read here, before the jump is asked for.
        input.sync();
        assertTrue(input.isJumpHeld());
    }
}
