package app.store;

import app.util.IdFormatter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.stream.Collectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Thread-safe store of purchased entitlements, kept as flags in {@link SharedPreferences}.
 */
public final class Entitlements {

    /**
     * The singleton instance of this class.
     */
    private static volatile Entitlements instance;

    /**
     * The preferences which hold what has been purchased.
     */
    final SharedPreferences preferences;

    /**
     * @param context The context to open the preferences with.
     */
    private Entitlements(Context context) {
        preferences = context.getSharedPreferences("EntitlementPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Can be called to obtain a singleton instance of the entitlement access utility.
     * The preference name is "EntitlementPreferences". Any subsequent calls to this
     * method within the same process return the first instance.
     *
     * @param context The context used to obtain the {@link SharedPreferences}.
     * @return The instance of this class.
     */
    public static Entitlements getInstance(Context context) {
        // The volatile field lets this unlocked check see only a fully built instance. The second
        // check inside the lock stops two threads from each creating one. Only the first context
        // is used, and later ones are ignored.
        if (instance == null) {
            synchronized (Entitlements.class) {
                if (instance == null) {
                    instance = new Entitlements(context);
                }
            }
        }
        return instance;
    }

    /**
     * Checks whether the key is hierarchical, i.e. a dot-notated path.
     *
     * @param key The key to check.
     * @return Always {@code false}.
     */
    public static boolean isHierarchicalKey(String key) {
        return false;
    }

    /**
     * Checks whether the key is a legacy key.
     *
     * @param key The key to check.
     * @return Always {@code false}.
     */
    public static boolean isLegacyKey(String key) {
        return (false);
    }

    /**
     * @param value The key to check.
     * @return {@code false} for the bookkeeping keys "timestamp" and "amazonOffset", {@code true}
     * otherwise.
     */
    public static boolean isSyncable(String value) {
        // These keys hold write bookkeeping in the same preferences file, so they are kept out of
        // entitlement checks and removals.
        return (!"timestamp".equals(value)) && (!"amazonOffset".equals(value));
    }

    /**
     * @param key The key to check.
     * @return {@code true} if any dot-separated part of the key is the "no ads" key.
     */
    public static boolean containsNoAds(String key) {
        // The dot is escaped because split takes a regex, where "." matches any character. An
        // empty key gives one empty part and returns false.
        for (String v : key.split("\\.")) {
            if (isNoAdsKey(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param key The key to check.
     * @return {@code true} if the key is the "no ads" key, {@code false} otherwise.
     */
    public static boolean isNoAdsKey(String key) {
        return "no_ads".equals(key);
    }

    /**
     * @param key The flags to check.
     * @return {@code true} if the flag 2 is set, {@code false} otherwise.
     */
    public static boolean hasFlag2(int key) {
        // For example, 3 gives true and 4 gives false.
        return (key & 2) == 2;
    }

    /**
     * @param key The key to check.
     * @return {@code true} if the key is a known product of this app.
     */
    private static boolean isKnownProduct(String key) {
        return IdFormatter.isProductId(key);
    }

    /**
     * @param key The key to check.
     * @return The default flags, which are masked with the flags stored for the key.
     */
    private static int getDefaultFlags(String key) {
        // Since isLegacyKey always returns false, this always returns -4097, which clears only bit
        // 0x1000. A value of 2 is stored as 2, and 0x1002 also as 2.
        if (isHierarchicalKey(key) || (!isLegacyKey(key))) {
            // Every flag except 0x1000.
            return -4097;
        } else {
            return -1;
        }
    }

    /**
     * @param value The key to split.
     * @return The key itself, followed by its parts if the key is hierarchical.
     */
    private List expandKeys(String value) {
        List result = new ArrayList();
        result.add(value);

        // isHierarchicalKey always returns false, so the list holds only the key itself.
        if (isHierarchicalKey(value)) {
            Collections.addAll(result, value.split("\\."));
        }
        return result;
    }

    /**
     * @param key The key to check.
     * @return {@code true} if the key is stored as an entitlement, {@code false} otherwise.
     */
    public boolean isEntitled(String key) {
        // Bookkeeping keys never count, even when they are stored.
        return (isSyncable(key)) && (preferences.contains(key));
    }

    /**
     * Re-syncs the stored entitlements with the given product keys. Stored entitlements that are
     * not among them are removed, and missing ones are added with the flags 2.
     *
     * @param skus The keys to sync. These are filtered to the known product keys.
     */
    public void syncEntitlements(Collection skus) {
        // Filtering reads only the argument, so it runs before the lock is taken.
        List validProducts = (List) skus.stream().filter(key -> isKnownProduct((String) key)).collect(Collectors.toList());

        synchronized (this) {

            // Compare the stored entitlements with the known products.
            Map products = preferences.getAll();
            // Bookkeeping keys are left out here, so "timestamp" and "amazonOffset" survive a
            // sync.
            List removals = (List) products.keySet().stream()
                    .filter(key -> (isSyncable((String) key)) && (!validProducts.contains(key))).collect(Collectors.toList());
            List additions = (List) validProducts.stream()
                    .filter(key -> (!products.containsKey(key))).collect(Collectors.toList());

            // Nothing changed, so avoid an unnecessary preference write.
            if ((additions.isEmpty()) && (removals.isEmpty())) {
                return;
            }

            SharedPreferences.Editor editor = preferences.edit();
            for (String removal : (List<String>) removals) {
                editor.remove(removal);
            }

            for (String addition : (List<String>) additions) {
                // New entries get the flags 2, so hasFlag2 is true for them.
                editor.putInt(addition, 2);
            }

            // Finally, commit the changes with the time of this write.
            editor.putLong("timestamp", System.currentTimeMillis());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, without reporting failure.
            editor.apply();
        }
    }

    /**
     * Stores the flags for the key and, if the key is hierarchical, for each of its parts. Keys
     * rejected by {@link #isSyncable(String)} are ignored.
     *
     * @param key The name of the product.
     * @param value The flags, masked with the default flags of each stored key.
     */
    public void setEntitlement(String key, int value) {
        // Bookkeeping keys are never stored as entitlements.
        if (!isSyncable(key)) {
            return;
        }

        synchronized (this) {
            // This holds the same lock as syncEntitlements, so a sync never computes its
            // differences in the middle of this write.
            SharedPreferences.Editor editor = preferences.edit();
            for (String item : (List<String>) expandKeys(key)) {
                editor.putInt(item, getDefaultFlags(item) & value);
            }

            // Finally, commit the changes with the time of this write.
            editor.putLong("timestamp", System.currentTimeMillis()).apply();
        }
    }
}
