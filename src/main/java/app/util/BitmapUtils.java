/*
 * decodeScaled decodes a resource twice: once for its size only, then at the chosen sample size.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap decoding.
 */
public abstract class BitmapUtils {

    /**
     * Decodes a bitmap resource, sampled down by powers of two while it stays at least as large
     * as width by height.
     */
    public static Bitmap decodeScaled(Context context, int resId, int width, int height, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        int sample = 1;
        // A 4000x3000 image asked for at 1000x700 gets sample 4 (1000x750); sample 8 would give
        // 500 wide, which is too narrow.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // The config is a preference; the decoder may choose another.
        options.inPreferredConfig = config;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }
}
