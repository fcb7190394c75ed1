/*
 * Deep-merges org.json objects. mergeChild lifts a nested section into its parent by calling
 * merge. merge recurses into objects that exist on both sides, and otherwise copies a value or
 * keeps the existing one according to the overwrite flag. removeKeys then strips named keys from a
 * root.
 */
package app.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merging of JSON objects.
 */
public abstract class JsonUtils {

    /**
     * Merges the object stored under key into root itself, e.g. a store's section into the
     * catalogue. Nothing happens when root holds no object under key.
     */
    public static void mergeChild(JSONObject root, String key, boolean overwrite) throws JSONException {
        JSONObject child = root.optJSONObject(key);
        // The child stays under its key in root afterwards; removeKeys can drop it.
        if (child != null) merge(root, child, overwrite);
    }

    /**
     * Copies the source's values into target. Objects on both sides are merged key by key; other
     * values already in target are replaced only when overwrite is true.
     */
    public static void merge(JSONObject target, JSONObject source, boolean overwrite) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            Object existing = target.opt(key);
            // When both sides hold objects they are combined whatever overwrite is, so {a:{x:1}}
            // merged with {a:{y:2}} gives {a:{x:1,y:2}}.
            if (existing instanceof JSONObject && value instanceof JSONObject) {
                merge((JSONObject) existing, (JSONObject) value, overwrite);
            } else if (existing == null || overwrite) {
                target.put(key, value);
            }
        }
    }

    public static void removeKeys(JSONObject root, String[] keys) {
        // remove ignores keys that are not present.
        for (String key : keys) root.remove(key);
    }
}
