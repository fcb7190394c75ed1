/*
 * Runs a banner and an interstitial ad from Google Mobile Ads, attaching Amazon APS bid bundles to
 * each request. The constructor configures APS and starts MobileAds initialisation on a new
 * thread. Completion is posted back to the UI thread, where onInitComplete loads the banner and
 * moves the interstitial out of WAITING_INITIALISATION to begin the first load. The interstitial's
 * life is tracked by the AdState machine: NOT_LOADED, LOADING, LOADED, SHOWING and ON_SCREEN, plus
 * two failure states. Each state names NOT_LOADED as its successor, and a state with a duration
 * stops being valid once that time has passed. Results go to the optional listener inherited from
 * BannerAdBase.
 */
package com.syvorio.mahjong;

import util.PixelSize;
import util.StateMachine;
import util.TimeUtils;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdUtil;
import com.amazon.device.ads.MRAIDPolicy;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.function.BiConsumer;

final class GoogleAdManager extends BannerAdBase {
    /**
     * Second argument of the retry timer that resume uses to schedule an interstitial reload.
     */
    private static final long REFRESH_DELAY_MS = TimeUtils.delayMillis(0.15f);
    private boolean resumed = false;
    /**
     * Current banner view. It is null before loadBanner and after destroyBanner, which is why
     * pause and resume check it.
     */
    private AdView banner = null;
    private final TimeUtils.DelayedAction retryTimer;
    /**
     * Set only by a successful load and cleared by onStateChanged. A held ad counts as ready only
     * while the state is also LOADED.
     */
    private InterstitialAd interstitial = null;
    private final StateMachine stateMachine;

