/*
 * Turns parsed tile-map JSON into Box2D-backed gameplay objects, with one world unit per tile and
 * y pointing up. load first turns the Terrain and Branches tile layers into Surface colliders. It
 * then creates the player from the player_spawn object. Finally it walks the Entities object layer
 * and sends each object, by name or, for buttons, by tile property, to a builder that fills the
 * caller's lists. Tile properties and collision rects come from the supplied TilesetParser, while
 * goals use a second parser for the large tileset. Every texture is fetched through loadNearest.
 */
package root.gameplay;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.JsonValue;

import edu.nornedor.gdiac.assets.AssetDirectory;
import edu.nornedor.gdiac.physics2.ObstacleSprite;
import edu.nornedor.gdiac.util.PooledList;

import java.util.List;

import root.gameplay.objects.Button;
import root.gameplay.objects.Checkpoint;
import root.gameplay.objects.Collectibles;
import root.gameplay.objects.Door;
import root.gameplay.objects.Enemy;
import root.gameplay.objects.Goal;
import root.gameplay.objects.Hazard;
import root.gameplay.objects.Player;
import root.gameplay.objects.Surface;

/**
 * Loads a tile map level and builds all gameplay entities.
 *
 * Built by this loader:
 *  - Surface colliders from the "Terrain" and "Branches" tile layers, merged vertically
 *    per column, or one custom rect per tile that defines its own collision shape.
 *  - "Entities" object-group layer: player spawn, goals, checkpoints, collectibles,
 *    doors, hazards, enemies and buttons.
 */
public class LevelLoader {

    /**
     * Source of every texture used here; each lookup goes through loadNearest.
     */
    private final AssetDirectory directory;
    /**
     * Box2D world that every collider built here is activated in.
     */
    private final World world;
    /**
     * Game constants JSON, read for world friction, player settings and the fallback spawn
     * position.
     */
    private final JsonValue constants;
    /**
     * Root of the map JSON; width, height, layers and tilesets are read from it.
     */
    private final JsonValue mapData;
    private final TilesetParser tilesetParser;
    /**
     * Parser for the large tileset at Goal.TILESET_PATH, used only for goals; its tile pixel size
     * can differ from tilePx, so its rects are scaled by toLargeWorldRect.
     */
    private final TilesetParser largeTilesetParser;

    /**
     * Map size in tiles, which is also the size of each collision grid.
     */
    private final int mapWidth;
    private final int mapHeight;
    /**
     * Pixel size of one small tile; dividing map pixels by it gives world units.
     */
    private final int tilePx;
    /**
     * Friction for surfaces, hazards and buttons, defaulting to 0.5 when the world constants lack
     * it.
     */
    private final float friction;
    /**
     * Shrinks a fallen acorn's drawn size to 70% of its map object size, while its draw center and
     * pickup area stay unscaled.
     */
    private static final float FALLEN_ACORN_DRAW_SCALE = 0.7f;

