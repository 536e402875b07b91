package root.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;

/**
 * Box2D-Outlines auf der GameScreen-Kamera rendern.
 * - Statische Bodies: cyan (hellblau)
 * - Dynamische Bodies: bright green
 * - Sensor-Fixtures: gelb (Kontur + gefuellter Mittelpunkt-Marker)
 *
 * Verwendung:
 *   debugRenderer = new DebugRenderer();
 *   // in render():
 *   debugRenderer.render(world, camera);
 *   // in dispose():
 *   debugRenderer.dispose();
 */
public class DebugRenderer {

    private static final float[] COLOR_STATIC     = { 0f, 1f, 1f, 0.8f };   // cyan
    private static final float[] COLOR_DYNAMIC    = { 0f, 1f, 0.4f, 0.8f }; // bright green
    private static final float[] COLOR_SENSOR     = { 1f, 1f, 0f, 0.8f };   // gelb
    private static final float[] COLOR_SENSOR_DOT = { 1f, 1f, 0f, 0.5f };   // halbtransparent gelb
    private static final float   SENSOR_DOT_RADIUS = 0.1f;                   // Meter
    private static final int     CIRCLE_SEGMENTS   = 16;

    private final ShapeRenderer sr;
    /**
     * This scratch vector is reused by getVertex and bodyToWorld; the class is not reentrant.
     */
    private final Vector2 scratch = new Vector2();

    public DebugRenderer() {
        sr = new ShapeRenderer();
    }

