/*
 * Robolectric tests of SettingsActivity. Each header's fragment is opened in its own activity
 * instance to check the preference keys it shows, that text values appear as summaries and are
 * stored, and that the action bar's up button leads back to LocationTestActivity.
 */
package jp.minolio.ics.soft.jig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Opens a fresh SettingsActivity that shows the named fragment directly, and returns the first
	 * fragment in its fragment manager.
	 */
	private PreferenceFragment open(String fragment) {
		Intent intent = new Intent(app, SettingsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	@Test
	public void headersOpenGroupsThatShowAndStoreTheValues() {
		// Stored before any screen is built, so the summary check below has a non-default value to
		// match.
		prefs.edit().putString("pref_ave1lasttime", "90").commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Four headers, whose fragments together must hold exactly the eleven keys listed below.
		assertEquals(4, activity.getListAdapter().getCount());

		// every header's group shows its stored values as summaries, under the service's keys
		TreeSet<String> keys = new TreeSet<String>();
		List<EditTextPreference> texts = new ArrayList<EditTextPreference>();
		for (PreferenceActivity.Header header : activity.getHeaders()) {
			PreferenceScreen screen = open(header.fragment).getPreferenceScreen();
			for (int i = 0; i < screen.getPreferenceCount(); i++) {
				Preference p = screen.getPreference(i);
				keys.add(p.getKey());
				if (p instanceof EditTextPreference) {
					assertEquals(prefs.getString(p.getKey(), null), p.getSummary());
					texts.add((EditTextPreference) p);
				}
			}
		}
		assertEquals(new TreeSet<String>(Arrays.asList("pref_speedlimit_enable", "pref_speedlimit",
				"pref_ave1speedlimit_enable", "pref_ave1lasttime", "pref_ave1speedlimit",
				"pref_ave2speedlimit_enable", "pref_ave2lasttime", "pref_ave2speedlimit",
				"pref_ave3speedlimit_enable", "pref_ave3lasttime", "pref_ave3speedlimit")), keys);
		assertEquals("90", prefs.getString("pref_ave1lasttime", null));
		// The test never writes this key, so the 120 stored here must come from opening the
		// groups.
		assertEquals("120", prefs.getString("pref_ave2lasttime", null));

		// entered as the dialog enters it
		EditTextPreference speedlimit = texts.get(0);
		// A true return means the listener accepts 80; setText then stores it the way the dialog
		// does, and the summary must follow.
		assertTrue(speedlimit.getOnPreferenceChangeListener().onPreferenceChange(speedlimit, "80"));
		speedlimit.setText("80");
		assertEquals("80", speedlimit.getSummary());
		assertEquals("80", prefs.getString("pref_speedlimit", null));
	}

	@Test
	public void upReturnsToLocationTestActivity() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// NavUtils throws when the manifest names no parent
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		Intent up = NavUtils.getParentActivityIntent(activity);
		assertEquals(LocationTestActivity.class.getName(), up.getComponent().getClassName());
	}
}
