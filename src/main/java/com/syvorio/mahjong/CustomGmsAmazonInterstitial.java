/*
 * Adapts an Amazon interstitial ad into a Google Mobile Ads custom-event interstitial.
 * requestInterstitialAd registers the app key once per instance, creates a new InterstitialAd for
 * every request, wires a listener that forwards Amazon callbacks to the mediation listener, and
 * starts a load with geo-location targeting. showInterstitial displays whichever ad the last
 * request created. onDestroy detaches the listener and drops the ad, after which showInterstitial
 * does nothing until another request. Amazon error codes map to AdRequest codes as in the banner
 * adapter.
 */
package com.syvorio.mahjong;

import android.content.Context;
import android.os.Bundle;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import d.d.a.o;

/** Implements Custom events - Interstitial ads */
public class CustomGmsAmazonInterstitial implements CustomEventInterstitial {
    /** SDK initialized */
    private boolean sdkInitialized = false;

    /** Interstitial ad */
    private InterstitialAd interstitialAd = null;

    /** Targeting options */
    private final AdTargetingOptions targetingOptions = new AdTargetingOptions();

    /**
     * SDK initialization.
     * @param context Context
     */
    private void initSdk(final Context context) {
        // The flag is set before the registration calls, so they run at most once per adapter
        // instance; the context argument is not used.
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
     * @see com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial#onResume()
     */
    @Override
    public void onResume() {
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial#onPause()
     */
    @Override
    public void onPause() {
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Removing the listener stops late Amazon callbacks from reaching the mediation listener;
        // nulling the field turns showInterstitial into a no-op.
        if (null != this.interstitialAd) {
            this.interstitialAd.setListener(null);
            this.interstitialAd = null;
        }
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial#requestInterstitialAd(android.content.Context, com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener, java.lang.String, com.google.android.gms.ads.mediation.MediationAdRequest, android.os.Bundle)
     */
    @Override
    public void requestInterstitialAd(final Context context,
                                      final CustomEventInterstitialListener listener,
                                      final String serverParam,
                                      final MediationAdRequest request,
                                      final Bundle bundle) {
        //  Init SDK
        initSdk(context);

        //  Create interstitial ad
        this.interstitialAd = new InterstitialAd(context);

        // A new ad object is created each request, so the listener captures only the mediation
        // listener passed with this request.
        this.interstitialAd.setListener(new AdListener() {
            @Override
            public void onAdLoaded(final Ad ad, final AdProperties adProperties) {
                // Success is reported without a view, since the ad is displayed later through
                // showInterstitial.
                listener.l();
            }

            @Override
            public void onAdFailedToLoad(final Ad ad, final AdError error) {
                // The internal-error code is kept for INTERNAL_ERROR and any unmatched code.
                int code = AdRequest.ERROR_CODE_INTERNAL_ERROR;

                // For example, REQUEST_ERROR maps to AdRequest.ERROR_CODE_INVALID_REQUEST and
                // NO_FILL to ERROR_CODE_NO_FILL.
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

                // The domain "AmazonInterstitial" tags the error's source, and the Amazon message
                // goes through o.e.
                listener.onAdFailedToLoad(new com.google.android.gms.ads.AdError(code, o.e(error.getMessage()), "AmazonInterstitial"));
            }

            @Override
            public void onAdExpanded(final Ad ad) {
                // An expansion forwards two listener calls, always in this order.
                listener.p();
                listener.t();
            }

            @Override
            public void onAdCollapsed(final Ad ad) {
                // Collapse and dismissal both forward the same single listener call.
                listener.r();
            }

            @Override
            public void onAdDismissed(final Ad ad) {
                listener.r();
            }
        });

        //  Enable geo location targeting
        this.targetingOptions.enableGeoLocation(true);

        //  Send request to server
        this.interstitialAd.loadAd(this.targetingOptions);
    }

    /* (non-Javadoc)
     * @see com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial#showInterstitial()
     */
    @Override
    public void showInterstitial() {
        // Before any request or after onDestroy the field is null and nothing is shown.
        if (null != this.interstitialAd) {
            this.interstitialAd.showAd();
        }
    }
}