    /**
     * Rendert alle Fixtures der World auf die gegebene Kamera.
     */
    public void render(World world, OrthographicCamera camera) {
        // Blending must be on for the 0.8 and 0.5 alpha values to show as transparency; it is
        // turned off again at the end of render.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        sr.setProjectionMatrix(camera.combined);

        // A new Array is allocated on every frame; getBodies fills it with the world's current
        // bodies.
        Array<Body> bodies = new Array<Body>();
        world.getBodies(bodies);

        for (Body body : bodies) {
            for (Fixture f : body.getFixtureList()) {
                if (f.isSensor()) {
                    drawSensor(body, f);
                } else {
                    drawSolid(body, f);
                }
            }
        }

        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    public void dispose() {
        sr.dispose();
    }

    // =========================================================================
    // Zeichnen
    // =========================================================================

    /** Nicht-Sensor-Fixture: Linien-Draw in Body-Farbe. */
    private void drawSolid(Body body, Fixture fixture) {
        // Kinematic bodies also get the dynamic colour, since only StaticBody is tested.
        float[] color = (body.getType() == BodyDef.BodyType.StaticBody)
            ? COLOR_STATIC : COLOR_DYNAMIC;

        // Each fixture gets its own begin/end batch, because sensors switch between Line and
        // Filled, which cannot be mixed in one batch.
        sr.begin(ShapeRenderer.ShapeType.Line);
        sr.setColor(color[0], color[1], color[2], color[3]);
        drawFixtureShape(body, fixture);
        sr.end();
    }

    /**
     * Sensor-Fixture: Konturen + Mittelpunkt-Dot.
     * Der Dot zeigt die ungefaehre geometrische Mitte (Mittel der Vertex-Positionen
     * bei Polygonen, sonst die Bodyposition).
     */
    private void drawSensor(Body body, Fixture fixture) {
        // Kontur
        sr.begin(ShapeRenderer.ShapeType.Line);
        sr.setColor(COLOR_SENSOR[0], COLOR_SENSOR[1], COLOR_SENSOR[2], COLOR_SENSOR[3]);
        drawFixtureShape(body, fixture);
        sr.end();

        // Mittelpunkt-Dot (gefuelltes Kreischen)
        Vector2 center = computeCentroid(body, fixture);
        sr.begin(ShapeRenderer.ShapeType.Filled);
        sr.setColor(COLOR_SENSOR_DOT[0], COLOR_SENSOR_DOT[1], COLOR_SENSOR_DOT[2], COLOR_SENSOR_DOT[3]);
        // SENSOR_DOT_RADIUS is in world units (metres), so the dot's size on screen scales with
        // the camera zoom.
        sr.circle(center.x, center.y, SENSOR_DOT_RADIUS, CIRCLE_SEGMENTS);
        sr.end();
    }

    /** Dispatcht auf die jeweilige renderer-Methode in Abhaengigkeit vom Shape-Typ. */
    private void drawFixtureShape(Body body, Fixture fixture) {
        Shape shape = fixture.getShape();
        switch (shape.getType()) {
            case Polygon: drawPolygon(body, (PolygonShape) shape); break;
            case Circle:  drawCircle (body, (CircleShape)  shape); break;
            // Edge and chain fixtures are skipped entirely, so sensors of those types show only
            // the centre dot at the body position.
            default: break; // Chain/Edge werden nicht gezeichnet
        }
    }

    private void drawPolygon(Body body, PolygonShape shape) {
        int n = shape.getVertexCount();
        float[] wx = new float[n];
        float[] wy = new float[n];
        for (int i = 0; i < n; i++) {
            shape.getVertex(i, scratch);
            // w is the shared scratch vector; its values go into wx/wy at once because the next
            // iteration overwrites it.
            Vector2 w = bodyToWorld(body, scratch);
            wx[i] = w.x;
            wy[i] = w.y;
        }
        for (int i = 0; i < n; i++) {
            // Wraps the last vertex to index 0 to close the outline; with n = 4, i = 3 gives j =
            // 0.
            int j = (i + 1) % n;
            sr.line(wx[i], wy[i], wx[j], wy[j]);
        }
    }

    private void drawCircle(Body body, CircleShape shape) {
        Vector2 center = bodyToWorld(body, shape.getPosition());
        sr.circle(center.x, center.y, shape.getRadius(), CIRCLE_SEGMENTS);
    }

    // =========================================================================
    // Geometrie-Helfer
    // =========================================================================

    /**
     * Mittelpunkt-Position eines Fixtures in Welt-Koordinaten.
     * Fuer Polygone: Mittel aller Vertex-Positionen (approximiert den Area-Centroid fuer konvexe Formen).
     * Fuer alle anderen Shapes: Bodyposition.
     */
    private Vector2 computeCentroid(Body body, Fixture fixture) {
        Shape shape = fixture.getShape();
        if (shape.getType() == Shape.Type.Polygon) {
            PolygonShape poly = (PolygonShape) shape;
            int n = poly.getVertexCount();
            float sx = 0f, sy = 0f;
            for (int i = 0; i < n; i++) {
                poly.getVertex(i, scratch);
                Vector2 w = bodyToWorld(body, scratch);
                sx += w.x;
                sy += w.y;
            }
            // n is at least 3 for a Box2D polygon, so no division by zero. Example: vertices
            // (0,0),(2,0),(2,2),(0,2) give (1,1).
            return new Vector2(sx / n, sy / n);
        }
        // Fuer CircleShape und andere: Bodyposition als Fallback
        return body.getPosition();
    }

    /**
     * Bodylokale → Weltkoordinaten (Position + Rotation).
     * Schreibt in eine gemeinsame scratch-Vector2 — Caller kopiert bei Bedarf.
     */
    private Vector2 bodyToWorld(Body body, Vector2 local) {
        // Rotation then translation: local (1,0) at angle pi/2 and body position (5,5) maps to
        // about (5,6).
        float angle = body.getAngle();
        float cos = MathUtils.cos(angle);
        float sin = MathUtils.sin(angle);
        float wx = local.x * cos - local.y * sin + body.getPosition().x;
        float wy = local.x * sin + local.y * cos + body.getPosition().y;
        // scratch is both the input (from getVertex) and the output here; local.x/local.y are read
        // into wx/wy before the set, so overwriting in place is fine. Callers must copy x/y before
        // the next getVertex or bodyToWorld call.
        scratch.set(wx, wy);
        return scratch;
    }
}
