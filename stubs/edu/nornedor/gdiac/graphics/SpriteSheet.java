/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls, on top of libGDX.
 */
package edu.nornedor.gdiac.graphics;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** A texture cut into an equal grid of frames, showing one frame at a time. */
public class SpriteSheet extends TextureRegion {
    private int rows;
    private int cols;

    /** Cuts the texture into rows x cols frames and shows frame 0. */
    public void set(Texture texture, int rows, int cols) {
        setTexture(texture);
        this.rows = rows;
        this.cols = cols;
        setFrame(0);
    }

    /** Shows frame i, counted row by row; does nothing while the sheet has no texture. */
    public void setFrame(int i) {
        Texture texture = getTexture();
        if (texture == null || rows <= 0 || cols <= 0) return;
        int w = texture.getWidth() / cols;
        int h = texture.getHeight() / rows;
        setRegion((i % cols) * w, (i / cols) * h, w, h);
    }
}