    public LevelLoader(AssetDirectory directory,
                       World world,
                       JsonValue constants,
                       JsonValue mapData,
                       TilesetParser tilesetParser) {
        // mapData must hold width and height and constants must hold a world entry, because both
        // are read eagerly below; the large tileset file is also parsed here.
        this.directory  = directory;
        this.world      = world;
        this.constants  = constants;
        this.mapData    = mapData;
        this.tilesetParser = tilesetParser;
        this.largeTilesetParser = new TilesetParser(Goal.TILESET_PATH);

        this.mapWidth  = mapData.getInt("width");
        this.mapHeight = mapData.getInt("height");
        this.tilePx    = tilesetParser.getTilePixelSize();
        this.friction  = constants.get("world").getFloat("friction", 0.5f);
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Build all level entities into the supplied output lists.
     */
    public Player load(List<Surface> surfaces,
                       List<Button> buttons,
                       List<Checkpoint> checkpoints,
                       List<Door> doors,
                       List<Hazard> hazards,
                       List<Goal> goals,
                       List<Enemy> enemies,
                       List<Collectibles> collectibles,
                       PooledList<ObstacleSprite> sprites,
                       Vector2 spawnpointOut) {

        // Both layers feed the same surfaces list, and a missing layer is skipped; colliders are
        // built before any entity.
        buildCollisions("Terrain", surfaces);
        buildCollisions("Branches", surfaces);

        // The player is the only object added to sprites, and spawnpointOut receives its start
        // position.
        Player player = spawnPlayer(sprites, spawnpointOut);
        spawnEntities(buttons, checkpoints, doors, hazards, goals, enemies, collectibles);
        return player;
    }

    // ── Surface collision building ──────────────────────────────────────────
    
    private void buildCollisions(String layerName, List<Surface> surfaces) {
        // Scans one tile layer column by column, bottom to top, and merges each vertical run of
        // tiles with equal flags into one collider one tile wide.
        JsonValue layer = findLayer(layerName);
        if (layer == null) return;

        // grid[y][x] holds tile gids with row 0 at the bottom of the map; 0 means no tile.
        int[][] grid = new int[mapHeight][mapWidth];

        JsonValue data = layer.get("data");
        int i = 0;
        // Layer data is row-major starting from the top row; in a 10x5 map, index 23 is row 2, col
        // 3, stored at flippedY 5-1-2 = 2.
        for (JsonValue tile = data.child; tile != null; tile = tile.next) {
            int row = i / mapWidth;
            int col = i % mapWidth;
            // flip Y for Box2D
            int flippedY = mapHeight - 1 - row;
            grid[flippedY][col] = tile.asInt();
            i++;
        }

        // Marks cells already covered by a collider, so no tile is counted twice.
        boolean[][] merged = new boolean[mapHeight][mapWidth];

        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                int tileId = grid[row][col];
                if (tileId == 0 || merged[row][col]) continue; // empty or already merged

                // Map gids are one above the tileset's zero-based tile ids, hence tileId - 1.
                TilesetParser.TileProperties props = tilesetParser.getProperties(tileId - 1);

                // Custom collision rect = irregular shape, don't merge
                if (props.collisionRect != null) {
                    createCustomSurface(col, row, props, surfaces);
                    merged[row][col] = true;
                    continue;
                }


                // Count how many following rows in this column have the same properties
                int height = 1;
                // A run stops at an empty tile, at a tile with its own shape, or where climbable,
                // plantable or hazardous differ.
                while (row + height < mapHeight) {
                    int nextTileId = grid[row + height][col];
                    if (nextTileId == 0 || merged[row + height][col]) break;

                    TilesetParser.TileProperties nextProps = tilesetParser.getProperties(nextTileId - 1);

                    if (nextProps.collisionRect != null) break; // irregular shape, stop extending

                    // Stop if properties differ (e.g. climbable vs non-climbable)
                    if (nextProps.climbable != props.climbable) break;
                    if (nextProps.plantable != props.plantable) break;
                    if (nextProps.hazardous != props.hazardous) break;

                    height++;
                }

                // Mark all merged rows
                for (int k = 0; k < height; k++) merged[row + k][col] = true;

                // Center of the merged region
                float cx = col + 0.5f;
                // A run starts at the bottom edge y = row, so its center is row + height/2; a run
                // from row 3 with height 4 spans y 3 to 7 and is centered at 5, with x centered at
                // col + 0.5.
                float cy = row + height / 2.0f;

                // Width is always one tile, because merging only runs along a column and never
                // sideways.
                Surface surface = new Surface(cx, cy, 1f, height, friction,
                    props.climbable, props.plantable, props.hazardous);
                surface.activatePhysics(world);
                surfaces.add(surface);
            }
        }
    }

    /**
     * Builds one collider from a tile's own collision rect, turning tile-local pixels (y down from
     * the tile top) into world units; with 32 px tiles, a rect at y 24 with height 8 gives rectY
     * 0.75, rectH 0.25 and a flipped bottom of 1-0.75-0.25 = 0, so it sits on the tile's bottom
     * edge.
     */
    private void createCustomSurface(int col, int row, TilesetParser.TileProperties props,
                                     List<Surface> surfaces) {
        float pixToWorld = 1f / tilePx;
        float rectX = props.collisionRect.x * pixToWorld;
        float rectY = props.collisionRect.y * pixToWorld;
        float rectW = props.collisionRect.width * pixToWorld;
        float rectH = props.collisionRect.height * pixToWorld;

        // flip Y
        float flippedRectY = 1f - rectY - rectH;
        // Center is the tile corner plus the rect offset plus half the size; row is the flipped
        // grid row, so it is already the tile's bottom edge in world y.
        float cx = col + rectX + rectW / 2.0f;
        float cy = row + flippedRectY + rectH / 2.0f;

        Surface surface = new Surface(cx, cy, rectW, rectH, friction,
            props.climbable, props.plantable, props.hazardous);
        surface.activatePhysics(world);
        surfaces.add(surface);
    }

    // ── Player ───────────────────────────────────────────────────────────────

    private Player spawnPlayer(PooledList<ObstacleSprite> sprites, Vector2 spawnpointOut) {
        // spawnpointOut is filled before the player is built, so the caller gets the start point
        // whether it came from the map or from constants.
        Vector2 spawn = findPlayerSpawn();
        spawnpointOut.set(spawn);

        // Textures are set and the animation forced to IDLE before physics starts; createSensor is
        // called only after activatePhysics.
        Player player = new Player(1f, constants.get("player"));
        player.getObstacle().setPosition(spawn.x, spawn.y);
        player.setIdleTexture(loadNearest("player-idle"));
        player.setRunTexture(loadNearest("player-run"));
        player.setDeathTexture(loadNearest("player-death"));
        player.setClimbTexture(loadNearest("player-climb"));
        player.setJumpTexture(loadNearest("player-jump"));
        player.setGnawTexture(loadNearest("player-gnaw1"));
        player.setShootTexture(loadNearest("player-shoot"));
        player.forceAnimState(Player.AnimState.IDLE);
        // Physics units of 1 match the one-unit-per-tile scale used for every position here.
        player.getObstacle().setPhysicsUnits(1f);
        player.getObstacle().activatePhysics(world);
        player.createSensor();
        sprites.add(player);
        return player;
    }

    /**
     * Returns the first object named player_spawn in an objectgroup layer named Entities; if there
     * is none, it uses the two-number player.pos entry from constants.
     */
    private Vector2 findPlayerSpawn() {
        JsonValue layers = mapData.get("layers");
        for (JsonValue layer = layers.child; layer != null; layer = layer.next) {
            if (!"objectgroup".equals(layer.getString("type",""))) continue;
            if (!"Entities".equals(layer.getString("name",""))) continue;
            JsonValue objects = layer.get("objects");
            if (objects == null) continue;
            for (JsonValue obj = objects.child; obj != null; obj = obj.next) {
                if (!"player_spawn".equals(obj.getString("name",""))) continue;
                // Object y is measured down from the map top in pixels, so it is subtracted from
                // the map's pixel height, and 0.8 tile is added on both axes; with tilePx 32,
                // mapHeight 20, x 64 and y 320, the result is (2.8, (640-320)/32+0.8 = 10.8).
                float worldX = obj.getFloat("x") / tilePx + 0.8f;
                float worldY = (mapHeight * tilePx - obj.getFloat("y")) / tilePx + 0.8f;
                return new Vector2(worldX, worldY);
            }
        }
        JsonValue pos = constants.get("player").get("pos");
        return new Vector2(pos.getFloat(0), pos.getFloat(1));
    }

    // ── Entities ──────────────────────────────────────────────────────────────

    private void spawnEntities(List<Button> buttons,
                               List<Checkpoint> checkpoints,
                               List<Door> doors,
                               List<Hazard> hazards,
                               List<Goal> goals,
                               List<Enemy> enemies,
                               List<Collectibles> collectibles) {
        // Shared textures are fetched once before the loop; any of them is null when its key is
        // missing, and the slicing helpers below then return null.
        Texture permUpTex   = loadNearest("button-permanent-up");
        Texture permDownTex = loadNearest("button-permanent-down");
        Texture holdUpTex   = loadNearest("button-hold-up");
        Texture holdDownTex = loadNearest("button-hold-down");
        Texture emptyTex    = loadNearest("acorn-checkpoint-empty");
        Texture fullTex     = loadNearest("acorn-checkpoint-full");
        Texture tilesetTex  = loadNearest("tileset");
        Texture goalTex     = loadNearest("goal");
        Texture cyclingSpikeTex = loadNearest("cycling-spike");
        Texture snakeTex  = loadNearest("snake");
        Texture snakeMoveTex  = loadNearest("snake-move");

        // Only objectgroup layers named Entities are read, the same layers findPlayerSpawn
        // searches.
        for (JsonValue layer = mapData.get("layers").child; layer != null; layer = layer.next) {
            if (!"objectgroup".equals(layer.getString("type",""))) continue;
            if (!"Entities".equals(layer.getString("name",""))) continue;
            JsonValue objects = layer.get("objects");
            if (objects == null) continue;

            for (JsonValue obj = objects.child; obj != null; obj = obj.next) {
                String name = obj.getString("name","");
                int gid = obj.getInt("gid", -1);
                // Objects with no gid, or a gid below 1, are not tile objects and are skipped
                // before any name is checked.
                if (gid < 1) continue;

                int tileId = gid - 1;
                float originX = obj.getFloat("x") / tilePx;
                // Same y-flip as the spawn point but with no offset; every rect offset below is
                // added to this origin.
                float originY = (mapHeight * tilePx - obj.getFloat("y")) / tilePx;

                if ("goal".equals(name)) {
                    int largeTilePx = largeTilesetParser.getTilePixelSize();
                    // Goal gids belong to the large tileset, so that tileset's firstgid is
                    // subtracted instead of 1 to get its tile id.
                    int firstGid = getLargeTilesetFirstGid();
                    int largeTileId = gid - firstGid;

                    TilesetParser.TileProperties tileProps = largeTilesetParser.getProperties(largeTileId);
                    Rectangle goalRect = toLargeWorldRect(tileProps.collisionRect);
                    // With no collision rect the whole large tile is used, sized by the
                    // large-to-small pixel ratio; 64 px over 32 px gives a 2x2 rect.
                    if (goalRect == null) {
                        float drawSize = largeTilesetParser.getTilePixelSize() / (float) tilePx;
                        goalRect = new Rectangle(0, 0, drawSize, drawSize);
                    }
                    float drawSize = largeTilePx / (float) tilePx;

                    Goal goal = new Goal(originX, originY,
                        goalRect.x, goalRect.y, goalRect.width, goalRect.height, drawSize, world);
                    // Goal frames are cut from the goal texture with the same square-frame slicer
                    // used for checkpoints.
                    goal.setFrames(getCheckpointFullFrames(goalTex));
                    goals.add(goal);
                } else if ("checkpoint".equals(name)) {
                    TilesetParser.TileProperties tileProps = tilesetParser.getProperties(tileId);
                    Rectangle checkpointRect = toWorldRect(tileProps.collisionRect);
                    // A checkpoint tile without its own shape gets the full 1x1 tile as its rect.
                    if (checkpointRect == null) checkpointRect = new Rectangle(0, 0, 1f, 1f);

                    Checkpoint checkpoint = new Checkpoint(originX, originY,
                        checkpointRect.x, checkpointRect.y,
                        checkpointRect.width, checkpointRect.height, world);

                    checkpoint.setEmptyTexture(emptyTex);
                    checkpoint.setFullFrames(getCheckpointFullFrames(fullTex));
                    checkpoints.add(checkpoint);
                } else if ("fallen_acorn".equals(name)) {
                    TilesetParser.TileProperties tileProps = tilesetParser.getProperties(tileId);
                    // Object size in pixels (one tile by default) becomes the base draw size; a
                    // 32x32 object with tilePx 32 is 1x1, drawn at 0.7x0.7 around the unscaled
                    // center (originX+0.5, originY+0.5).
                    float baseDrawWidth = obj.getFloat("width", tilePx) / tilePx;
                    float baseDrawHeight = obj.getFloat("height", tilePx) / tilePx;
                    float drawWidth = baseDrawWidth * FALLEN_ACORN_DRAW_SCALE;
                    float drawHeight = baseDrawHeight * FALLEN_ACORN_DRAW_SCALE;
                    Vector2 drawCenter = new Vector2(
                        originX + baseDrawWidth / 2f,
                        originY + baseDrawHeight / 2f
                    );

                    Rectangle acornRect = toWorldRect(tileProps.collisionRect);
                    // The pickup area uses the tile's collision rect, falling back to the full
                    // unscaled object size.
                    if (acornRect == null) acornRect = new Rectangle(0, 0, baseDrawWidth, baseDrawHeight);

                    Vector2 pickupCenter = new Vector2(
                        originX + acornRect.x + acornRect.width / 2f,
                        originY + acornRect.y + acornRect.height / 2f
                    );

                    // Radius is half the shorter rect side with a floor of 0.08; a 0.5x0.25 rect
                    // gives 0.125, and a 0.1x0.1 rect gives 0.08.
                    float pickupRadius = Math.max(0.08f, Math.min(acornRect.width, acornRect.height) / 2f);

                    Collectibles collectible = new Collectibles(
                        Collectibles.Type.ACORN,
                        pickupCenter,
                        drawCenter,
                        getTileRegion(tilesetTex, tileId),
                        pickupRadius,
                        drawWidth,
                        drawHeight,
                        world
                    );
                    collectibles.add(collectible);

                } else if (name.startsWith("door_")) {
                    TilesetParser.TileProperties tileProps = tilesetParser.getProperties(tileId);
                    Rectangle doorRect = toWorldRect(tileProps.collisionRect);
                    if (doorRect == null) doorRect = new Rectangle(0, 0, 1f, 1f);
                    Door door = new Door(name, originX, originY,
                        doorRect.x, doorRect.y, doorRect.width, doorRect.height, world);
                    door.setTexture(loadNearest("door"));
                    doors.add(door);
                } else if ("cycling_hazard".equals(name)) {
                    TilesetParser.TileProperties tileProps = tilesetParser.getProperties(tileId);
                    Rectangle hazardRect = toWorldRect(tileProps.collisionRect);
                    if (hazardRect == null) hazardRect = new Rectangle(0, 0, 1f, 1f);

                    // The cycling hazard gets its rect at construction but is activated only after
                    // its frames and draw size are set.
                    Hazard hazard = Hazard.createCycling(originX, originY, hazardRect, friction);
                    hazard.setCyclingTextureRegions(getCyclingSpikeFrames(cyclingSpikeTex));
                    if (cyclingSpikeTex != null) {
                        // Draw width is one tile and draw height is the spike sheet's pixel height
                        // in tiles; a 64 px tall sheet with 32 px tiles gives 2.
                        hazard.setDrawSize(1f, cyclingSpikeTex.getHeight() / (float) tilePx);
                    }
                    hazard.activatePhysics(world);
                    hazards.add(hazard);
                } else if (isFallingHazardName(name)) {
                    TilesetParser.TileProperties tileProps = tilesetParser.getProperties(tileId);
                    Rectangle hazardRect = toWorldRect(tileProps.collisionRect);
                    if (hazardRect == null) hazardRect = new Rectangle(0f, 0f, 1f, 1f);

                    // The same rect and the same tile image are passed for both of the hazard's
                    // rect and region parameters; its starting state follows the tile's hazardous
                    // flag.
                    Hazard hazard = new Hazard(originX, originY, hazardRect, hazardRect, friction);
                    TextureRegion hazardRegion = getTileRegion(tilesetTex, tileId);
                    hazard.setTextureRegions(hazardRegion, hazardRegion);
                    hazard.setState(tileProps.hazardous ? Hazard.HazardState.ACTIVE
                                                        : Hazard.HazardState.INACTIVE);
                    hazard.activatePhysics(world);
                    hazards.add(hazard);
                } else if ("snake".equals(name)) {
                    TilesetParser.TileProperties tileProps = tilesetParser.getProperties(tileId);
                    float drawWidth = obj.getFloat("width", tilePx) / tilePx;
                    float drawHeight = obj.getFloat("height", tilePx) / tilePx;
                    // patrol defaults to 0 and is read from a custom object property named patrol;
                    // when the name repeats, the last entry wins.
                    float patrol = 0;
                    JsonValue objProps = obj.get("properties");
                    if (objProps != null) {
                        for (JsonValue prop = objProps.child; prop != null; prop = prop.next) {
                            if ("patrol".equals(prop.getString("name", "")))
                                patrol = prop.getFloat("value", 0f);
                        }
                    }
                    System.out.println("snake patrol=" + patrol);
                    Vector2 drawCenter = new Vector2(
                        originX + drawWidth / 2f,
                        originY + drawHeight / 2f
                    );
        
                    Rectangle snakeRect = toWorldRect(tileProps.collisionRect);
                    // Without a tile shape, the body rect is the whole object size, so the physics
                    // center matches the draw center.
                    if (snakeRect == null) snakeRect = new Rectangle(0, 0, drawWidth, drawHeight);
        
                    Vector2 physCenter = new Vector2(
                        originX + snakeRect.x + snakeRect.width / 2f,
                        originY + snakeRect.y + snakeRect.height / 2f
                    );
        
                    // Body size is half the shorter rect side, with a floor of 0.1.
                    float size = Math.max(0.1f, Math.min(snakeRect.width, snakeRect.height) / 2f);
        
                    Enemy enemy = new Enemy(
                        root.gameplay.objects.Enemy.Type.SNAKE,
                        physCenter,
                        drawCenter,
                        textureFirstSquareFrameOfStrip(snakeTex),
                        size,
                        drawWidth,
                        drawHeight,
                        patrol,
                        world
                    );
                    enemies.add(enemy);
                    // The move texture is set on the enemy after it is already in the list; the
                    // still frame is the first square of the snake strip.
                    enemy.setAnimTexture(snakeMoveTex);

                } else {
                    // Check if it's a button by tile property
                    TilesetParser.TileProperties props = tilesetParser.getProperties(tileId);
                    // Objects that match no name become buttons only when their tile is flagged as
                    // a button-up tile, and all other objects are skipped.
                    if (props.isButtonUp) {
                        Rectangle upRect   = toWorldRect(props.collisionRect);
                        Rectangle downRect = getDownRect(tileId);
                        // Type depends only on the tile id: the permanent-up tile gives PERMANENT,
                        // and any other button-up tile gives HOLD.
                        Button.ButtonType type = (tileId == Button.TILE_PERMANENT_UP)
                            ? Button.ButtonType.PERMANENT
                            : Button.ButtonType.HOLD;

                        // The button's id is its map object name, and its textures are picked by
                        // type.
                        Button button = new Button(originX, originY, upRect, downRect, type, friction);
                        button.setId(name);
                        if (type == Button.ButtonType.PERMANENT) {
                            button.setUpTexture(permUpTex);
                            button.setDownTexture(permDownTex);
                        } else {
                            button.setUpTexture(holdUpTex);
                            button.setDownTexture(holdDownTex);
                        }
                        button.activatePhysics(world);
                        buttons.add(button);
                    }
                }
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private Rectangle toWorldRect(Rectangle pixelRect) {
        // Turns a tile-local pixel rect (top-left origin, y down) into tile units with y measured
        // up from the tile's bottom; with 32 px tiles, (8,0,16,8) becomes (0.25,0.75,0.5,0.25).
        // Null in gives null, so callers supply their own fallback.
        if (pixelRect == null) return null;
        float s = 1f / tilePx;
        float rectX = pixelRect.x * s;
        float rectY = pixelRect.y * s;
        float rectW = pixelRect.width * s;
        float rectH = pixelRect.height * s;

        // flip Y
        float flippedY = 1f - rectY - rectH;
        return new Rectangle(rectX, flippedY, rectW, rectH);
    }

    /**
     * Uses the same flip as toWorldRect inside a large tile that spans drawSize units; s works out
     * to 1/tilePx, so with 64 px large tiles and 32 px small tiles, drawSize is 2 and (0,32,64,32)
     * becomes (0,0,2,1).
     */
    private Rectangle toLargeWorldRect(Rectangle pixelRect) {
        if (pixelRect == null) return null;
        int largeTilePx = largeTilesetParser.getTilePixelSize();
        float drawSize = largeTilePx / (float) tilePx;
        float s = drawSize / largeTilePx;
        float rectX = pixelRect.x * s;
        float rectY = pixelRect.y * s;
        float rectW = pixelRect.width * s;
        float rectH = pixelRect.height * s;
        float flippedY = drawSize - rectY - rectH;
        return new Rectangle(rectX, flippedY, rectW, rectH);
    }

    /**
     * Takes the firstgid of the first tileset whose source path contains large-tiles, defaulting
     * to 1 when none matches or the entry lacks a firstgid.
     */
    private int getLargeTilesetFirstGid() {
        JsonValue tilesets = mapData.get("tilesets");
        for (JsonValue ts = tilesets.child; ts != null; ts = ts.next) {
            String src = ts.getString("source", "");
            if (src.contains("large-tiles")) return ts.getInt("firstgid", 1);
        }
        return 1;
    }

    /** Returns the DOWN-state collision rect for a button, by looking up its paired tile.
     *  PERMANENT (tile 73) -> down tile is 74, HOLD (tile 86) -> down tile is 87. */
    private Rectangle getDownRect(int upTileId) {
        int downId = -1;
        if (upTileId == Button.TILE_PERMANENT_UP) downId = Button.TILE_PERMANENT_DOWN;
        if (upTileId == Button.TILE_HOLD_UP) downId = Button.TILE_HOLD_DOWN;
        // An id that is neither up tile gets a full 1x1 rect; a paired down tile without its own
        // shape still yields null.
        if (downId == -1) return new Rectangle(0, 0, 1f, 1f);
        return toWorldRect(tilesetParser.getProperties(downId).collisionRect);
    }

    private boolean isFallingHazardName(String name) {
        return "falling_hazard".equals(name) || "falling_spike".equals(name);
    }

    /**
     * Cuts one tilePx square from the tileset texture using the small parser's column count; tile
     * 25 with 11 columns is col 3, row 2, the region at pixels (96,64) for 32 px tiles.
     */
    private TextureRegion getTileRegion(Texture tilesetTexture, int tileId) {
        if (tilesetTexture == null || tileId < 0) return null;

        int col = tileId % tilesetParser.getTileColumns();
        int row = tileId / tilesetParser.getTileColumns();
        return new TextureRegion(tilesetTexture,
                                 col * tilePx,
                                 row * tilePx,
                                 tilePx,
                                 tilePx);
    }

    /**
     * Splits the sheet into six equal full-height frames across its width; pixels left over from
     * integer division are dropped.
     */
    private TextureRegion[] getCyclingSpikeFrames(Texture sheet) {
        if (sheet == null) return null;
        int frameCount = 6;
        int frameWidth = sheet.getWidth() / frameCount;
        TextureRegion[] frames = new TextureRegion[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frames[i] = new TextureRegion(sheet,
                                          i * frameWidth,
                                          0,
                                          frameWidth,
                                          sheet.getHeight());
        }
        return frames;
    }

    /**
     * Returns the leftmost square of a horizontal strip, its width capped at the sheet height; a
     * 128x32 sheet gives the 32x32 region at x 0.
     */
    private TextureRegion textureFirstSquareFrameOfStrip(Texture sheet) {
        if (sheet == null) return null;
        int fh = sheet.getHeight();
        int fw = Math.min(fh, sheet.getWidth());
        return new TextureRegion(sheet, 0, 0, fw, fh);
    }

    /**
     * Treats the sheet as square frames side by side, with each side equal to the sheet height; a
     * 160x32 sheet yields 5 frames, and a sheet narrower than it is tall yields null.
     */
    private TextureRegion[] getCheckpointFullFrames(Texture sheet) {
        if (sheet == null) return null;

        int h = sheet.getHeight();
        if (h <= 0 || sheet.getWidth() < h) return null;

        int frameWidth = h;
        int frameCount = sheet.getWidth() / frameWidth;
        if (frameCount <= 0) return null;

        TextureRegion[] frames = new TextureRegion[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frames[i] = new TextureRegion(sheet, i * frameWidth, 0, frameWidth, h);
        }
        return frames;
    }

    /**
     * Returns the first layer with a matching name, whatever its type; getString without a default
     * needs every layer to have a name.
     */
    private JsonValue findLayer(String name) {
        for (JsonValue layer = mapData.get("layers").child; layer != null; layer = layer.next)
            if (layer.getString("name").equals(name)) return layer;
        return null;
    }

    /**
     * Nearest filtering samples texels without blending neighbors; a missing key returns null and
     * no filter is set.
     */
    private Texture loadNearest(String key) {
        Texture t = directory.getEntry(key, Texture.class);
        if (t != null) t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        return t;
    }
}