    public GoogleAdManager(Activity activity, BannerAdBase.BannerListener listener) {
        super(activity, listener);
        this.retryTimer = new TimeUtils.DelayedAction(0L, REFRESH_DELAY_MS);
        // Registers onStateChanged as the callback for state changes. That callback is how
        // entering a reset or failure state discards the held interstitial.
        this.stateMachine = new StateMachine(AdState.WAITING_INITIALISATION, (BiConsumer<AdState, AdState>) (previousState, newState) -> onStateChanged(previousState, newState));
        // getBannerSize reads layout fields of BannerAdBase, so it is usable only after the super
        // constructor has run.
        Log.i("GoogleAdManager", "GoogleAdManager: Preferring Ads from AdMob - (" + getBannerSize(activity) + ")");
        this.stateMachine.setLogging(false);
        AdRegistration.getInstance("YOUR_APS_APP_ID", activity);
        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        AdRegistration.useGeoLocation(true);
        AdRegistration.enableLogging(false);
        AdRegistration.enableTesting(false);
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().build());
        // MobileAds.initialize is started off the UI thread. Its callback is routed through
        // runOnUiThread, so onInitComplete runs on the UI thread.
        new Thread(() -> initializeAds(activity)).start();
    }

    /**
     * durationMs is how long a state stays valid; zero means it never expires.
     */
    private enum AdState implements StateMachine.StateMachineState {
        WAITING_INITIALISATION(0),
        NOT_LOADED(0),
        LOADING(AdDurations.getLoadingTimeout()),
        LOADED(AdDurations.getLoadedLifetime()),
        FAILED_TO_LOAD(AdDurations.getFailedLoadDelay()),
        SHOWING(AdDurations.getShowingDelay()),
        FAILED_TO_SHOW(AdDurations.getFailedShowDelay()),
        ON_SCREEN(0);

        private final long durationMs;

        AdState(long durationMs) {
            this.durationMs = durationMs;
        }

        /**
         * The timings live in a nested class because enum constants are built before the enum's
         * own static fields are set. The nested class is initialised on first access, so the
         * constants receive real values rather than zeros.
         */
        private static abstract class AdDurations {
            private static final long loadedLifetimeMs = TimeUtils.durationMillis(45.0f);
            private static final long loadingTimeoutMs = TimeUtils.durationMillis(3.5f);
            private static final long failedLoadDelayMs = TimeUtils.durationMillis(4.0f);
            private static final long showingDelayMs = TimeUtils.durationMillis(2.0f);
            private static final long failedShowDelayMs = TimeUtils.durationMillis(0.5f);

            static long getLoadingTimeout() {
                return loadingTimeoutMs;
            }

            static long getLoadedLifetime() {
                return loadedLifetimeMs;
            }

            static long getFailedLoadDelay() {
                return failedLoadDelayMs;
            }

            static long getShowingDelay() {
                return showingDelayMs;
            }

            static long getFailedShowDelay() {
                return failedShowDelayMs;
            }
        }

        private boolean hasDuration() {
            return this.durationMs != 0;
        }

        @Override
        public AdState getNextState() {
            // Every state names NOT_LOADED as its successor, the only state from which
            // loadInterstitial starts a new request.
            return NOT_LOADED;
        }

        // A state without a duration never expires.
        @Override
        public boolean isStillValid(long enteredElapsedRealtimeMs) {
            if (hasDuration()) {
                // Example: a state entered at 10000 ms with a 2000 ms duration stays valid through
                // elapsedRealtime 12000 and fails after that.
                return enteredElapsedRealtimeMs + this.durationMs >= SystemClock.elapsedRealtime();
            }
            return true;
        }
    }

    private boolean hasInterstitial() {
        return this.interstitial != null;
    }

    private void notifyBannerReady(BannerAdBase.BannerListener listener) {
        // Passes the banner view to the listener. loadBanner calls this before the ad itself has
        // loaded.
        listener.onAdAttached(this.banner);
    }

    // Entering any of these states invalidates a previously loaded interstitial.
    private void onStateChanged(AdState previousState, AdState newState) {
        switch (newState) {
            case NOT_LOADED:
            case LOADING:
            case FAILED_TO_LOAD:
            case FAILED_TO_SHOW:
                this.interstitial = null;
                break;
            default:
                break;
        }
    }

    private void onInitStatus(InitializationStatus status) {
        onInitComplete(status);
    }

    private void postInitialized(Activity activity, InitializationStatus status) {
        activity.runOnUiThread(() -> onInitStatus(status));
    }

    private void initializeAds(final Activity activity) {
        // The completion callback may arrive on a background thread, so it is forwarded through
        // postInitialized rather than handled here.
        MobileAds.initialize(activity, initializationStatus -> postInitialized(activity, initializationStatus));
    }

    private void loadInterstitialLater() {
        // Target of the retry timer scheduled in resume, so a pause that cancels the timer also
        // cancels this load.
        loadInterstitial();
    }

    private void onInitComplete(InitializationStatus status) {
        // showBannerAds comes from BannerAdBase; when it is false, initialisation starts only the
        // interstitial.
        if (this.showBannerAds) {
            loadBanner();
        }
        // Only a machine still waiting for initialisation is moved to NOT_LOADED and given its
        // first load. If the state has already moved on, no second request starts here.
        if (this.stateMachine.isState(AdState.WAITING_INITIALISATION)) {
            this.stateMachine.setState(AdState.NOT_LOADED);
            loadInterstitial();
        }
    }

    private AdSize getAdaptiveBannerSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Missing metrics or a zero density would make the width division meaningless, so the
        // fixed BANNER size is used instead.
        if (metrics != null && metrics.density != 0.0f) {
            // On phones the width in dp is bannerMargin divided by density; for example, 1080 /
            // 3.0 gives 360 dp.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, this.tabletLayout ? getAdWidth(activity, 4) : (int) (this.bannerMargin / metrics.density));
        }
        return AdSize.BANNER;
    }

    private AdSize getBannerSize(Activity activity) {
        if (this.useAdaptiveBanners) {
            return getAdaptiveBannerSize(activity);
        }
        // Without adaptive banners, compact layouts get BANNER (320x50) and all others get
        // LEADERBOARD (728x90).
        return this.compactLayout ? AdSize.BANNER : AdSize.LEADERBOARD;
    }

    private PixelSize toPixelSize(Activity activity, AdSize adSize) {
        return new PixelSize(adSize.getWidthInPixels(activity), adSize.getHeightInPixels(activity));
    }

    protected void loadBanner() {
        // Without an activity from the base class, no banner is created.
        if (this.activity == null) {
            return;
        }
        this.banner = new AdView(this.activity);
        this.banner.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
        AdSize size = getBannerSize(this.activity);
        this.banner.setAdSize(size);
        PixelSize pixels = toPixelSize(this.activity, size);
        // The view is sized to the ad's exact pixel size and pinned top-centre in a FrameLayout
        // parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pixels.width, pixels.height, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        this.banner.setLayoutParams(params);
        this.banner.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                GoogleAdManager.this.listener.ifPresent(BannerAdBase.BannerListener::onAdLoaded);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                GoogleAdManager.this.listener.ifPresent(BannerAdBase.BannerListener::onAdOpened);
            }
        });
        // The view is handed to the listener before loadAd, so it is already in place while the
        // request runs.
        this.listener.ifPresent(bannerListener -> notifyBannerReady(bannerListener));
        AdRequest.Builder request = new AdRequest.Builder();
        // The APS slot and size follow compactLayout, 320x50 or 728x90, matching the non-adaptive
        // AdMob sizes above.
        Bundle bundle = this.compactLayout ? DTBAdUtil.createAdMobBannerRequestBundle("YOUR_APS_BANNER_SLOT_ID_320x50", 320, 50) : DTBAdUtil.createAdMobBannerRequestBundle("YOUR_APS_BANNER_SLOT_ID_728x90", 728, 90);
        request.addNetworkExtrasBundle(APSAdMobCustomEvent.class, bundle);
        this.banner.loadAd(request.build());
    }

    void destroyBanner() {
        if (this.banner != null) {
            // The view is detached from its parent before destroy so the layout no longer holds a
            // destroyed view. Clearing the field lets pause and resume skip it.
            ViewGroup parent = (ViewGroup) this.banner.getParent();
            if (parent != null) {
                parent.removeView(this.banner);
            }
            this.banner.setVisibility(View.INVISIBLE);
            this.banner.destroy();
            this.banner = null;
        }
    }

    void resetInterstitialState() {
        // Entering NOT_LOADED also drops the held interstitial through onStateChanged, and the
        // next loadInterstitial sends a fresh request.
        this.stateMachine.setState(AdState.NOT_LOADED);
    }

    @Override
    PixelSize getAdSize(Activity activity) {
        return toPixelSize(activity, getBannerSize(activity));
    }

    @Override
    void loadInterstitial() {
        if (this.activity == null) {
            return;
        }
        // Checks run in order. A ready ad is reported at once, and a request already in flight is
        // left alone. Any other state except NOT_LOADED gets onAdClosed with no request: waiting,
        // failed, showing, on screen, or LOADED without an ad.
        if (isInterstitialReady()) {
            this.listener.ifPresent(BannerAdBase.BannerListener::onAdClicked);
            return;
        }
        if (this.stateMachine.isState(AdState.LOADING)) {
            return;
        }
        if (!this.stateMachine.isState(AdState.NOT_LOADED)) {
            this.listener.ifPresent(BannerAdBase.BannerListener::onAdClosed);
            return;
        }
        // LOADING is set before the request goes out, so a second call while it runs stops at the
        // LOADING check. Entering LOADING also drops any old ad.
        this.stateMachine.setState(AdState.LOADING);
        AdRequest.Builder request = new AdRequest.Builder();
        Bundle bundle = DTBAdUtil.createAdMobInterstitialRequestBundle("YOUR_APS_INTERSTITIAL_SLOT_ID");
        request.addNetworkExtrasBundle(APSAdMobCustomEvent.class, bundle);
        AdRequest adRequest = request.build();
        InterstitialAd.load(this.activity, "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitial) {
                // isInterstitialReady needs both the LOADED state and the stored ad. LOADED's
                // lifetime bounds how long that ad counts as ready.
                GoogleAdManager.this.stateMachine.setState(AdState.LOADED);
                GoogleAdManager.this.interstitial = interstitial;
                GoogleAdManager.this.listener.ifPresent(BannerAdBase.BannerListener::onAdClicked);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // While this state lasts, loadInterstitial only reports onAdClosed; a new request
                // is possible again only from NOT_LOADED.
                GoogleAdManager.this.stateMachine.setState(AdState.FAILED_TO_LOAD);
                GoogleAdManager.this.listener.ifPresent(BannerAdBase.BannerListener::onAdClosed);
            }
        });
    }

    @Override
    void destroy() {
        // The banner is torn down and the interstitial reset before the base class runs its own
        // destroy.
        destroyBanner();
        resetInterstitialState();
        super.destroy();
    }

    @Override
    void pause() {
        // Pauses the banner and cancels any pending interstitial reload; resume reverses both.
        this.resumed = false;
        if (this.banner != null) {
            this.banner.pause();
        }
        this.retryTimer.cancel();
    }

    @Override
    void resume() {
        this.resumed = true;
        if (this.banner != null) {
            this.banner.resume();
        }
        // A ready ad is reported at once. A reload is scheduled only from NOT_LOADED, and it goes
        // through the retry timer so pause can cancel it if the activity leaves first.
        if (isInterstitialReady()) {
            this.listener.ifPresent(BannerAdBase.BannerListener::onAdClicked);
        } else if (this.stateMachine.isState(AdState.NOT_LOADED)) {
            this.retryTimer.schedule(() -> loadInterstitialLater());
        }
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    void runAdInspector() {
        // Errors from the inspector are only logged.
        MobileAds.openAdInspector(this.activity, adInspectorError -> Log.d("GoogleAdManager", "runAdInspector: Error - " + String.valueOf(adInspectorError)));
    }

    @Override
    void showInterstitial(Activity activity, boolean immersiveMode) {
        // Without a ready ad nothing is shown, and the caller hears onAdClosed.
        if (!isInterstitialReady()) {
            this.listener.ifPresent(BannerAdBase.BannerListener::onAdClosed);
            return;
        }
        // SHOWING is set before show() so loadInterstitial and isInterstitialReady treat the ad
        // as busy while it opens.
        this.stateMachine.setState(AdState.SHOWING);
        this.interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Dismissal returns to NOT_LOADED, which drops the used ad so the next
                // loadInterstitial requests a new one.
                GoogleAdManager.this.stateMachine.setState(AdState.NOT_LOADED);
                GoogleAdManager.this.listener.ifPresent(BannerAdBase.BannerListener::onAdFailed);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(final AdError adError) {
                GoogleAdManager.this.listener.ifPresent(BannerAdBase.BannerListener::onAdFailed);
                // FAILED_TO_SHOW drops the ad. Until its short duration passes, loadInterstitial
                // answers onAdClosed.
                GoogleAdManager.this.stateMachine.setState(AdState.FAILED_TO_SHOW);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // ON_SCREEN has no duration, so it holds until the ad is dismissed.
                GoogleAdManager.this.stateMachine.setState(AdState.ON_SCREEN);
            }
        });
        this.interstitial.setImmersiveMode(immersiveMode);
        this.interstitial.show(activity);
    }

    boolean isInterstitialReady() {
        // Ready means the LOADED state together with a held ad. An ad held after LOADED has
        // expired does not count.
        return this.stateMachine.isStateAnd(AdState.LOADED, () -> hasInterstitial());
    }
}
