package edu.nornedor.cis3152.physics.lwjgl3;

import edu.nornedor.gdiac.backend.GDXApp;
import edu.nornedor.gdiac.backend.GDXAppSettings;

import root.GDXRoot;

/** Launch the desktop (LWJGL3) version. */
public class DesktopLauncher {

	/**
	 * Main entry-point for the desktop application.
	 */
	public static void main(String[] arg) {
		// When this returns true a new JVM has been launched to run the game, so this process must
		// stop here without creating the application.
		if (StartupHelper.startNewJvmIfRequired()) return;
		new GDXApp(new GDXRoot(), configureApplication());
	}


	/**
	 * Builds a 1280x720 window that cannot be resized and starts windowed (settings can make it
	 * fullscreen), running at 60 frames per second.
	 */
	static private GDXAppSettings configureApplication() {
		GDXAppSettings config = new GDXAppSettings();
		// Force window size
		config.title = "Ratatoskr";
		config.fullscreen = false;
		config.resizable = false;
		config.width = 1280;
		config.height = 720;
		config.rawHDPI = false;

		config.useGL30 = false;
		config.iconList = "icons.txt";

		// This can only be turned off if you are doing your own custom framerate
		// See the documentation of Lwjgl3ApplicationConfiguration.vSyncEnabled
		config.vSyncEnabled = true;
		config.foregroundFPS = 60;
		return config;
	}


}
