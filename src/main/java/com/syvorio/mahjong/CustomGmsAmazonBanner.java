/*
 * Adapts an Amazon banner ad into a Google Mobile Ads custom-event banner. requestBannerAd
 * registers the app key once per instance and reuses or lazily builds a single AdLayout sized from
 * dimension resources. It then attaches a listener that turns Amazon callbacks into
 * CustomEventBannerListener calls, and starts a load with geo-location targeting. The layout stays
 * in a field across requests until onDestroy destroys and clears it, so the next request builds a
 * new one.
 */
package com.syvorio.mahjong;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.syvorio.shisen_sho_free.R;

import d.d.a.o;

/** Implements Custom events - Banner ads */
public class CustomGmsAmazonBanner implements CustomEventBanner {
    /** SDK initialized */
    private boolean sdkInitialized = false;

    /** Ad layout */
    private AdLayout adLayout = null;

    /** Targeting options */
    private final AdTargetingOptions targetingOptions = new AdTargetingOptions();

    /**
     * Creates an ad layout.
     * @param context Context
     * @return Ad layout
     */
    private AdLayout getAdLayout(final Context context) {
        // Only the first call on an instance creates the layout; later calls return the stored
        // one, so its size and layout params are fixed on first creation.
        if (null == this.adLayout) {
            //  Create ad layout
            final Resources resources = context.getResources();
            // The frame's pixel width and height come from dimension resources, while the ad size
            // passed to AdLayout is set separately on the next line.
            final int width = resources.getDimensionPixelSize(R.dimen.adBannerWidth);
            final int height = resources.getDimensionPixelSize(R.dimen.adBannerHeight);
            this.adLayout = new AdLayout(context, AdSize.SIZE_320x50);

            //  Set layout
            final FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.CENTER);
            // Layout params are set once here, and the layout view is later handed to the
            // mediation listener as the banner itself.
            this.adLayout.setLayoutParams(layoutParams);
        }

        return this.adLayout;
    }

    /**
     * SDK initialization.
     */
    private void initSdk() {
        // The flag is set before the registration calls, so they run at most once per adapter
        // instance, even across repeated requests.
        if (!this.sdkInitialized) {
            this.sdkInitialized = true;

            // Initialize ads SDK
            AdRegistration.setAppKey(AdKeys.AMAZON.getKey());

            //  Disable testing
            AdRegistration.enableTesting(false);

            //  Disable logging
            AdRegistration.enableLogging(false);
        }
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.ads.mediation.customevent.CustomEvent#onPause()
     */
    @Override
    public void onPause() {
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.ads.mediation.customevent.CustomEvent#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The destroyed layout is nulled so that getAdLayout builds a fresh one on the next
        // request instead of returning a destroyed view.
        if (null != this.adLayout) {
            this.adLayout.destroy();
            this.adLayout = null;
        }
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.ads.mediation.customevent.CustomEvent#onResume()
     */
    @Override
    public void onResume() {
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.ads.mediation.customevent.CustomEventBanner#requestBannerAd(android.content.Context, com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener, java.lang.String, com.google.android.gms.ads.AdSize, com.google.android.gms.ads.mediation.MediationAdRequest, android.os.Bundle)
     */
    @Override
    public void requestBannerAd(final Context context,
                                final CustomEventBannerListener listener,
                                final String serverParam,
                                final com.google.android.gms.ads.AdSize adSize,
                                final MediationAdRequest request,
                                final Bundle bundle) {
        //  Init SDK
        initSdk();

        //  Create ad layout
        this.adLayout = getAdLayout(context);
        // Each request replaces the layout's listener, so callbacks go to the mediation listener
        // passed with the latest request.
        this.adLayout.setListener(new AdListener() {
            @Override
            public void onAdLoaded(final Ad ad, final AdProperties adProperties) {
                // The loaded banner passed on is the stored layout field, not the Ad argument.
                listener.onAdLoaded(adLayout);
            }

            @Override
            public void onAdFailedToLoad(final Ad ad, final AdError error) {
                // Starts as the internal-error code, which stays in place for INTERNAL_ERROR and
                // for any code not matched below.
                int code = AdRequest.ERROR_CODE_INTERNAL_ERROR;

                // For example, NETWORK_TIMEOUT falls through to the NETWORK_ERROR case and yields
                // AdRequest.ERROR_CODE_NETWORK_ERROR.
                switch (error.getCode()) {
                    case NETWORK_ERROR:
                    case NETWORK_TIMEOUT:
                        code = AdRequest.ERROR_CODE_NETWORK_ERROR;
                        break;

                    case NO_FILL:
                        code = AdRequest.ERROR_CODE_NO_FILL;
                        break;

                    case REQUEST_ERROR:
                        code = AdRequest.ERROR_CODE_INVALID_REQUEST;
                        break;

                    case INTERNAL_ERROR:
                    default:
                        break;
                }

                // The domain string "AmazonBanner" marks the source of the error; the Amazon
                // message goes through o.e first.
                listener.onAdFailedToLoad(new com.google.android.gms.ads.AdError(code, o.e(error.getMessage()), "AmazonBanner"));
            }

            @Override
            public void onAdExpanded(final Ad ad) {
                // An expansion forwards two listener calls, always in this order.
                listener.p();
                listener.t();
            }

            @Override
            public void onAdCollapsed(final Ad ad) {
                listener.r();
            }

            // Dismissal forwards nothing here, unlike the interstitial adapter, which forwards it
            // like a collapse.
            @Override
            public void onAdDismissed(final Ad ad) {
            }
        });

        //  Enable geo location targeting
        this.targetingOptions.enableGeoLocation(true);

        //  Send request to server
        this.adLayout.loadAd(this.targetingOptions);
    }
}
