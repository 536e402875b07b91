/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls, on top of libGDX.
 */
package edu.nornedor.gdiac.graphics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

/** Shared textures. */
public class Texture2D {
    private static Texture blank;

    /** A 1x1 white texture, made on first use. */
    public static Texture getBlank() {
        if (blank == null) {
            Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixel.setColor(Color.WHITE);
            pixel.fill();
            blank = new Texture(pixel);
            pixel.dispose();
        }
        return blank;
    }
}
