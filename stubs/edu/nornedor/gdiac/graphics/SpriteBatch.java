/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls; libGDX's SpriteBatch does the drawing.
 */
package edu.nornedor.gdiac.graphics;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

import edu.nornedor.gdiac.math.Path2;

/** A libGDX SpriteBatch that also draws sprite meshes and debug outlines. */
public class SpriteBatch extends com.badlogic.gdx.graphics.g2d.SpriteBatch {
    /** Width of an outline, in drawing units (one pixel of 32-pixel art). */
    private static final float LINE_WIDTH = 1f / 32f;

    /** The texture and UV rectangle that drawMesh samples. */
    private final TextureRegion region = new TextureRegion();
    private boolean textured = false;
    private final float[] quad = new float[20];
    private final Vector2 start = new Vector2();
    private final Vector2 end = new Vector2();

    /** Begins drawing in the camera's view. */
    public void begin(Camera camera) {
        setProjectionMatrix(camera.combined);
        begin();
    }

    /** Sets the whole texture that drawMesh uses; null clears it. */
    public void setTexture(Texture texture) {
        textured = texture != null;
        if (textured) region.setRegion(texture);
    }

    /** Sets the texture region that drawMesh uses; null, or a region without texture, clears it. */
    public void setTextureRegion(TextureRegion source) {
        textured = source != null && source.getTexture() != null;
        if (textured) region.setRegion(source);
    }

    /**
     * Draws the mesh's quad in the batch colour, each vertex moved by the transform and its UV
     * taken inside the current texture region. Draws nothing without a texture. The meshes carry
     * no colours of their own, so tint changes nothing.
     */
    public void drawMesh(SpriteMesh mesh, Affine2 transform, boolean tint) {
        if (!textured) return;
        float color = getPackedColor();
        for (int i = 0; i < 4; i++) {
            float x = mesh.positions[2 * i];
            float y = mesh.positions[2 * i + 1];
            quad[5 * i] = transform.m00 * x + transform.m01 * y + transform.m02;
            quad[5 * i + 1] = transform.m10 * x + transform.m11 * y + transform.m12;
            quad[5 * i + 2] = color;
            quad[5 * i + 3] = MathUtils.lerp(region.getU(), region.getU2(), mesh.coords[2 * i]);
            quad[5 * i + 4] = MathUtils.lerp(region.getV(), region.getV2(), mesh.coords[2 * i + 1]);
        }
        draw(region.getTexture(), quad, 0, quad.length);
    }

    /** Draws the path as thin lines in the batch colour, each point moved by the transform. */
    public void outline(Path2 path, Affine2 transform) {
        float color = getPackedColor();
        int count = path.vertices.size / 2;
        int segments = path.closed ? count : count - 1;
        for (int i = 0; i < segments; i++) {
            int j = (i + 1) % count;
            transform.applyTo(start.set(path.vertices.get(2 * i), path.vertices.get(2 * i + 1)));
            transform.applyTo(end.set(path.vertices.get(2 * j), path.vertices.get(2 * j + 1)));
            float length = start.dst(end);
            if (length == 0) continue;
            // Half the line width, across the segment.
            float nx = (start.y - end.y) / length * LINE_WIDTH / 2f;
            float ny = (end.x - start.x) / length * LINE_WIDTH / 2f;
            float[] corners = {start.x + nx, start.y + ny, end.x + nx, end.y + ny,
                end.x - nx, end.y - ny, start.x - nx, start.y - ny};
            for (int k = 0; k < 4; k++) {
                quad[5 * k] = corners[2 * k];
                quad[5 * k + 1] = corners[2 * k + 1];
                quad[5 * k + 2] = color;
                quad[5 * k + 3] = 0f;
                quad[5 * k + 4] = 0f;
            }
            draw(Texture2D.getBlank(), quad, 0, quad.length);
        }
    }
}
