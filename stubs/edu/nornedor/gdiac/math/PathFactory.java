/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls, on top of libGDX.
 */
package edu.nornedor.gdiac.math;

/** Builds paths of common shapes. */
public class PathFactory {

    /** Fills out with the closed rectangle whose lower-left corner is (x, y), and returns it. */
    public Path2 makeRect(float x, float y, float w, float h, Path2 out) {
        out.vertices.clear();
        out.vertices.addAll(x, y, x + w, y, x + w, y + h, x, y + h);
        out.closed = true;
        return out;
    }
}
