/*
 * Wraps FirebaseAnalytics in a process-wide singleton that stamps events with the install market,
 * read once when the singleton is built. Callers get the instance through getInstance and then log
 * a generic event or a purchase. Both paths build a Bundle of standard parameters, hand it to an
 * optional BundleCallback so the caller can add or replace keys, and only then pass it to
 * Firebase. User properties go straight through to Firebase.
 */
package app.analytics;

import app.util.IdFormatter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.store.Entitlements;
import app.store.PreferenceDefaults;

import app.billing.BaseBilling;

/**
 * Sends Firebase Analytics events and user properties.
 */
public class AnalyticsTracker {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed tracker
     * to other threads.
     */
    private static volatile AnalyticsTracker INSTANCE;
    private final String affiliation;
    private final FirebaseAnalytics firebase;

    private AnalyticsTracker(Context context) {
        // Read once, so later changes to what getInstallMarket returns are not picked up by this
        // instance.
        this.affiliation = PreferenceDefaults.getInstallMarket(context);
        this.firebase = FirebaseAnalytics.getInstance(context);
    }

    public static AnalyticsTracker getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (AnalyticsTracker.class) {
                if (INSTANCE == null) {
                    // The application context is stored so the singleton does not hold an
                    // Activity, and the first caller's context decides the affiliation for the
                    // whole process.
                    INSTANCE = new AnalyticsTracker(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    public interface BundleCallback {
        void onBundle(Bundle b);
    }

    public void logEvent(String eventName, BundleCallback callback) {
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.AFFILIATION, affiliation);
        // Runs after the affiliation is put, so the callback can overwrite it or add
        // event-specific parameters.
        if (callback != null) callback.onBundle(b);
        firebase.logEvent(eventName, b);
    }

    public void logPurchase(String productKey, BaseBilling.Transaction tx,
                            BundleCallback callback) {
        Bundle item = new Bundle();
        item.putString(FirebaseAnalytics.Param.ITEM_ID, productKey);
        item.putString(FirebaseAnalytics.Param.ITEM_BRAND, "Example Studio");
        item.putDouble(FirebaseAnalytics.Param.PRICE, tx.price);
        item.putInt(FirebaseAnalytics.Param.QUANTITY, 1);

        // Only remove-ads product keys produce a purchase event; for any other key the item bundle
        // is built and then dropped without logging.
        if (Entitlements.isNoAdsKey(productKey)) {
            item.putString(FirebaseAnalytics.Param.ITEM_NAME, "Remove Ads");
            item.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Remove Ads");
            item.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "Single");

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.TRANSACTION_ID,
                    IdFormatter.format(tx.transactionId, 100));
            b.putString(FirebaseAnalytics.Param.AFFILIATION, tx.market);
            b.putString(FirebaseAnalytics.Param.CURRENCY, tx.currencyCode);
            b.putDouble(FirebaseAnalytics.Param.VALUE, tx.revenue);
            b.putDouble(FirebaseAnalytics.Param.TAX, tx.tax);
            b.putDouble(FirebaseAnalytics.Param.SHIPPING, tx.shipping);
            // Coupon and origin are optional and left out when empty rather than sent as blank
            // strings.
            if (!tx.coupon.isEmpty()) {
                b.putString(FirebaseAnalytics.Param.COUPON, tx.coupon);
            }
            b.putString("price_string", tx.priceString);
            b.putString(FirebaseAnalytics.Param.SOURCE, tx.source);
            if (!tx.reference.isEmpty()) {
                b.putString(FirebaseAnalytics.Param.ORIGIN, tx.reference);
            }
            b.putParcelableArray(FirebaseAnalytics.Param.ITEMS,
                    new Parcelable[]{ item });
            if (callback != null) callback.onBundle(b);
            firebase.logEvent(FirebaseAnalytics.Event.PURCHASE, b);
        }
    }

    public void setUserProperty(String name, String value) {
        firebase.setUserProperty(name, value);
    }
}
