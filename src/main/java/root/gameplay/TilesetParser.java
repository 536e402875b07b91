/*
 * Reads a tileset JSON once at construction and keeps, for each listed tile id, the climbable,
 * plantable and hazardous flags, a button-up flag and the first collision object's rect in
 * tile-local pixels. Callers then query getProperties with zero-based tile ids. Ids the file does
 * not list get a shared all-false default with no rect. Tile pixel size and column count come from
 * the same file, with defaults of 32 and 11.
 */
package root.gameplay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import root.gameplay.objects.Button;

import java.util.HashMap;
import java.util.Map;

public class TilesetParser {
  /**
   * Immutable per-tile data; collisionRect stays in raw pixels with y down, and the caller
   * converts it.
   */
  public static class TileProperties {
    public final boolean climbable;
    public final boolean plantable;
    public final boolean hazardous;
    public final boolean isButtonUp;
    public final Rectangle collisionRect;

    public TileProperties(boolean climbable, boolean plantable, boolean hazardous, 
                          boolean isButtonUp, Rectangle collisionRect) {
      this.climbable = climbable;
      this.plantable = plantable;
      this.hazardous = hazardous;
      this.isButtonUp = isButtonUp;
      this.collisionRect = collisionRect;
    }
  }

  private final Map<Integer, TileProperties> tileProps = new HashMap<>();
  private final int tilePixelSize;
  private final int tileColumns;
  /**
   * Returned for every unlisted id, so getProperties never returns null.
   */
  private static final TileProperties DEFAULTS = 
    new TileProperties(false, false, false, false, null);

  public TilesetParser(String tilesetPath) {
    // Reads through Gdx.files.internal; a file with no tiles array leaves the map empty, so every
    // id gets DEFAULTS.
    JsonValue root = new JsonReader().parse(Gdx.files.internal(tilesetPath));
    tilePixelSize = root.getInt("tilewidth", 32);
    tileColumns = root.getInt("columns", 11);
    JsonValue tiles = root.get("tiles");
    if (tiles == null) return;

    for (JsonValue tile = tiles.child; tile != null; tile = tile.next) {
      int id = tile.getInt("id");

      // Flags default to false; properties with other names are ignored, and a repeated name keeps
      // its last value.
      boolean climbable = false, plantable = false, hazardous = false;
      JsonValue props = tile.get("properties");
      if (props != null) {
        for (JsonValue prop = props.child; prop != null; prop = prop.next) {
          String name  = prop.getString("name");
          boolean val  = prop.getBoolean("value");
          if ("climbable".equals(name)) climbable = val;
          if ("plantable".equals(name)) plantable = val;
          if ("hazardous".equals(name)) hazardous = val;
        }
      }

      Rectangle collisionRect = null;
      JsonValue objectgroup = tile.get("objectgroup");
      if (objectgroup != null) {
        JsonValue objects = objectgroup.get("objects");
        if (objects != null && objects.child != null) {
          // Only the first collision object is kept, and any further shapes on the tile are
          // ignored.
          JsonValue obj = objects.child;

          float px = obj.getFloat("x");  // pixels, tile-local
          float py = obj.getFloat("y");  // pixels, top-left, y-down
          float pw = obj.getFloat("width");
          float ph = obj.getFloat("height");

          collisionRect = new Rectangle(px, py, pw, ph);
        }
      }

      // The button-up tiles are fixed ids, the ones Button names and LevelLoader uses.
      boolean isButtonUp = (id == Button.TILE_PERMANENT_UP || id == Button.TILE_HOLD_UP);

      // A tile id listed twice keeps its last entry.
      tileProps.put(id, new TileProperties(climbable, plantable, hazardous, isButtonUp, collisionRect));
    }
  }

  public TileProperties getProperties(int tileId) {
    return tileProps.getOrDefault(tileId, DEFAULTS);
  }

  public int getTilePixelSize() { return tilePixelSize; }
  public int getTileColumns()   { return tileColumns; }
}
