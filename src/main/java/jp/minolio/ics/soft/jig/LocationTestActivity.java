/*
 * Launcher screen whose three button handlers each send one intent: start CalcSpeedService, stop
 * it, or open SettingsActivity.
 */
package jp.minolio.ics.soft.jig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher: starts and stops CalcSpeedService and opens SettingsActivity.
 */
public class LocationTestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_test);
	}

	public void onStartClick(View v) {
		// Starting a service that is already running creates no second instance; Android only
		// delivers another start command to it.
		startService(new Intent(this, CalcSpeedService.class));
	}

	public void onStopClick(View v) {
		stopService(new Intent(this, CalcSpeedService.class));
	}

	public void onSettingsClick(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}
}
