/*
 * Answers whether the no-ads upgrade is owned and starts its purchase. One process-wide instance
 * keeps the application context. getState reads the entitlement and the consent status fresh on
 * each call, and canUpgrade asks the catalogue. startUpgrade skips the store when the entitlement
 * is already held; otherwise it asks the billing manager to buy the catalogue's SKU for the no_ads
 * uid. Either way it answers through the main looper.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import app.billing.BillingManager;
import app.consent.ConsentManager;
import app.store.Entitlements;
import app.ui.StyledToast;

/**
 * The upgrade of this free edition: removing its ads. Ownership comes from the entitlement
 * store, which only a store's report of a purchase fills.
 */
public final class UpgradeManager {
    /**
     * Volatile, so the double-checked lazy creation in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile UpgradeManager instance;
    private final Context appContext;

    /** The upgrade and consent state at the time it was asked for. */
    public static final class State {
        private final boolean upgraded;
        private final ConsentManager.Status status;

        State(boolean upgraded, ConsentManager.Status status) {
            this.upgraded = upgraded;
            this.status = status;
        }

        public boolean isUpgraded() {
            return upgraded;
        }

        public boolean hasStatus(ConsentManager.Status status) {
            return this.status == status;
        }
    }

    private UpgradeManager(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the activity
        // it was first asked from.
        appContext = context.getApplicationContext();
    }

    public static UpgradeManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UpgradeManager.class) {
                if (instance == null) instance = new UpgradeManager(context);
            }
        }
        return instance;
    }

    public State getState() {
        // A new snapshot on every call; a State does not change when ownership or consent later
        // does.
        return new State(Entitlements.getInstance(appContext).isEntitled("no_ads"),
                ConsentManager.getInstance(appContext).getConsentStatus());
    }

    /**
     * @return true while the catalogue holds an item not yet bought
     */
    public boolean canUpgrade() {
        // The entitlement preferences are passed in so the catalogue can check which of its items
        // are already held.
        return AppCatalogue.getInstance(appContext).hasUnlockedUid(
                appContext.getSharedPreferences("EntitlementPreferences", Context.MODE_PRIVATE));
    }

    /**
     * Buys the upgrade through the store. The callback, on the main thread, gets true when the
     * game is upgraded already or the store took the purchase request, false when the store is
     * unavailable.
     */
    public void startUpgrade(Activity activity, Consumer<Boolean> callback) {
        boolean started = true;
        if (!getState().isUpgraded()) {
            BillingManager billing = BillingManager.getInstance(activity);
            // The && short-circuits: with no store connection, purchase() is never called and
            // started is false.
            started = billing.isConnected() && billing.purchase(activity,
                    AppCatalogue.getInstance(activity).getSkuForUid("no_ads"), 0, 0, "upgrade", "");
            if (!started)
                StyledToast.show(activity, R.string.store_service_unavailable, StyledToast.Severity.WARNING);
        }
        // A final copy for the lambda, which can only capture effectively final locals.
        boolean result = started;
        // Posted even when already on the main thread, so the callback always runs after
        // startUpgrade has returned.
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(result));
    }
}
