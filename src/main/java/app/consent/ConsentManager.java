/*
 * Consent depends only on whether a preference exists under KEY. requestConsent reports on the
 * main thread whether consent is still required and marks the ConsentInfo ready. showConsentForm
 * stores "granted" or "denied" through answer, after which shouldRequestConsent,
 * canShowConsentDialog and getConsentStatus all give their answered results. Cancelling the dialog
 * stores nothing.
 */
package app.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.syvorio.mahjong.R;

import java.util.function.Consumer;

import app.store.PreferenceDefaults;

/**
 * Asks the user for consent to personalised content and keeps the answer in the app's
 * preferences. No consent service is involved: consent is required while no answer is stored,
 * and the form is a plain dialog that stores the answer.
 */
public final class ConsentManager {
    private static final String KEY = "consentAnswer";
    private static volatile ConsentManager instance;

    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConsentInfo info = new ConsentInfo();

    /**
     * REQUIRED while no answer is stored; CANNOT_REQUEST once the user has answered, since the
     * question is not asked again.
     */
    public enum Status { REQUIRED, CANNOT_REQUEST }

    /** What is known of the consent: ready once a request has been answered in this process. */
    public static final class ConsentInfo {
        /**
         * Set only inside the posted callback of requestConsent; it is volatile so that a reader
         * on another thread sees the change.
         */
        private volatile boolean ready = false;

        public boolean isReady() {
            return ready;
        }
    }

    private ConsentManager(Context context) {
        // The application context is kept, so the singleton holds no activity.
        prefs = PreferenceDefaults.getPreferences(context.getApplicationContext());
    }

    /**
     * The context matters only on the first call; later calls return the same instance whatever
     * they pass.
     */
    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConsentManager.class) {
                if (instance == null) instance = new ConsentManager(context);
            }
        }
        return instance;
    }

    public boolean shouldRequestConsent() {
        return !prefs.contains(KEY);
    }

    public ConsentInfo getConsentInfo() {
        return info;
    }

    public boolean canShowConsentDialog() {
        return shouldRequestConsent();
    }

    /**
     * Answers on the main thread whether consent is still required.
     */
    public void requestConsent(Activity activity, Consumer<Boolean> required) {
        // Posted even when called on the main thread, so the callback always runs after this
        // method returns.
        handler.post(() -> {
            info.ready = true;
            required.accept(shouldRequestConsent());
        });
    }

    /**
     * Shows the consent form. The callback gets true when the form was closed without an answer.
     */
    public void showConsentForm(Activity activity, Consumer<Boolean> dismissed) {
        // Back or a touch outside cancels the dialog, which reports true and stores nothing, so
        // the next check still asks for consent.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_form_title)
                .setMessage(R.string.consent_form_body)
                .setPositiveButton(R.string.consent_form_accept, (d, w) -> answer("granted", dismissed))
                .setNegativeButton(R.string.consent_form_decline, (d, w) -> answer("denied", dismissed))
                .setOnCancelListener(d -> dismissed.accept(true))
                .show();
    }

    private void answer(String value, Consumer<Boolean> dismissed) {
        // SharedPreferences updates its memory at once, so shouldRequestConsent is already false
        // when the callback runs, although the disk write happens in the background.
        prefs.edit().putString(KEY, value).apply();
        dismissed.accept(false);
    }

    public Status getConsentStatus() {
        return shouldRequestConsent() ? Status.REQUIRED : Status.CANNOT_REQUEST;
    }

    /**
     * @return the stored answer: "granted", "denied" or "unknown"
     */
    public String getCmpStatus() {
        return prefs.getString(KEY, "unknown");
    }
}
