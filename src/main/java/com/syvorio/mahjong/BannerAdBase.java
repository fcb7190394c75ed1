package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Optional;

import org.json.JSONObject;

import app.util.JsonUtils;
import app.util.PixelSize;
import app.util.TimeUtils;

/**
 * Holds the ad settings and layout metrics shared by banners. Subclasses supply showInterstitial,
 * loadInterstitial, pause and resume.
 */
public abstract class BannerAdBase {
    final boolean showBannerAds;   // Show standard banner ads on board?
    final boolean useAdaptiveBanners;
    final long interstitialFrequencyMillis;
    final int bannerHeight, bannerWidth;
    final float bannerMargin;

    // layout modes
    final boolean compactLayout, tabletLayout;
    Activity activity;
    /**
     * Optional, so callers can skip callbacks without null checks. destroy() empties it.
     */
    Optional listener;

    /**
     * Callbacks for banner ad events
     */
    public interface BannerListener {
        void onAdLoaded();
        void onAdFailed();
        void onAdAttached(View view);
        void onAdClosed();
        void onAdOpened();
        void onAdClicked();
    }

    /**
     * Banner used when ads are off for the build. It never shows, and all of its ad operations do
     * nothing.
     */
    static final class NoOpBanner extends BannerAdBase {
        public NoOpBanner(Activity activity, BannerListener listener) {
            super(activity, listener);
        }

        @Override
        public boolean shouldShowBanner() {
            return false;
        }

        @Override void showInterstitial(Activity activity, boolean immersiveMode) {}
        @Override void loadInterstitial() {}
        @Override void pause() {}
        @Override void resume() {}

        @Override
        void destroy() {
            super.destroy();
        }
    }

    BannerAdBase(Activity activity, BannerListener listener) {
        this.activity = activity;
        this.listener = Optional.ofNullable(listener);

        // The settings come from the catalogue's adSettings, after the device and orientation
        // overrides are merged in.
        JSONObject adSettings = loadConfig(activity);
        showBannerAds = adSettings.optBoolean("showBannerAds", true);
        useAdaptiveBanners = adSettings.optBoolean("useAdaptiveBanners", true);
        // Defaults to 30 minutes when the key is absent.
        interstitialFrequencyMillis = TimeUtils.minutesToMillis((float) adSettings.optDouble("interstitialFrequencyInMinutes", 30));

        // layout metrics...
        Resources res = activity.getResources();
        bannerHeight = res.getDimensionPixelSize(R.dimen.advertHeight);
        bannerWidth = res.getDimensionPixelSize(R.dimen.advertWidth);
        bannerMargin = res.getDimensionPixelSize(R.dimen.advertMargin);
        compactLayout = res.getBoolean(R.bool.compact_layout);
        tabletLayout = res.getBoolean(R.bool.tablet_layout);
    }

    /**
     * Get Ad settings from JSON catalogue which match game type and device configuration.
     *
     * @param context live context
     * @return JSONObject of group settings that match current configuration
     */
    static JSONObject loadConfig(final Context context) {
        JSONObject settings = AppCatalogue.getInstance(context).getAdSettings();

        // Compact overrides apply only in landscape when the smallest width is under 500 dp. For
        // example, a 411 dp phone qualifies and a 600 dp tablet never does.
        if (isCompactLandscape(context.getResources()))
            JsonUtils.mergeChild(settings, "compactDeviceOverrides", true);

        JsonUtils.mergeChild(settings, AppConfig.gameType.isLandscape() ? "landscapeOverrides" : "portraitOverrides", true);

        // The override sections and "debug" are removed after merging, so they don't remain as
        // settings themselves.
        JsonUtils.removeKeys(settings, "debug", "compactDeviceOverrides", "landscapeOverrides", "portraitOverrides");

        return settings;
    }

    private static boolean isCompactLandscape(Resources res) {
        Configuration config = res.getConfiguration();
        return config.smallestScreenWidthDp < 500 && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // Get banner width based on device. If API >= 30 use the current window bounds
    int getAdWidth(final Activity activity, final int cushion) {

        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        // From API 30 the current window width is used, which can be narrower than the display in
        // split-screen.
        final int deviceWidth = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                ? activity.getWindowManager().getCurrentWindowMetrics().getBounds().width()
                : metrics.widthPixels;

        // Maximum size of leader-board advert
        final int maximumWidth = 728;

        // Square off the advert width for side margins
        int widthDp = (int) (deviceWidth / metrics.density - cushion * 2);

        // Limit to the maximum advert width
        if (widthDp > maximumWidth)
            widthDp = maximumWidth;

        return widthDp;
    }

    // Get size of Ad to request
    PixelSize getAdSize(final Activity activity) {
        // Assume phone size
        return new PixelSize(320, 50);
    }

    abstract void showInterstitial(Activity activity, boolean immersiveMode);

    abstract void loadInterstitial();

    abstract void pause();

    abstract void resume();

    // Returns true if banner ads should be shown
    public boolean shouldShowBanner() {
        return showBannerAds;
    }

    public boolean isLoaded() {
        return false;
    }

    void runAdInspector() {}

    /**
     * Drops the activity reference and the listener, so any later callback reaches no listener.
     */
    void destroy() {
        this.activity = null;
        listener = Optional.empty();
    }
}
