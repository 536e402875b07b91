/*
 * Starts libGDX's headless backend once per JVM for tests that need Gdx and the game's assets. It
 * swaps in a GL whose calls return zero values, a fixed screen size and the shared scripted input.
 * Later calls only clear that input and return the cached directory.
 */
package root;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import edu.nornedor.gdiac.assets.AssetDirectory;

/**
 * libGDX's headless backend with a GL that does nothing, a 1280x720 screen and scripted input,
 * and the game's assets loaded from the shipped manifest.
 */
public final class Headless {
    public static final ScriptedInput input = new ScriptedInput();
    private static AssetDirectory directory;

    /** Starts the backend once and returns the loaded asset directory. */
    public static synchronized AssetDirectory directory() {
        if (directory == null) {
            HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
            config.updatesPerSecond = -1;
            new HeadlessApplication(new ApplicationAdapter() {}, config);
            // These are set after the backend starts, so they replace the Gdx fields that its
            // constructor filled.
            Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(),
                new Class<?>[] {GL20.class}, (proxy, method, args) -> defaultOf(method.getReturnType()));
            Gdx.graphics = new MockGraphics() {
                @Override public int getWidth() { return 1280; }
                @Override public int getHeight() { return 720; }
            };
            Gdx.input = input;
            directory = new AssetDirectory("assets.json");
            directory.finishLoading();
        }
        // Runs on every call, cached or not, so no key or button carries over from an earlier
        // test.
        input.reset();
        return directory;
    }

    private static Object defaultOf(Class<?> type) {
        // A one-element array of a primitive type holds that type's zero, so an int call returns 0
        // and a boolean call returns false. Void and object types give null.
        return type == void.class || !type.isPrimitive() ? null : Array.get(Array.newInstance(type, 1), 0);
    }
}
