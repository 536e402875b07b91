/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls, on top of libGDX.
 */
package edu.nornedor.gdiac.graphics;

/**
 * A textured rectangle of four vertices, in drawing units around an origin: 0 bottom-left,
 * 1 bottom-right, 2 top-right, 3 top-left. UVs run 0..1 inside the texture region, v downward.
 */
public class SpriteMesh {
    /** x, y of each vertex. */
    final float[] positions = new float[8];
    /** u, v of each vertex. */
    final float[] coords = new float[8];

    /** Makes the rectangle with its lower-left corner at (x, y) and resets the UVs to the whole region. */
    public void set(float x, float y, float w, float h) {
        float[] corners = {x, y, x + w, y, x + w, y + h, x, y + h};
        float[] uvs = {0, 1, 1, 1, 1, 0, 0, 0};
        System.arraycopy(corners, 0, positions, 0, 8);
        System.arraycopy(uvs, 0, coords, 0, 8);
    }

    /** Overwrites the UV of one vertex. */
    public void setTextureCoord(int vertex, float u, float v) {
        coords[2 * vertex] = u;
        coords[2 * vertex + 1] = v;
    }
}
