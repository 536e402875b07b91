/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls; Box2D (gdx-box2d) does the simulation.
 */
package edu.nornedor.gdiac.physics2;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;

/**
 * A physics object whose settings are kept until activatePhysics makes its Box2D body, and act
 * on that body while it lives. Subclasses give the shape.
 */
public abstract class Obstacle {
    /** The live body, or null while inactive. */
    protected Body body;
    /** The body settings, kept while there is no body. */
    protected final BodyDef bodyinfo = new BodyDef();
    /** Density, friction and restitution of the shape's fixtures. */
    protected final FixtureDef fixture = new FixtureDef();

    private Object userData;
    private String name;
    private float physicsUnits = 1f;
    private final Vector2 position = new Vector2();

    protected Obstacle(float x, float y) {
        bodyinfo.type = BodyDef.BodyType.DynamicBody;
        bodyinfo.position.set(x, y);
    }

    /** Adds the shape's fixtures to the new body. */
    protected abstract void createFixtures();

    /** Adds one fixture of the given shape with the kept settings, then frees the shape. */
    protected void attach(Shape shape) {
        fixture.shape = shape;
        body.createFixture(fixture);
        fixture.shape = null;
        shape.dispose();
    }

    /** Creates the body and its fixtures in the world. */
    public void activatePhysics(World world) {
        body = world.createBody(bodyinfo);
        body.setUserData(userData);
        createFixtures();
    }

    /** Destroys the body, keeping its last position, angle and velocity; does nothing when inactive. */
    public void deactivatePhysics(World world) {
        if (body == null) return;
        bodyinfo.position.set(body.getPosition());
        bodyinfo.angle = body.getAngle();
        bodyinfo.linearVelocity.set(body.getLinearVelocity());
        bodyinfo.angularVelocity = body.getAngularVelocity();
        world.destroyBody(body);
        body = null;
    }

    public Body getBody() { return body; }
    public boolean isActive() { return body != null; }

    public float getX() { return getPosition().x; }
    public float getY() { return getPosition().y; }
    public Vector2 getPosition() {
        return position.set(body != null ? body.getPosition() : bodyinfo.position);
    }
    public void setPosition(float x, float y) {
        bodyinfo.position.set(x, y);
        if (body != null) body.setTransform(x, y, body.getAngle());
    }

    /** The angle in radians. */
    public float getAngle() { return body != null ? body.getAngle() : bodyinfo.angle; }

    public float getVX() { return body != null ? body.getLinearVelocity().x : bodyinfo.linearVelocity.x; }
    public float getVY() { return body != null ? body.getLinearVelocity().y : bodyinfo.linearVelocity.y; }
    public void setVX(float vx) {
        bodyinfo.linearVelocity.x = vx;
        if (body != null) body.setLinearVelocity(vx, body.getLinearVelocity().y);
    }
    public void setVY(float vy) {
        bodyinfo.linearVelocity.y = vy;
        if (body != null) body.setLinearVelocity(body.getLinearVelocity().x, vy);
    }
    public void setLinearVelocity(Vector2 velocity) {
        bodyinfo.linearVelocity.set(velocity);
        if (body != null) body.setLinearVelocity(velocity);
    }

    public void setBodyType(BodyDef.BodyType type) {
        bodyinfo.type = type;
        if (body != null) body.setType(type);
    }
    public void setBullet(boolean bullet) {
        bodyinfo.bullet = bullet;
        if (body != null) body.setBullet(bullet);
    }
    public void setGravityScale(float scale) {
        bodyinfo.gravityScale = scale;
        if (body != null) body.setGravityScale(scale);
    }
    public void setFixedRotation(boolean fixed) {
        bodyinfo.fixedRotation = fixed;
        if (body != null) body.setFixedRotation(fixed);
    }

    public void setDensity(float density) {
        fixture.density = density;
        if (body == null) return;
        for (Fixture f : body.getFixtureList()) f.setDensity(density);
        body.resetMassData();
    }
    public void setFriction(float friction) {
        fixture.friction = friction;
        if (body == null) return;
        for (Fixture f : body.getFixtureList()) f.setFriction(friction);
    }
    public void setRestitution(float restitution) {
        fixture.restitution = restitution;
        if (body == null) return;
        for (Fixture f : body.getFixtureList()) f.setRestitution(restitution);
    }

    /** Drawing units per physics unit; it scales drawing only. */
    public float getPhysicsUnits() { return physicsUnits; }
    public void setPhysicsUnits(float units) { physicsUnits = units; }

    /** The object that the body's user data holds. */
    public void setUserData(Object data) {
        userData = data;
        if (body != null) body.setUserData(data);
    }

    public void setName(String name) { this.name = name; }
}
