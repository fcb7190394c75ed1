/*
 * Acts as a pass-through launch screen: it opens onboarding only while the stored launch flag is
 * unset, then always finishes itself.
 */
package com.syvorio.mahjong;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityLinkLaunch extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Open onboarding screen
		if(!AppConfig.LaunchPrefs.isDone()) {
			// The flag is set before onboarding starts, so later launches skip it even when
			// onboarding is abandoned.
			AppConfig.LaunchPrefs.setDone(true);

			// Show onboarding screen
			var intent = new Intent(this, ActivityOnboarding.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		// Finish this activity
		finish();
	}

}
