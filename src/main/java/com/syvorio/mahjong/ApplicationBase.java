package com.syvorio.mahjong;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

import app.analytics.AnalyticsTracker;
import app.billing.BaseBilling;
import app.billing.BillingManager;
import app.consent.ConsentManager;
import app.store.Entitlements;
import app.store.PreferenceDefaults;

/**
 * Application singleton that sets up preferences, the catalogue, analytics, consent and the
 * purchase listener at start-up, and reports purchases to analytics.
 */
public class ApplicationBase extends Application implements BaseBilling.PurchaseListener {

	private final String versionName = "8.8";
	private final int versionCode = 79;

	private static ApplicationBase instance = null;

	private SharedPreferences preferences;

    public AnalyticsTracker analyticsTracker;
	private ConsentManager consentManager;

	public static ApplicationBase getInstance() {
		return instance;
	}

	private void upgradeSettings() {
		// A missing "versionCode" defaults to the current code, so a fresh install runs no upgrade
		// steps. For example, a stored 50 with a current 79 runs steps 51 to 79, and a stored 79
		// runs none.
		int lastUsedVersion = preferences.getInt("versionCode", versionCode);

		// Upgrade steps shared by all builds
		for(int version = lastUsedVersion + 1; version <= versionCode; ++version) {
			// V51 removes the previously downloaded catalogue
			if (version == 51) {
				File dd = getFilesDir();
				if (dd != null) {
					File catalogueDownload = new File(dd, "catalogue.json");
					// delete() returns false when the file is absent, so this step does nothing on
					// devices that never downloaded a catalogue.
					if (catalogueDownload.delete())
						Log.i("ApplicationBase", "postUpgradeChanges: deleted legacy catalogue.json file");
				}
			}
		}

		// Build specific upgrade steps
		switch (AppConfig.edition) {
			// Each build type numbers its own steps. Only the steps above the stored version run,
			// and that version is rewritten below, so a step does not repeat on later starts.
			case MAHJONG_GENIUS:
				for(int version = lastUsedVersion + 1; version <= versionCode; ++version) {
					// Store this build's game type in the "game_type" setting
					if (version == 6)
						preferences.edit().putString("game_type", AppConfig.edition.name()).apply();

					if (version == 12) {
						// The old flag defaults to true, so users who never set it get "RANDOM".
						boolean picture_bg = preferences.getBoolean("picture_backgrounds", true);
						preferences.edit()
								.remove("picture_backgrounds")
								.putString("background", picture_bg ? "RANDOM" : "background_baize")
								.apply();
					}
				}
				break;
			case MAHJONG_OLYMPICS:
				for(int version = lastUsedVersion + 1; version <= versionCode; ++version) {
					if (version == 7)
						preferences.edit().putString("game_type", AppConfig.edition.name()).apply();
				}
				break;
			case SHISEN_SHO:
				for(int version = lastUsedVersion + 1; version <= versionCode; ++version) {
					if (version == 8)
						preferences.edit().putString("game_type", AppConfig.edition.name()).apply();
				}
				break;
			case POCKET_GENIUS:
			case POCKET_SHISEN:
			case POCKET_OLYMPICS:
			case POCKET_PRO:
				for(int version = lastUsedVersion + 1; version <= versionCode; ++version) {
					if (version == 3) {
						// Replace picture_background with the more general "background" setting
						boolean picture_bg = preferences.getBoolean("picture_backgrounds", true);
						preferences.edit()
								.remove("picture_backgrounds")
								.putString("background", picture_bg ? "RANDOM" : "background_baize")
								.apply();
					}
				}
				break;
		}

		// Record the current version if it changed
		if(versionCode != preferences.getInt("versionCode", -1))
			preferences.edit()
					.putInt("versionCode", versionCode)
					.putString("versionName", versionName)
					.apply();
	}

    @Override
	public void onPurchase(String sku, BaseBilling.Transaction tx) {
		analyticsTracker.setUserProperty("purchaser", String.valueOf(true));
		if (Entitlements.containsNoAds(sku))
			analyticsTracker.setUserProperty("has_ads", String.valueOf(false));
		analyticsTracker.logPurchase(sku, tx, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance() returns null until this point.
		instance = this;

        preferences = PreferenceDefaults.getPreferences(this);
		// Defaults are applied before the catalogue load and upgradeSettings(), because both read
		// these preferences.
		PreferenceDefaults.applyDefaults(preferences);

		// Load the catalogue, which also stores its feature settings
		AppCatalogue.getInstance(this);

        // onPurchase uses analyticsTracker without a null check, so it is created before the
        // billing listener is registered on the last line.
        analyticsTracker = AnalyticsTracker.getInstance(this);

		// Apply settings changes from earlier versions
        upgradeSettings();

        consentManager = ConsentManager.getInstance(this);

		// Listen for purchases
        BillingManager.getInstance(this).setListener(this);
	}
}
