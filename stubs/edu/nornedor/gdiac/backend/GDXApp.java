/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls; libGDX's LWJGL3 backend runs the window.
 */
package edu.nornedor.gdiac.backend;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.glutils.HdpiMode;

/** Runs an application in an LWJGL3 window. */
public class GDXApp {

    /** Opens the window built from the settings and blocks until the application exits. */
    public GDXApp(ApplicationListener app, GDXAppSettings settings) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle(settings.title);
        config.setResizable(settings.resizable);
        if (settings.fullscreen) {
            config.setFullscreenMode(Lwjgl3ApplicationConfiguration.getDisplayMode());
        } else {
            config.setWindowedMode(settings.width, settings.height);
        }
        config.setHdpiMode(settings.rawHDPI ? HdpiMode.Pixels : HdpiMode.Logical);
        if (settings.useGL30) {
            config.setOpenGLEmulation(Lwjgl3ApplicationConfiguration.GLEmulation.GL30, 3, 2);
        }
        config.useVsync(settings.vSyncEnabled);
        config.setForegroundFPS(settings.foregroundFPS);
        if (settings.iconList != null) {
            FileHandle list = new Lwjgl3Files().internal(settings.iconList);
            if (list.exists()) {
                config.setWindowIcon(Files.FileType.Internal, list.readString().trim().split("\\s*\\n\\s*"));
            }
        }
        new Lwjgl3Application(app, config);
    }
}
