/*
 * download streams an HTTP GET into a file beside the target named with ".part", and renames it
 * into place only when the whole body has arrived. The finally block removes any leftover part and
 * closes the connection on every path.
 */
package app.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP downloads.
 */
public abstract class Downloader {

    /**
     * Fetches the address into the file, asking only for a copy newer than ifModifiedSince (a
     * System.currentTimeMillis() time, 0 for any copy). The file is replaced only after the
     * whole body has arrived.
     *
     * @return 0 when a new file was written, 1 when the server has nothing newer, -1 on failure
     */
    public static int download(File file, String address, long ifModifiedSince) {
        HttpURLConnection connection = null;
        File part = new File(file.getPath() + ".part");
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // With 0 no If-Modified-Since header is sent, so the server answers with the full
            // file.
            if (ifModifiedSince > 0) connection.setIfModifiedSince(ifModifiedSince);
            int code = connection.getResponseCode();
            // The existing file is left as it is.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) return 1;
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e("Downloader", "download: " + address + " answered " + code);
                return -1;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            // The streams are closed by this point, so the part is complete when it is renamed
            // over the target.
            return part.renameTo(file) ? 0 : -1;
        } catch (IOException e) {
            Log.e("Downloader", "download: " + address + " failed - " + e.getMessage());
            return -1;
        } finally {
            // After a successful rename the part no longer exists, and this does nothing.
            part.delete();
            if (connection != null) connection.disconnect();
        }
    }
}
