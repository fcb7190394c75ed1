/*
 * Drives a first-run sequence: a consent request, an optional consent prompt and form, a terms
 * dialog, and then the opening menu. Each step is stored as a ScheduledTask in one field and run
 * later by a main-looper handler. Steps are posted only while the activity is resumed: onResume
 * reposts the runnable and onPause clears the handler. Consent callbacks and dialog results all
 * re-enter through scheduleTask, so at most one step is waiting. The waiting step, or an
 * unanswered consent call, is saved and restored when the activity is recreated, and completion
 * waits briefly for billing to connect.
 */
package com.syvorio.mahjong;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import app.dialogs.AlertDialogFragment;
import app.dialogs.StyledDialogFragment.DialogListener;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.consent.ConsentManager;
import app.store.PreferenceDefaults;
import app.util.TimeUtils;

public final class ActivityOnboarding
		extends AppCompatActivity
		implements DialogListener {

	// Dialog request codes
	private static final int CODE_PERMISSIONS_DIALOG = 26;
	private static final int CODE_TOS_DIALOG = 27;
	private static final int CODE_CONSENT_DIALOG = 28;

	private SharedPreferences prefs;
	private ConsentManager consentManager;

	private View container;
	private View card;

	// Associate the handler with the main looper.
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * While this is false, scheduleTaskDelayed stores the task without posting it, and onResume
	 * later posts the runnable to run it.
	 */
	private boolean resumed = false;

	// Runs the scheduled task.
	private final Runnable taskRunnable = this::runScheduledTask;

	// Next task to run.
	private volatile ScheduledTask scheduledTask = null;

	/**
	 * These two flags are set while a consent call is outstanding, so that onSaveInstanceState can
	 * save the matching step when no task is queued and a recreated activity repeats the call.
	 */
	private boolean consentRequestPending = false;
	private boolean consentFormPending = false;
	/**
	 * Starts at Long.MAX_VALUE and is reset on resume and on dialog answers; tryComplete measures
	 * the time since it to decide whether to keep waiting for billing.
	 */
	private long lastActiveTime = Long.MAX_VALUE;

	private void bindViews() {

		container	= findViewById(R.id.main_group);

		// Style the card
		setupCard(container);

	}

	private void initialize() {

	}

	private void setupCard(View parent) {

		// Returns early when the layout lacks the group, and card is then left unset.
		if(parent == null) { return; }
		this.card = parent.findViewById(R.id.rounded_card);

		ThemeManager.Theme colors = ThemeManager.INSTANCE.getCurrentTheme();
		RoundedCardDrawable bg = new RoundedCardDrawable(this).setStyle(RoundedCardDrawable.Style.REGULAR)
				.setFillColor(colors.cardBackground).setBorderColor(colors.cardBorder)
				.setShadowColor(Color.argb(0x1F, 0x00, 0x00, 0x00)) // 1/8 black
				.setCornerRadius(16.f).setShadowRadius(0x10);
		this.card.setBackground(bg);

		var text = (TextView) this.card.findViewById(R.id.text);
		text.setTextColor(colors.cardText);

		// Hide the card
		this.card.setAlpha(0.f);
		// The alpha was zeroed just before, so showCard does not take its early return and fades
		// the card in over 150 ms.
		showCard();

	}

	private void showCard() {

		var card = this.card;
		// Skips only when the card is both visible and not transparent; a visible card at alpha 0
		// is faded in again.
		if(card.getAlpha() != 0.f
				&& card.getVisibility() == View.VISIBLE) { return; }
		card.setVisibility(View.VISIBLE);
		card.animate().setDuration(150).alpha(1.f);

	}

	private void hideCard() {
		card.animate().setDuration(50).alpha(0.f);
	}

	private boolean isTosPending() {
		// A missing key reads as false, so the terms stay pending until completeOnboarding writes
		// the flag.
		return !prefs.getBoolean("tosAgreedX", false);
	}

	private void checkConsent() {
		if(consentManager.shouldRequestConsent()) {
			startConsentFlow();
		} else {
			continueFlow();
		}
	}

	private void continueFlow() {
		if(isTosPending()) {
			showTosDialog();
		} else {
			tryComplete();
		}
	}

	/**
	 * Completes at once if billing is connected. Otherwise, while
	 * TimeUtils.elapsedSince(lastActiveTime) is at most 0.33, it re-queues itself every 250 ms,
	 * and once past that it completes without billing.
	 */
	private void tryComplete() {
		// Complete once ready
		if(app.billing.BillingManager.getInstance(this).isConnected()) {
			completeOnboarding();
			return;
		}

		// Wait more while the last activity is recent
		if(TimeUtils.elapsedSince(lastActiveTime) <= 0.33f) {
			scheduleTask(ScheduledTask.CompleteOnboarding);
			return;
		}

		// Then complete anyway
		completeOnboarding();
	}

	private void completeOnboarding() {
		// Hide the card
		hideCard();

		// Mark tos page as agreed
		if(isTosPending()) {
			prefs.edit().putBoolean("tosAgreedX", true).apply();
		}

		// Enable analytics collection
		FirebaseAnalytics fa = FirebaseAnalytics.getInstance(this);
		// Within this activity, collection is switched on only here, after the consent and terms
		// steps have run.
		fa.setAnalyticsCollectionEnabled(true);

		// Open the menu
		Intent intent = new Intent(this, ActivityOpeningMenu.class);
		startActivity(intent);

		// Disable the transition animation
		overridePendingTransition(0, 0);

		// Destroy this activity
		finish();
	}

	private void startConsentFlow() {

		// Request consent
		startConsentRequest();
	}

	// Shows a dialog asking whether to open the consent form.
	private void showConsentDialog() {
		// Goes on to the terms, or to completion, when consent info is not ready or the dialog may
		// not be shown.
		if(!consentManager.getConsentInfo().isReady()
				|| !consentManager.canShowConsentDialog()) {
			continueFlow();
			return;
		}

		// Create the dialog
		AlertDialogFragment fragment = new AlertDialogFragment.Builder(
				CODE_CONSENT_DIALOG)
				.setHeader(R.string.consent_header)
				.setBody(R.string.consent_body)
				.setPositiveButton(R.string.consent_positive)
				.setNegativeButton(R.string.consent_negative)
				.setDelaySeconds(6.f)
				.build();

		fragment.setSuppressImmersive(true);

		// Show the dialog
		fragment.show(getSupportFragmentManager(), "dialog");
	}

	private void showTosDialog() {

		AlertDialogFragment fragment = new AlertDialogFragment.Builder(
				CODE_TOS_DIALOG)
				.setCancelable(true)
				.setAccentPositive(true)
				.setDelaySeconds(5.f)
				.setHeader(R.string.onboarding_terms_header)
				.setBody(R.string.onboarding_terms_body)
				.setPositiveButton(R.string.onboarding_terms_positive)
				.build();

		fragment.setSuppressImmersive(true);

		// Show the dialog
		fragment.show(getSupportFragmentManager(), "dialog");
	}

	private void startConsentRequest() {

		// If the activity is recreated before the callback arrives, this flag makes
		// onSaveInstanceState store ConsentRequired, so the request is made again.
		consentRequestPending = true;
		consentManager.requestConsent(this,
				result -> onConsentRequiredResult(result));
	}

	/**
	 * Both outcomes go through the scheduler, so a callback that arrives while paused waits for
	 * onResume. ContinueOnboarding leads to showConsentDialog, and ConsentNotRequired goes on to
	 * the terms.
	 */
	private void onConsentRequiredResult(Boolean consentRequired) {

		consentRequestPending = false;
		if(consentRequired) {
			scheduleTask(ScheduledTask.ContinueOnboarding);
		} else {
			scheduleTask(ScheduledTask.ConsentNotRequired);
		}
	}

	private void requestConsentForm() {

		consentFormPending = true;
		consentManager.showConsentForm(this,
				result -> onConsentFormResult(result));
	}

	private void onConsentFormResult(Boolean dismissed) {
		consentFormPending = false;

		// A dismissed form leads back to the consent dialog through ContinueOnboarding; any other
		// result goes on to the terms.
		if(dismissed) {
			scheduleTask(ScheduledTask.ContinueOnboarding);
		} else {
			scheduleTask(ScheduledTask.ConsentNotRequired);
		}

	}

	private void runScheduledTask() {
		// Removing callbacks first drops duplicate posts, such as the extra one from onResume. The
		// field is cleared before the switch so that a step which schedules a new task does not
		// have it erased.
		handler.removeCallbacks(taskRunnable);

		// The field is null after a task has run, or when a saved name matched no constant.
		if(scheduledTask == null) { return; }
		ScheduledTask task = scheduledTask;
		scheduledTask = null;

		switch(task) {
		case Initial:
			checkConsent();
			break;
		case ConsentNotRequired:
			continueFlow();
			break;
		case ConsentRequired:
			startConsentFlow();
			break;
		case ShowConsentForm:
			requestConsentForm();
			break;
		case ContinueOnboarding:
			showConsentDialog();
			break;
		case CompleteOnboarding:
			tryComplete();
			break;
		}
	}

	private void scheduleTask(ScheduledTask task) {
		// Every ordinary step runs 250 ms after it is scheduled.
		scheduleTaskDelayed(task, 250L);
	}

	private void scheduleTaskDelayed(ScheduledTask task, long delayMs) {

		// Remove existing processing
		handler.removeCallbacks(taskRunnable);

		// Save task as scheduled
		scheduledTask = task;

		// Do the task soon
		if(resumed) {
			handler.postDelayed(taskRunnable, delayMs);
		}
	}

	// Describes a task to perform next, somewhere in the future.
	private enum ScheduledTask {
		Initial,
		// Request consent
		ConsentRequired,
		// Show the consent form
		ShowConsentForm,
		// Continue without a consent request
		ConsentNotRequired,
		// Continue the onboarding flow
		ContinueOnboarding,
		// Complete onboarding
		CompleteOnboarding;

		/**
		 * Returns null for an unknown name instead of throwing, so a bad saved value leaves
		 * nothing to run.
		 */
		static ScheduledTask fromName(String name) {
			try { return ScheduledTask.valueOf(name); }
			catch(IllegalArgumentException ignored) { return null; }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onboarding);
		getWindow().setBackgroundDrawableResource(R.color.splash_background);

		// Assign window properties
		var window = getWindow();
		// Lets the content draw behind the system bars.
		WindowCompat.setDecorFitsSystemWindows(window, false);

		// Read the preferences for this app
		prefs = PreferenceDefaults.getPreferences(this);

		// Create the consent manager
		consentManager = ConsentManager.getInstance(this);

		// Initialize analytics
		FirebaseAnalytics.getInstance(this);

		// Set default schedule task
		scheduledTask = ScheduledTask.Initial;

		// Restore scheduled task
		if(savedInstanceState != null) {
			var saved = savedInstanceState.getString("ScheduledTask");
			// A saved state without the key leaves no task, so the restored activity waits for a
			// callback or dialog result to schedule one.
			scheduledTask = (saved != null)
					? ScheduledTask.fromName(saved) : null;
		}

		// Bind the views
		bindViews();
		initialize();
	}


	@Override protected void onStart() {
		super.onStart();
	}

	@Override protected void onResume() {
		super.onResume();

		// The post below runs whatever task was stored while the activity was paused.
		resumed = true;
		this.lastActiveTime = System.currentTimeMillis();

		// Reschedule when resumed
		handler.postDelayed(taskRunnable, 250L);
	}

	@Override protected void onPause() {
		super.onPause();

		// Clearing every callback stops steps from running in the background, while the stored
		// task itself is kept for the next resume.
		resumed = false;

		// Remove all processing when paused
		handler.removeCallbacksAndMessages(null);
	}

	@Override protected void onStop() {
		super.onStop();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
	}

	@Override protected void onSaveInstanceState(Bundle outState) {

		// Save the name of the current task
		var task = scheduledTask;

		// Otherwise save the pending consent step
		if(task != null) {
			outState.putString("ScheduledTask", task.name());
		} else if(consentRequestPending) {
			outState.putString("ScheduledTask",
					ScheduledTask.ConsentRequired.name());
		} else if(consentFormPending) {
			outState.putString("ScheduledTask",
					ScheduledTask.ShowConsentForm.name());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDialogResult(final int id, final Bundle results) {
		switch(id) {
		case CODE_CONSENT_DIALOG:
			// The "yes" key marks the positive button. The form opens after one second rather than
			// the usual 250 ms.
			if(results.containsKey("yes")) {
				scheduleTaskDelayed(
						ScheduledTask.ShowConsentForm, 1000L);
			} else {
				this.lastActiveTime = System.currentTimeMillis();
				scheduleTask(ScheduledTask.ConsentNotRequired);
			}
			break;
		case CODE_TOS_DIALOG:
			this.lastActiveTime = System.currentTimeMillis();
			scheduleTask(ScheduledTask.CompleteOnboarding);
			break;
		case CODE_PERMISSIONS_DIALOG:
			if(results.containsKey("no")) {
				finish();
			}
			this.lastActiveTime = System.currentTimeMillis();
			scheduleTask(ScheduledTask.CompleteOnboarding);
			break;
		}
	}

	@Override
	public void onDialogCreated(final int id) {

	}

	@Override
	public void onDialogCancelled(int id) {
		switch(id) {
		case CODE_CONSENT_DIALOG:
			this.lastActiveTime = System.currentTimeMillis();
			// Cancelling the consent prompt is treated like declining it, and the flow goes on to
			// the terms.
			scheduleTask(ScheduledTask.ConsentNotRequired);
			break;
		case CODE_TOS_DIALOG:
		// Leaving here neither writes tosAgreedX nor opens the menu.
		case CODE_PERMISSIONS_DIALOG:
			// Leave onboarding
			finish();
			break;
		}
	}

	@Override
	public void onDialogSettingChanged(
			final int id, final Bundle results) { }

}
