/*
 * Process-wide entry point for billing. A lazily created singleton picks one backend from the
 * install market. It forwards start and stop to that backend as the app process enters and leaves
 * the foreground, and passes price requests and purchases through to it. Purchase results come
 * back through onPurchase and are handed, via a background runner, to a listener held only by a
 * weak reference.
 */
package app.billing;

import app.util.BackgroundRunner;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.syvorio.mahjong.AppCatalogue;

import java.lang.ref.WeakReference;

import app.store.PreferenceDefaults;

public final class BillingManager
        implements BaseBilling.PurchaseListener,
        DefaultLifecycleObserver {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile BillingManager instance;
    private final Context appContext;
    private final Handler mainHandler;
    private BaseBilling delegate;
    private WeakReference<BaseBilling.PurchaseListener> listenerRef
            = new WeakReference<>(null);

    private BaseBilling.Transaction lastTransaction = null;

    /**
     * ProcessLifecycleOwner requires observers to be added on the main thread, so the first
     * getInstance call must come from that thread.
     */
    private BillingManager(@NonNull Context context) {
        appContext = context.getApplicationContext();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        mainHandler = new Handler(Looper.getMainLooper());
        initBilling();
        AdsConfig.getInstance().addListener(this);
    }

    // Picks the billing backend for the store the app was installed from
    private void initBilling() {
        AppCatalogue catalogue = AppCatalogue.getInstance(appContext);
        switch (PreferenceDefaults.getInstallMarket(appContext)) {
            case "amazon":
                delegate = new AmazonBilling(appContext,
                        catalogue.getFeatures(),
                        this);
                break;
            case "samsung":
                delegate = new SamsungBilling(appContext,
                        catalogue.getFeatures(),
                        this);
                break;
            // Any other market value gets FallbackBilling.
            default:
                delegate = new FallbackBilling(appContext,
                        catalogue.getFeatures(),
                        this);
        }
    }

    public static BillingManager getInstance(@NonNull Context ctx) {
        if (instance == null)
            synchronized (BillingManager.class) {
                if (instance == null) instance = new BillingManager(ctx);
            }
        return instance;
    }

    /**
     * Does nothing if no listener is set or the listener has been garbage-collected.
     */
    private void notifyListener(String sku,
                                BaseBilling.Transaction transaction) {
        BaseBilling.PurchaseListener listener = listenerRef.get();
        if (null != listener) listener.onPurchase(sku, transaction);
    }

    private void delegateRequest(String uid, int freeImages) {
        delegate.requestPrice(uid, freeImages);
    }

    /**
     * The listener is called through BackgroundRunner, not on the backend's callback thread.
     */
    @Override
    public void onPurchase(String sku,
                           BaseBilling.Transaction transaction) {
        BackgroundRunner.run(() -> notifyListener(sku,transaction));
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        delegate.start();
    }

    public boolean isConnected() {
        return delegate.isConnected();
    }

    /**
     * Replaces any earlier listener, so only one is held at a time; passing null clears it.
     */
    public void setListener(@Nullable BaseBilling.PurchaseListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public void postPriceRequest(@NonNull String uid, int freeImages) {
        // Posted to the main looper, so the delegate's requestPrice always runs on the main
        // thread.
        mainHandler.post(() -> delegateRequest(uid, freeImages));
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        delegate.stop();
    }

    /**
     * Returns the backend's result; the Amazon backend returns false when it is not connected.
     */
    public boolean purchase(Activity activity, @NonNull String uid,
                            int requestCode, int freeImages,
                            String coupon, String countryCode) {
        return delegate.purchase(activity, uid, requestCode, freeImages,
                coupon, countryCode);
    }
}
