/*
 * Opens a store app for a chosen StoreType by firing an ACTION_VIEW intent built from a
 * string-resource link. openStore uses links without a package for Google and Samsung and formats
 * this app's package into the Amazon link. openStoreForPackage formats every link with the given
 * package and reports whether the launch went through, and openStoreForCurrentApp passes this
 * app's own package to it. On every path, a missing handler app is caught and shown as a warning
 * toast rather than thrown.
 */
package app.store;

import app.ui.StyledToast;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public abstract class StoreLauncher {

    /**
     * Tries Launching the store application.
     *
     * @param activity This Activity
     * @param name     The store type to open
     */
    public static void openStore(Activity activity, StoreType name) {
        // Read for every store, but only formatted into the Amazon link.
        final String packageName = activity.getApplicationInfo().packageName;

        switch (name) {
            case GOOGLE:
                try {
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                    storeIntent.setData(Uri.parse(activity.getString(R.string.store_link_google_developer)));

                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // the link, and the catch below turns that into a toast.
                    activity.startActivity(storeIntent);

                } catch (ActivityNotFoundException ex) {
                    // The warning toast is the only feedback, since openStore returns nothing, so
                    // callers cannot tell success from failure.
                    StyledToast.show(activity,
                            R.string.message_no_store_app,
                            StyledToast.Severity.WARNING);
                }
                break;

            case AMAZON:
                try {
                    Intent amazonStoreIntent = new Intent(Intent.ACTION_VIEW);
                    // The package name fills the resource's format argument, and "&showAll=1" is
                    // appended after formatting, whereas openStoreForPackage builds the same link
                    // without that suffix.
                    amazonStoreIntent.setData(Uri.parse(activity.getString(R.string.store_link_amazon, packageName) +
                            "&showAll=1"));

                    activity.startActivity(amazonStoreIntent);

                } catch (ActivityNotFoundException ex) {
                    StyledToast.show(activity,
                            R.string.message_no_store_app,
                            StyledToast.Severity.WARNING);
                }
                break;

            case SAMSUNG:
                try {
                    Intent galaxyStoreIntent = new Intent(Intent.ACTION_VIEW);
                    galaxyStoreIntent.setData(Uri.parse(activity.getString(R.string.store_link_samsung_developer)));
                    // NEW_TASK and CLEAR_TOP set how the store activity joins the task stack, and
                    // only the Samsung intents add flags.
                    galaxyStoreIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    );
                    // Lets the intent also reach packages that are in the stopped state.
                    galaxyStoreIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    activity.startActivity(galaxyStoreIntent);

                } catch (ActivityNotFoundException ex) {
                    StyledToast.show(activity,
                            R.string.message_no_store_app,
                            StyledToast.Severity.WARNING);
                }
                break;
        }
    }

    /**
     * Tries Launching the store application for this App
     *
     * @param activity This Activity
     * @param name     The store type to open
     */
    public static void openStoreForCurrentApp(Activity activity, StoreType name) {
        // Same as openStoreForPackage with this app's package, and it ignores whether the launch
        // succeeded.
        openStoreForPackage(activity, name, activity.getApplicationInfo().packageName);
    }

    /**
     * Tries Launching the store application for packageName.
     *
     * @param activity    This Activity
     * @param name        The store type to open
     * @param packageName The package name
     * @return true if the store was launched; otherwise false
     */
    public static boolean openStoreForPackage(Activity activity, StoreType name, String packageName) {
        // Switching on a null name throws NullPointerException before any intent is built.
        switch (name) {
            case GOOGLE:
                try {
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                    storeIntent.setData(Uri.parse(activity.getString(R.string.store_link_google, packageName)));

                    activity.startActivity(storeIntent);
                    // True only once startActivity has returned without ActivityNotFoundException.
                    return true;

                } catch (ActivityNotFoundException ex) {
                    StyledToast.show(activity,
                            R.string.message_no_store_app,
                            StyledToast.Severity.WARNING);
                }
                // After a caught failure, the break leads to the final false.
                break;

            case AMAZON:
                try {
                    Intent amazonStoreIntent = new Intent(Intent.ACTION_VIEW);
                    amazonStoreIntent.setData(Uri.parse(activity.getString(R.string.store_link_amazon, packageName)));

                    activity.startActivity(amazonStoreIntent);
                    return true;

                } catch (ActivityNotFoundException ex) {
                    StyledToast.show(activity,
                            R.string.message_no_store_app,
                            StyledToast.Severity.WARNING);
                }
                break;

            case SAMSUNG:
                try {
                    Intent galaxyStoreIntent = new Intent(Intent.ACTION_VIEW);
                    galaxyStoreIntent.setData(Uri.parse(activity.getString(R.string.store_link_samsung, packageName)));
                    galaxyStoreIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    );
                    galaxyStoreIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                    activity.startActivity(galaxyStoreIntent);
                    return true;

                } catch (ActivityNotFoundException ex) {
                    StyledToast.show(activity,
                            R.string.message_no_store_app,
                            StyledToast.Severity.WARNING);
                }
                break;
        }

        // Reached only after a caught launch failure, because each successful case returns true
        // first.
        return false;
    }
}
