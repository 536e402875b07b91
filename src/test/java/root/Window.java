package root;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import edu.nornedor.gdiac.assets.AssetDirectory;

import root.gameplay.GameplayController;

/**
 * GDXRoot in a 1280x720 LWJGL3 window, driven frame by frame with scripted input. One window
 * serves every test of a JVM (GLFW doesn't always start again once stopped); each test gets a
 * new GDXRoot in it. Quitting and posted runnables are caught so the test can see them.
 */
final class Window {
    /**
     * Tests run on the window thread, one per render call, since the GL context belongs to that
     * thread.
     */
    private static final BlockingQueue<Runnable> tests = new LinkedBlockingQueue<>();
    private static Application app;
    private static Window current;

    final ScriptedInput input = new ScriptedInput();
    final GDXRoot root = new GDXRoot();
    /** The effects and loops played, by key, in order. */
    final List<String> sounds = new ArrayList<>();
    boolean quit;
    private final List<Runnable> posted = new ArrayList<>();

    /** Runs the body on a started GDXRoot, then frees it. */
    static void run(Consumer<Window> body) {
        open();
        CompletableFuture<Void> done = new CompletableFuture<>();
        tests.add(() -> {
            current = new Window();
            // The proxy stands in for Gdx.app during the test, so exit and postRunnable are
            // caught. The real one is put back after.
            Application real = Gdx.app;
            Gdx.app = app;
            Gdx.input = current.input;
            try {
                current.root.create();
                current.recordSounds();
                // One frame before the body runs what create posted and draws the first screen.
                current.frames(1);
                body.accept(current);
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            } finally {
                // Disposes only when a screen was set, e.g. not when create failed early.
                if (current.root.getScreen() != null) current.root.dispose();
                Gdx.app = real;
                // Puts the window back after a test that switched to fullscreen.
                Gdx.graphics.setWindowedMode(1280, 720);
            }
        });
        try {
            // Blocks this thread until the window thread has run the body. Runtime exceptions and
            // errors (assertion failures too) are rethrown as they are.
            done.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the window's thread once; its render loop runs the tests handed to it. */
    private static synchronized void open() {
        if (app != null) return;
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(1280, 720);
        config.setResizable(false);
        CompletableFuture<Void> opened = new CompletableFuture<>();
        Thread thread = new Thread(() -> new Lwjgl3Application(new ApplicationAdapter() {
            @Override
            public void create() {
                // The proxy is kept for the tests. The backend keeps the real Gdx.app for its own
                // loop.
                app = intercept(Gdx.app);
                opened.complete(null);
            }

            @Override
            public void render() {
                Runnable test = tests.poll();
                if (test != null) test.run();
            }
        }, config), "window");
        // A daemon thread, so the window doesn't keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        // Waits until create has run, so app is set before any test runs.
        opened.join();
    }

    private static Application intercept(Application real) {
        return (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    // current is the running test's window. exit marks quit instead of closing the
                    // shared window.
                    case "exit": current.quit = true; return null;
                    case "postRunnable": current.posted.add((Runnable) args[0]); return null;
                    // Compared by the proxy's identity, not forwarded to the real application.
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return method.invoke(real, args);
                }
            });
    }

    /** Puts a wrapper that notes each play in place of each sound of the directory. */
    private void recordSounds() throws ReflectiveOperationException {
        AssetDirectory directory = directory();
        // addAsset is private to AssetManager, and the directory is an AssetManager. It puts the
        // wrapper under the same name, so later gets return it.
        Method replace = AssetManager.class.getDeclaredMethod("addAsset", String.class, Class.class, Object.class);
        replace.setAccessible(true);
        // In the manifest's "sounds" object, each entry's name is the key noted and its string is
        // the asset's file name.
        for (JsonValue entry : new JsonReader().parse(Gdx.files.internal("assets.json")).get("sounds")) {
            Sound sound = directory.get(entry.asString(), Sound.class);
            replace.invoke(directory, entry.asString(), Sound.class, Proxy.newProxyInstance(Sound.class.getClassLoader(),
                new Class<?>[] {Sound.class}, (proxy, method, args) -> {
                    if (method.getName().equals("play") || method.getName().equals("loop")) sounds.add(entry.name);
                    return method.invoke(sound, args);
                }));
        }
    }

    /** Renders n frames of the current screen, running what the last frame posted first. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Copied and cleared first, so runnables posted while these run wait for the next
            // frame.
            List<Runnable> due = new ArrayList<>(posted);
            posted.clear();
            due.forEach(Runnable::run);
            root.getScreen().render(1 / 60f);
            // Ends the frame's just-pressed state only after the screen has read it.
            input.endFrame();
        }
    }

    void tap(int key) {
        input.hold(key);
        // Held for one frame and released for the next, so the key reads just pressed exactly
        // once.
        frames(1);
        input.release(key);
        frames(1);
    }

    /** Moves the pointer to a window pixel (y down), presses and lets go. */
    void click(float x, float y) {
        input.pointer(x, y);
        // A frame with only the pointer moved, so hover is seen before the press. The press and
        // the release each get their own frame.
        frames(1);
        input.buttonDown();
        frames(1);
        input.buttonUp();
        frames(1);
    }

    /** Presses at x1, drags to x2 along a row, and lets go. */
    void drag(float x1, float x2, float y) {
        input.pointer(x1, y);
        // Pressed on the first frame at x1, so the slider is grabbed before the pointer moves.
        input.buttonDown();
        frames(1);
        input.pointer(x2, y);
        frames(1);
        input.buttonUp();
        frames(1);
    }

    Screen screen() {
        return root.getScreen();
    }

    AssetDirectory directory() {
        return field(root, "directory");
    }

    AudioController audio() {
        return field(root, "audioController");
    }

    SceneController scenes() {
        return field(root, "sceneController");
    }

    /** The gameplay of the level on screen. */
    GameplayController gameplay() {
        return field(screen(), "gameplay");
    }

    Music music(String key) {
        return directory().getEntry(key, Music.class);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            // Finds only fields declared on the object's own class. An inherited field throws
            // IllegalStateException.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
