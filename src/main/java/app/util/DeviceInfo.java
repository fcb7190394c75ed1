/*
 * Two static helpers read the screen configuration and the build properties for display.
 */
package app.util;

import android.content.res.Resources;
import android.os.Build;

/**
 * Describes the device for the help page.
 */
public abstract class DeviceInfo {

    /**
     * @return "tablet" for screens at least 600dp wide on their short side, "phone" otherwise
     */
    public static String getDeviceType(Resources resources) {
        // smallestScreenWidthDp is the short side, so rotating the device never changes the
        // answer.
        return resources.getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    public static String getModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
