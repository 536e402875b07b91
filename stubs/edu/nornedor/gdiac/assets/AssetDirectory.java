/*
 * This project's replacement of the edu.nornedor.gdiac library, which no registry serves. Written
 * from the game's own calls; libGDX's AssetManager and gdx-freetype do the loading.
 */
package edu.nornedor.gdiac.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGeneratorLoader;
import com.badlogic.gdx.graphics.g2d.freetype.FreetypeFontLoader;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

/**
 * Loads every entry of a JSON manifest and hands each back by its key.
 *
 * The manifest names each key's file by kind: "textures", "sounds", "music", "jsons", and
 * "fonts", where a font is a TrueType "file" rendered at a pixel "size". The directory owns what
 * it loads and frees it all in dispose.
 */
public class AssetDirectory extends AssetManager {
    /** The AssetManager file name behind each key. */
    private final ObjectMap<String, String> names = new ObjectMap<>();

    /**
     * Queues every entry of the manifest; call finishLoading (or update) to load them.
     *
     * @param manifest internal path of the manifest JSON
     */
    public AssetDirectory(String manifest) {
        super(new InternalFileHandleResolver());
        FileHandleResolver resolver = getFileHandleResolver();
        setLoader(JsonValue.class, new JsonLoader(resolver));
        setLoader(FreeTypeFontGenerator.class, new FreeTypeFontGeneratorLoader(resolver));
        setLoader(BitmapFont.class, ".ttf", new FreetypeFontLoader(resolver));

        JsonValue json = new JsonReader().parse(Gdx.files.internal(manifest));
        queue(json.get("textures"), Texture.class);
        queue(json.get("sounds"), Sound.class);
        queue(json.get("music"), Music.class);
        queue(json.get("jsons"), JsonValue.class);
        JsonValue fonts = json.get("fonts");
        for (JsonValue font = fonts == null ? null : fonts.child; font != null; font = font.next) {
            FreetypeFontLoader.FreeTypeFontLoaderParameter params = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
            params.fontFileName = font.getString("file");
            params.fontParameters.size = font.getInt("size");
            // Each font gets a name of its own, so one file can serve at several sizes.
            names.put(font.name, font.name + ".ttf");
            load(font.name + ".ttf", BitmapFont.class, params);
        }
    }

    private <T> void queue(JsonValue entries, Class<T> type) {
        for (JsonValue entry = entries == null ? null : entries.child; entry != null; entry = entry.next) {
            names.put(entry.name, entry.asString());
            load(entry.asString(), type);
        }
    }

    /**
     * Returns the loaded asset for a key, the same instance on every call.
     *
     * @return the asset, or null when the key is missing or not loaded as that type
     */
    public <T> T getEntry(String key, Class<T> type) {
        String name = names.get(key);
        return name != null && isLoaded(name, type) ? get(name, type) : null;
    }

    /** Reads a JSON file into a JsonValue tree. */
    private static class JsonLoader extends SynchronousAssetLoader<JsonValue, AssetLoaderParameters<JsonValue>> {
        JsonLoader(FileHandleResolver resolver) {
            super(resolver);
        }

        @Override
        public JsonValue load(AssetManager manager, String fileName, FileHandle file,
                              AssetLoaderParameters<JsonValue> parameter) {
            return new JsonReader().parse(file);
        }

        @Override
        public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file,
                                                      AssetLoaderParameters<JsonValue> parameter) {
            return null;
        }
    }
}
