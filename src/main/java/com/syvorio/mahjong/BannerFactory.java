/*
 * Picks the banner for an activity: a banner that shows nothing unless the store's feature set has
 * LIMITED_ADS, otherwise an AdBanner.
 */
package com.syvorio.mahjong;

import android.app.Activity;

import app.util.FeatureSet;

public abstract class BannerFactory {

    public static BannerAdBase create(Activity activity, BannerAdBase.BannerListener listener) {
        StoreManager storeManager = StoreManager.getInstance(activity);
        // Without LIMITED_ADS, the NoOpBanner's shouldShowBanner always returns false and its
        // interstitial, pause and resume calls do nothing.
        if (!storeManager.getFeatures().contains(FeatureSet.Feature.LIMITED_ADS))
            return new BannerAdBase.NoOpBanner(activity, listener);

        activity.getResources().getConfiguration().getLocales().get(0);

        return new AdBanner(activity, listener);
    }
}
