package com.syvorio.mahjong;

import app.store.Entitlements;
import app.store.FeatureFlag;
import app.store.ObjectUtils;
import app.store.PreferenceDefaults;
import app.store.StoreType;
import app.util.Downloader;
import app.util.FileUtils;
import app.util.IdFormatter;
import app.util.JsonUtils;
import app.util.StringDecoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed catalogue for this build: versions, entitlements, features, ad settings and in-app UIDs.
 * There is one shared instance, which is replaced after a successful download.
 */
public final class AppCatalogue {
    private static final SimpleDateFormat s_dateFormat = new SimpleDateFormat("dd/MM/yy-hh:mm", Locale.getDefault());
    static {s_dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("Europe/London"));}
    private static volatile AppCatalogue s_instance = null;
    /**
     * Counts the refresh threads that have started and not finished. Only the thread that raises
     * it from 0 to 1 downloads.
     */
    private static final AtomicInteger activeRefreshes = new AtomicInteger(0);
    private static final Object s_lock = new Object();

    private final int appVersion;
    private final int minAndroidVersion;
    private final JSONObject adSettings;
    private final Map availableUids;
    private final Map features;
    private final Set entitlements;
    private boolean fromAssets = false;

    /**
     * Modifies root: it merges in this build's section, drops the store type sections and merges
     * the template into the game details.
     */
    private AppCatalogue(JSONObject root) throws JSONException {
        entitlements = new HashSet<>();
        availableUids = new HashMap<>();
        features = new HashMap<>();

        try {
            StringBuilder builder = new StringBuilder();
            // Merge the settings for this build
            JsonUtils.mergeChild(root, AppConfig.market.getKey(), true);

            // Drop the store type sections
            JsonUtils.removeKeys(root, StoreType.names());

            // A missing "appDetails" or game entry throws JSONException, which makes loadCatalogue
            // fall back or fail.
            JSONObject appDetails = root.getJSONObject("appDetails");
            // The key is the game's appKey, with "Free" appended for unpaid builds.
            JSONObject currentGameDetails = appDetails.getJSONObject(AppConfig.edition.name() + (AppConfig.paid ? "" : "Free"));

            // Merge template with this build's game configuration
            JSONObject template = appDetails.optJSONObject("template");
            if (template != null)
                JsonUtils.merge(currentGameDetails, template, false);

            String skuPrefix = currentGameDetails.optString("skuPrefix");
            // A missing version reads as 0.
            appVersion = currentGameDetails.optInt("appVersion", 0);
            minAndroidVersion = currentGameDetails.optInt("supportedAndroidVersion", 0);

            // Entitlements of this build
            JSONArray entitlementArray = currentGameDetails.optJSONArray("entitlement");
            entitlements.clear();
            if (entitlementArray != null) {
                for (int e = 0; e < entitlementArray.length(); ++e) {
                    String ent = entitlementArray.getString(e);

                    // Skip entries containing a dot
                    if (ent.indexOf('.') == -1)
                        entitlements.add(ent);
                }
            }

            // Features = build properties used to configure build at runtime based on Build's catalogue JSON
            features.clear();
            // Features are decoded before applyVersionRanges, so values copied from ranged keys
            // are already decoded. A null "features" leaves the map empty.
            decodeFeatures(features, currentGameDetails.optJSONObject("features"));

            // Default the skuPrefix feature to the build's skuPrefix
            if (!features.containsKey("skuPrefix"))
                features.put("skuPrefix", skuPrefix);

            // Version dependent feature flags
            applyVersionRanges(features);

            // Ad parameters for fine config
            adSettings = ObjectUtils.firstNonNull(currentGameDetails.optJSONObject("adSettings") ,new JSONObject());

            // List of in-app products
            Object jsonSkus = currentGameDetails.opt("availableUids");
            availableUids.clear();
            if (jsonSkus != null) {
                // "availableUids" is either an object mapping UID to SKU text or an array of UIDs.
                // Any other type fails the cast with ClassCastException.
                if (jsonSkus instanceof JSONObject) {
                    JSONObject availableUidsJson = (JSONObject) jsonSkus;
                    Iterator<String> keys = availableUidsJson.keys();
                    while (keys.hasNext()) {
                        String nextUid = keys.next();
                        String nextSku = availableUidsJson.getString(nextUid);

                        // Decode the second part and join the parts with '|'
                        String[] parts = nextSku.split(":");
                        builder.setLength(0);
                        if (parts.length > 1)
                            parts[1] = StringDecoder.decode(parts[1], 102871);
                        // p is advanced inside the loop, so '|' only goes between parts.
                        for(int p = 0; p < parts.length;) {
                            builder.append(parts[p++]);
                            if (p < parts.length)
                                builder.append('|');
                        }
                        nextSku = builder.toString();

                        availableUids.put(nextUid, nextSku);
                    }
                } else {
                    JSONArray sarray = (JSONArray) jsonSkus;
                    for (int s = 0; s < sarray.length(); ++s) {
                        String nextUid = sarray.getString(s);

                        // No SKU for this UID
                        availableUids.put(nextUid, null);
                    }
                }
            }
        } catch (JSONException error) {
            Log.e("AppCatalogue", "Error loading catalogue file");
            // Rethrown so that loadCatalogue can delete a bad download or report a bad asset.
            throw error;
        }
    }

    /**
     * Prefers the downloaded file, then the assets copy. Throws RuntimeException when neither
     * yields a catalogue.
     */
    private static AppCatalogue loadCatalogue(Context context) {

        // Prefer a downloaded catalogue
        AppCatalogue persistent = null;
        File dd = context.getFilesDir();
        if (dd != null) {
            File catalogueDownload = new File(dd, "catalogue.json");
            if (catalogueDownload.exists() && catalogueDownload.canRead()) {
                try {
                    JSONObject root = FileUtils.readJsonFile(catalogueDownload, null);
                    if (root == null)
                        throw new JSONException("Unreadable Json file");
                    // Catalogues older than version 2 are ignored
                    if (root.optInt("version") >= 2)
                        persistent = new AppCatalogue(root);
                } catch (JSONException errJson) {
                    // JSON not read properly - delete file and use assets version
                    Log.e("AppCatalogue", "getCatalogue: invalid catalogue.json on external storage - removing.");
                    // Deleted so later starts don't parse it again. The assets copy is used this
                    // time.
                    catalogueDownload.delete();
                }
            }
        } else
            Log.e("AppCatalogue", "getCatalogue: unable to access file system");

        // Fall back to the catalogue in the assets
        if (persistent == null) {
            AssetManager assets = context.getAssets();
            InputStream is = null;

            AppCatalogue asset = null;
            try {
                is = assets.open("catalogue.json");
                JSONObject root = FileUtils.readJsonStream(is, null);
                if (root != null) {
                    try {
                        asset = new AppCatalogue(root);
                        asset.fromAssets = true;
                    } catch (JSONException errJson) {
                        // Invalid JSON in Assets for catalogue.json - Fatal error
                        Log.e("AppCatalogue", "getCatalogue: invalid catalogue.json in assets - fatal error.");
                    }
                }
            } catch (IOException error) {
                // Ignore - fails below
            } finally {
                FileUtils.closeQuietly(is);
            }

            persistent = asset;
        }

        if(persistent == null)
            throw new RuntimeException("Unable to find a valid catalogue.json file");

        return persistent;
    }

    /**
     * Copy the feature values into the map; values starting with '~' are encoded and get decoded
     * @param map destination of the features
     * @param features features from the catalogue, may be null
     */
    private void decodeFeatures(Map map, JSONObject features) {
        if (features != null) {
            Iterator<String> keys = features.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String val = features.optString(key);
                // For example, "~abc" stores decode("abc"). Empty values and values without a
                // leading '~' are stored unchanged.
                if (val.length() > 0 && val.charAt(0) == '~') {
                    val = val.substring(1);
                    val = StringDecoder.decode(val, 102871);
                }
                map.put(key, val);
            }
        }
    }

    public static AppCatalogue getInstance(Context context) {
        return getOrLoad(context, false);
    }

    private static AppCatalogue getOrLoad(Context context, boolean refresh) {
        // "Lazy" Loading pattern
        synchronized (s_lock) {
            // A refresh always reloads and replaces the instance, even when one exists.
            if (s_instance == null || refresh) {
                s_instance = loadCatalogue(context);
                // Saved while the lock is held, so the stored preferences match the instance that
                // is returned.
                saveSettings(context, s_instance);
            }

            return s_instance;
        }
    }

    private boolean isFeatureAvailable(SharedPreferences prefs, String name) {
        // Absent names read as 0. A flag on the full name, or on any dot-separated part of it,
        // makes it unavailable. For example, "a.b" checks "a.b", "a" and "b".
        int uidPurchaseDate = prefs.getInt(name, 0);

        if (Entitlements.hasFlag2(uidPurchaseDate))
            return false;

        // A dotted name is also checked part by part
        if (name.indexOf('.') != -1) {
            String[] parts = name.split("\\.");
            for(int i = 0; i < parts.length; ++i) {
                uidPurchaseDate = prefs.getInt(parts[i], 0);
                if (Entitlements.hasFlag2(uidPurchaseDate))
                    return false;
            }
        }

        return true;
    }

    /**
     * Download the latest JSON catalogue in a background thread, unless a download is already
     * running. A successful download reloads the catalogue.
     *
     * @param context used for the files directory and the reload
     */
    public static void refreshInBackground(Context context) {
        Thread updateCatalogue = new Thread(() -> {
            try {
                // With threads we need to lock at least this bit of code
                if (activeRefreshes.incrementAndGet() == 1) {
                    File dd = context.getFilesDir();
                    if (dd != null) {
                        File catalogueDownload = new File(dd, "catalogue.json");
                        // Passes the file's modification time, or 0 when there is no readable
                        // file.
                        long catalogueRefreshDate = catalogueDownload.exists() && catalogueDownload.canRead() ? catalogueDownload.lastModified() : 0;
                        int status = Downloader.download(catalogueDownload, "https://catalogue.example/json/catalogue.json", catalogueRefreshDate);

                        if (status == 0) {
                            // Only status 0 reloads. The reload runs on this background thread,
                            // under s_lock.
                            getOrLoad(context, true);
                        }
                    }
                }
            } finally {
                activeRefreshes.decrementAndGet();
            }
        });
        updateCatalogue.start();
    }

    /**
     * Features named "name(min:max)" are also stored under "name" when this build's version
     * code (79) lies within the range. An empty bound leaves that side of the range open.
     *
     * @param catalogueFeatures features to update
     */
    private void applyVersionRanges(Map catalogueFeatures) {
        // For example, "ads(70:)" applies from 70 upward and "ads(:78)" is skipped because 79 >
        // 78. Both groups are \d*, so they always match. A bound too large for int throws
        // NumberFormatException.
        Pattern pattern = Pattern.compile("^(.*)\\((\\d*):(\\d*)\\)$");
        Matcher matcher = pattern.matcher("");

        // Results are collected separately because the key set cannot be changed while it is
        // iterated.
        HashMap<String, String> processedRanges = new HashMap<>();

        for (String key : (Set<String>) catalogueFeatures.keySet()) {
            matcher.reset(key);
            if (matcher.matches()) {
                int min, max;

                String grpMin = IdFormatter.nullToEmpty(matcher.group(2));
                String grpMax = IdFormatter.nullToEmpty(matcher.group(3));

                min = grpMin.isEmpty() ? 0 : Integer.parseInt(grpMin);
                max = grpMax.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(grpMax);

                // Skip when this build's version is out of range
                if (79 < min || 79 > max)
                    continue;

                // Store the value under the name without the range
                processedRanges.put(matcher.group(1), (String) catalogueFeatures.get(key));
            }
        }

        // Overwrites any plain key of the same name, and the ranged keys stay in the map. If two
        // ranges match one name, the winner follows the map's iteration order.
        catalogueFeatures.putAll(processedRanges);
    }

    /**
     * Stores each flag's catalogue value when it is one of the flag's options, and the first
     * option otherwise. The editor is only created on a change, so an unchanged catalogue writes
     * nothing.
     */
    private static void saveSettings(Context context, AppCatalogue catalogue) {
        SharedPreferences prefs = PreferenceDefaults.getPreferences(context);

        FeatureFlag[] flags = FeatureFlag.values();
        SharedPreferences.Editor editor = null;

        for (FeatureFlag flag : flags) {

            // Default is the first option
            String key = flag.getKey();
            String def = flag.getOptions()[0];

            // Find the override in the catalogue
            String mode = catalogue.getFeature(key, def);

            // Use the catalogue value only if it is one of the options
            boolean found = false;
            for(int f = 0; !found && f < flag.getOptions().length; ++f) {
                if (mode.equals(flag.getOptions()[f]))
                    found = true;
            }
            // For example, options {"off", "on"} with a catalogue value "maybe" store "off".
            String value = found ? mode : def;
            if (!value.equals(prefs.getString(key, ""))) {
                if (editor == null)
                    editor = prefs.edit();
                editor.putString(key, value);
            }
        }

        if (editor != null)
            editor.apply();
    }

    public JSONObject getAdSettings() {
        return adSettings;
    }

    String getFeature(String key, String defaultValue) {
        String val = (String) features.get(key);
        return val == null ? defaultValue : val;
    }

    public Map getFeatures() {
        return features;
    }

    public int getMinAndroidVersion() {
        return minAndroidVersion;
    }

    int getAppVersion() {
        return appVersion;
    }

    String getSkuForUid(String uid) {
        String sku = (String) availableUids.get(uid);
        // For example, UID "gold" with SKU "x|y" gives "gold|x|y"; with no SKU it gives "gold".
        return sku != null ? uid + "|" + sku : uid;
    }

    /**
     * True as soon as any UID passes isFeatureAvailable. False when there are no UIDs.
     */
    boolean hasUnlockedUid(SharedPreferences prefs) {
        Set<String> names = availableUids.keySet();
        for(String name : names) {
            if (isFeatureAvailable(prefs, name))
                return true;
        }
        return false;
    }
}
