package com.syvorio.mahjong.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.syvorio.mahjong.AppStore;
import com.syvorio.mahjong.BillingStore;

import java.lang.ref.WeakReference;

/** Producer of billing activity */
public class BillingManager implements DefaultLifecycleObserver, BillingProvider.BillingListener {
    /** Singleton of the class */
    private static volatile BillingManager instance = null;

    /** Application context */
    private final Context appContext;

    /** Handler for main thread */
    private final Handler mainHandler;

    /** Billing store */
    private BillingProvider storeBilling;

    /** Billing listener */
    private WeakReference<BillingProvider.BillingListener> listener = new WeakReference<>(null);

    /**
     * Constructor.
     * @param context Context
     */
    private BillingManager(final Context context) {
        //  Use the application context
        this.appContext = context.getApplicationContext();

        //  Add lifecycle observer
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        //  Handler for main thread
        this.mainHandler = new Handler(Looper.getMainLooper());

        //  Create store billing
        createStoreBilling();

        //  Register this manager
        BillingRegistry.getInstance().register(this);
    }

    /**
     * Creates a billing store management.
     */
    private void createStoreBilling() {
        //  Store
        final BillingStore store = BillingStore.getInstance(this.appContext);

        //  Create the store
        switch (AppStore.getName(this.appContext)) {
            // The store name picks the billing provider; any name not listed falls through to
            // Google billing.
            case "amazon":
                //  Amazon store
                this.storeBilling = new AmazonBilling(this.appContext, store.getConfiguration(), this);
                break;

            case "samsung":
                //  Samsung store
                this.storeBilling = new SamsungBilling(this.appContext, store.getConfiguration(), this);
                break;

            case "google":
            default:
                //  Google store
                this.storeBilling = new GoogleBilling(this.appContext, store.getConfiguration(), this);
                break;
        }
    }

    /**
     * Gets singleton of BillingManager class.
     * @param context Context
     * @return BillingManager class instance
     */
    public static BillingManager getInstance(Context context) {
        // Double-checked locking: the volatile instance field lets this unlocked read see only a
        // fully built object, and the second check stops two threads from both constructing. Only
        // the first caller's context is used; later contexts are ignored.
        if (null == instance) {
            synchronized (BillingManager.class) {
                if (null == instance) {
                    instance = new BillingManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Post event.
     * @param sku Stock keeping unit a.k.a. ID
     * @param events Events
     */
    private void dispatchResult(final String sku, final int events) {
        // This runs on the main thread, because postResult is its only caller.
        this.storeBilling.processResult(sku, events);
    }

    /**
     * Is manager ready.
     * @return True if manager is ready, otherwise false.
     */
    public boolean isReady() {
        return this.storeBilling.isAvailable();
    }

    /**
     * Store billing is started from this lifecycle callback and stopped from onStop.
     */
    @Override
    public void onStart(LifecycleOwner owner) {
        this.storeBilling.start();
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        this.storeBilling.stop();
    }

    @Override
    public void onPurchaseResult(String sku, BillingProvider.PurchaseResult result) {
        // The listener is held weakly, so a result that arrives after it was collected, or before
        // any was set, is dropped silently.
        final BillingProvider.BillingListener listener = this.listener.get();

        if (null != listener) {
            listener.onPurchaseResult(sku, result);
        }
    }

    /**
     * Set the billing listener.
     * @param listener Billing listener
     */
    public void setListener(final BillingProvider.BillingListener listener) {
        // Only a weak reference is kept: the caller must hold the listener strongly for results to
        // arrive. A new call replaces the previous listener.
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Post event.
     * @param sku Stock keeping unit a.k.a. ID
     * @param events Events
     */
    public void postResult(final String sku, final int events) {
        // Posting to the main looper makes processResult run on the main thread whatever thread
        // calls here. sku and events are captured by value.
        this.mainHandler.post(() -> dispatchResult(sku, events));
    }

    /**
     * Launch purchase activity.
     * @param activity Activity
     * @param sku Stock keeping unit a.k.a. ID
     * @param type Type
     * @param requestCode Request code
     * @param purchaseToken Purchase token
     * @param devicePayload Device payload
     * @return True means success, other is fail
     */
    public boolean launchPurchaseFlow(Activity activity, String sku, int type,
                                      int requestCode, String purchaseToken,
                                      String devicePayload) {
        return this.storeBilling.purchase(activity, sku, type, requestCode, purchaseToken, devicePayload);
    }
}
