/*
 * Builds a projectile as a round physics body that starts ahead of a position and moves at
 * constant speed along a direction. Gravity does not affect it. It carries a destroyed flag that
 * callers set and then poll.
 */
package root.gameplay.objects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.JsonValue;

import edu.nornedor.gdiac.assets.ParserUtils;
import edu.nornedor.gdiac.physics2.ObstacleSprite;
import edu.nornedor.gdiac.physics2.WheelObstacle;

public class Acorn extends ObstacleSprite {
    /**
     * Only setDestroyed changes this flag, and nothing shown clears it once set.
     */
    private boolean destroyed = false;

    public boolean isDestroyed() {return destroyed;}

    public void setDestroyed() {destroyed = true;}

    @Override
    public void setTexture(Texture tex) {
        sprite.set(tex, 1, 1);
    }

    public Acorn(float units, JsonValue data, Vector2 pos, Vector2 direction){
        float offset = data.getFloat("offset", 0f);
        float size = data.getFloat("size");
        float density = data.getFloat("density", 0f);
        float speed = data.getFloat("speed", 0f);

        // The mesh radius is in drawing units (size*units/2), while the WheelObstacle radius
        // size/2 is in physics units. For example, size 0.5 with units 64 gives a 16-unit mesh
        // radius and a 0.25 physics radius.
        float radius = size * units / 2.0f;
        Vector2 dir = new Vector2(direction);
        // A zero direction cannot be normalized, so it falls back to pointing right (+x).
        if (dir.isZero()) {
            dir.set(1f, 0f);
        }
        dir.nor();
        // The spawn point is moved offset physics units along the unit direction from pos.
        Vector2 spawn = new Vector2(pos).mulAdd(dir, offset);

        obstacle = new WheelObstacle(spawn.x, spawn.y, size/2);
        obstacle.setDensity(density);
        obstacle.setPhysicsUnits(units);
        obstacle.setBullet(true);
        obstacle.setGravityScale(0);
        obstacle.setUserData(this);
        obstacle.setName("acorn");
        // The velocity is the unit direction times speed. scl changes the local copy dir, not the
        // caller's vector.
        obstacle.setLinearVelocity(dir.scl(speed));

        if (data.has("debug")) {
            debug = ParserUtils.parseColor(data.get("debug"), Color.WHITE);
        }
        mesh.set(-radius, -radius, 2.0f * radius, 2.0f * radius);
    }

}
