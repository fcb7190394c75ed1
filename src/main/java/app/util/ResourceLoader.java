/*
 * A single shared instance that reads a JSON asset through FileUtils.readJsonStream. A missing or
 * unreadable asset gives an empty object, so callers get an empty object in place of an
 * IOException.
 */
package app.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Loads data files shipped in the app's assets.
 */
public final class ResourceLoader {
    private static final ResourceLoader instance = new ResourceLoader();

    public static ResourceLoader getInstance() {
        return instance;
    }

    /**
     * @return the JSON object in assets/folder/name, or an empty object when it can't be read
     */
    public JSONObject loadJson(Context context, String folder, String name) {
        // Declared outside the try so finally can reach it. It is still null when open throws, and
        // it is passed to closeQuietly as it is.
        InputStream in = null;
        try {
            in = context.getAssets().open(folder + "/" + name);
            return FileUtils.readJsonStream(in, new JSONObject());
        } catch (IOException e) {
            return new JSONObject();
        } finally {
            FileUtils.closeQuietly(in);
        }
    }
}
