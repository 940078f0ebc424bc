/*
 * Checks that LocationTestActivity is the package's only launcher activity, and that each of its
 * buttons sends the intent its click handler builds, read back from the ShadowActivity queues.
 */
package jp.minolio.ics.soft.jig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationTestActivityTest {

	@Test
	public void launcherStartsStopsServiceAndOpensSettings() {
		// Limiting the query to this package keeps the launchers of other installed apps out of
		// the count.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		assertEquals(1, launchers.size());
		assertEquals(LocationTestActivity.class.getName(), launchers.get(0).activityInfo.name);

		// setup runs create, start and resume, so the layout is inflated before the buttons are
		// looked up.
		Activity activity = Robolectric.buildActivity(LocationTestActivity.class, main).setup().get();
		ShadowActivity shadow = shadowOf(activity);

		activity.findViewById(R.id.button_start).performClick();
		assertEquals(CalcSpeedService.class.getName(),
				shadow.getNextStartedService().getComponent().getClassName());
		// getNextStartedService and getNextStoppedService each take from their own queue, so one
		// start and then one stop are checked in order.
		activity.findViewById(R.id.button_stop).performClick();
		assertEquals(CalcSpeedService.class.getName(),
				shadow.getNextStoppedService().getComponent().getClassName());
		activity.findViewById(R.id.button_settings).performClick();
		assertEquals(SettingsActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
