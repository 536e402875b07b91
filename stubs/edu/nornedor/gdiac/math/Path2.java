/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls, on top of libGDX.
 */
package edu.nornedor.gdiac.math;

import com.badlogic.gdx.utils.FloatArray;

/** A polyline: its points as x, y pairs, and whether the last point joins the first. */
public class Path2 {
    public final FloatArray vertices = new FloatArray();
    public boolean closed = false;
}
