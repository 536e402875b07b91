/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls, on top of libGDX.
 */
package edu.nornedor.gdiac.backend;

/** The window settings that GDXApp builds its LWJGL3 window from. */
public class GDXAppSettings {
    public String title = "";
    public boolean fullscreen = false;
    public boolean resizable = true;
    public int width = 1280;
    public int height = 720;
    /** Whether sizes are in raw HDPI pixels rather than logical ones. */
    public boolean rawHDPI = false;
    public boolean useGL30 = false;
    /** Internal path of a text file that lists the window icon images, one path a line. */
    public String iconList = null;
    public boolean vSyncEnabled = true;
    public int foregroundFPS = 60;
}
