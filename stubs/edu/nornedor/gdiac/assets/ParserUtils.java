/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls, on top of libGDX.
 */
package edu.nornedor.gdiac.assets;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Colors;
import com.badlogic.gdx.utils.JsonValue;

/** Reads values of the game's JSON files. */
public class ParserUtils {

    /**
     * Reads a colour given as a name ("red"), a "#RRGGBB" or "#RRGGBBAA" string, or an
     * [r, g, b] or [r, g, b, a] array of 0..1 values.
     *
     * @return a new colour; a copy of dflt when json is null or names no known colour
     */
    public static Color parseColor(JsonValue json, Color dflt) {
        if (json == null) {
            return new Color(dflt);
        }
        if (json.isArray()) {
            float[] rgba = json.asFloatArray();
            return new Color(rgba[0], rgba[1], rgba[2], rgba.length > 3 ? rgba[3] : 1f);
        }
        String text = json.asString();
        if (text.startsWith("#")) {
            return Color.valueOf(text);
        }
        Color named = Colors.get(text.toUpperCase());
        return new Color(named != null ? named : dflt);
    }
}
