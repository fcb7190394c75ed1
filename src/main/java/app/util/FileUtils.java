/*
 * readJsonFile opens the file, hands the stream to readJsonStream, then closes it with
 * closeQuietly. Both return the caller's default instead of throwing.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File and stream helpers.
 */
public abstract class FileUtils {

    /**
     * @return the JSON object in the file, or defaultValue when it can't be read or parsed
     */
    public static JSONObject readJsonFile(File file, JSONObject defaultValue) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readJsonStream(in, defaultValue);
        } catch (IOException e) {
            Log.e("FileUtils", "readJsonFile: " + e.getMessage());
            return defaultValue;
        } finally {
            // in is still null when the file could not be opened; closeQuietly accepts that.
            closeQuietly(in);
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     *
     * @return the JSON object in the stream, or defaultValue when it can't be read or parsed
     */
    public static JSONObject readJsonStream(InputStream in, JSONObject defaultValue) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            // All bytes are collected before decoding, so a UTF-8 character split across two reads
            // still decodes whole.
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        } catch (IOException | JSONException e) {
            Log.e("FileUtils", "readJsonStream: " + e.getMessage());
            return defaultValue;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }

    /**
     * @return the named folder under the app's files, or null when it doesn't exist
     */
    public static File getDirectory(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        // Nothing is created; a plain file with that name also gives null.
        return dir.isDirectory() ? dir : null;
    }
}
