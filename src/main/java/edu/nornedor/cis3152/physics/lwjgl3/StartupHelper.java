package edu.nornedor.cis3152.physics.lwjgl3;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * GLFW on macOS must run on the process's first thread, which Java gives only to a JVM started
 * with -XstartOnFirstThread. This starts such a JVM when one is needed.
 */
public class StartupHelper {
    /** Set on the JVM that this helper starts, so that it doesn't start another. */
    private static final String RESTARTED = "startupHelper.restarted";

    /**
     * On macOS, unless this JVM was already started by it, runs the game again in a new JVM with
     * -XstartOnFirstThread and waits for it to end.
     *
     * @return true when the game ran in a new JVM and this one should stop; false elsewhere
     */
    public static boolean startNewJvmIfRequired() {
        // Any OS whose name lacks "mac" needs no first thread, so the game goes on in this JVM.
        if (!System.getProperty("os.name").toLowerCase().contains("mac")) return false;
        // Only a JVM started by this helper has the property (set below), so a restarted JVM never
        // starts another.
        if (System.getProperty(RESTARTED) != null) return false;

        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-XstartOnFirstThread");
        command.add("-D" + RESTARTED + "=true");
        // Carries this JVM's own options, such as -D and memory flags, into the new one.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(DesktopLauncher.class.getName());
        try {
            // inheritIO shares this console with the game, and waitFor blocks until the game
            // closes.
            new ProcessBuilder(command).inheritIO().start().waitFor();
        } catch (Exception e) {
            System.err.println("Could not start a new JVM: " + e.getMessage());
            // On failure the caller goes on in this JVM without the first thread.
            return false;
        }
        return true;
    }
}
