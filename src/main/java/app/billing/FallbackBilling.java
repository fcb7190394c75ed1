/*
 * Stands in for a store connection that never exists: isConnected always reports false, and start
 * and stop do nothing.
 */
package app.billing;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Billing for an install market with no supported store, such as this build's Google market:
 * never connected, so prices are reported failed and purchases are refused.
 */
final class FallbackBilling extends BaseBilling {

    FallbackBilling(@NonNull Context context, @NonNull Map<String, Object> features,
                    @NonNull PurchaseListener listener) {
        super(context, features, listener);
    }

    @Override
    boolean isConnected() {
        return false;
    }

    @Override
    void start() {
    }

    @Override
    void stop() {
    }

    @Override
    public void requestPrice(String uid, int freeImages) {
        // Every price request ends at once as "failed" under key(uid, freeImages), so no price is
        // ever stored through this class.
        AdsConfig.getInstance().updateStatus(uid, freeImages, "failed");
    }
}
