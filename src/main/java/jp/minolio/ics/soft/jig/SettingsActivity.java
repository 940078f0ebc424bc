package jp.minolio.ics.soft.jig;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings.
 * Without fragment support, settings are presented as a single list;
 * otherwise they are grouped by the preference headers.
 */
public class SettingsActivity extends PreferenceActivity {
	private static final boolean ALWAYS_SIMPLE_PREFS = true;

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		// Returning true lets the new value be saved.
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// An index below 0 means the value is not in the entry list, and the summary is
				// cleared.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index]	: null);
			} else if (preference instanceof PreferenceCategory) {
				// Set the summary to reflect the new value.
				preference.setSummary(stringValue);
			} else {
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Show the Up button in the action bar.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// On platforms where the activity has no getFragmentManager, the single-list screen is
		// built by hand. Otherwise the headers from onBuildHeaders are used.
		try {
			getClass().getMethod("getFragmentManager");
		} catch (NoSuchMethodException e) {
			setupSimplePreferencesScreen();
		}
	}

	/**
	 * Shows the simplified, single-pane settings UI.
	 */
	private void setupSimplePreferencesScreen() {
		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		// Add the simplified preferences
		addPreferencesFromResource( R.xml.pref_speedlimit);
		// Categories are appended before each group's XML so the single list shows the same
		// grouping as the header pane.
		PreferenceCategory fakeHeader1 = new PreferenceCategory(this);
		fakeHeader1.setTitle( R.string.pref_ave1speedlimit_header );
		getPreferenceScreen().addPreference( fakeHeader1 );
		addPreferencesFromResource(R.xml.pref_ave1speedlimit);
		PreferenceCategory fakeHeader2 = new PreferenceCategory(this);
		fakeHeader2.setTitle( R.string.pref_ave2speedlimit_header);
		getPreferenceScreen().addPreference( fakeHeader2 );
		addPreferencesFromResource(R.xml.pref_ave2speedlimit);
		PreferenceCategory fakeHeader3 = new PreferenceCategory(this);
		fakeHeader3.setTitle( R.string.pref_ave3speedlimit_header);
		getPreferenceScreen().addPreference( fakeHeader3 );
		addPreferencesFromResource(R.xml.pref_ave3speedlimit);

		// Bind the summaries of EditText/List/Dialog/Ringtone preferences to
		// their values. When their values change, their summaries are updated
		// to reflect the new value.
		bindPreferenceSummaryToValue(findPreference("pref_speedlimit"));
		// Keys must exist in the loaded XML, or findPreference returns null. They must also match
		// the keys CalcSpeedService reads.
		bindPreferenceSummaryToValue(findPreference("pref_ave1lasttime"));
		bindPreferenceSummaryToValue(findPreference("pref_ave1speedlimit"));
		bindPreferenceSummaryToValue(findPreference("pref_ave2lasttime"));
		bindPreferenceSummaryToValue(findPreference("pref_ave2speedlimit"));
		bindPreferenceSummaryToValue(findPreference("pref_ave3lasttime"));
		bindPreferenceSummaryToValue(findPreference("pref_ave3speedlimit"));
	}

	/** {@inheritDoc} */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		// Each header names one of the public static fragments below, which the system can then
		// recreate by class name.
		loadHeadersFromResource( R.xml.pref_headers, target);
	}

	/**
	 * Binds a preference's summary to its value.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange( preference, 
				PreferenceManager.getDefaultSharedPreferences(preference.getContext())
							.getString(preference.getKey(), ""));
	}

	/**
	 * This fragment shows the speed limit preferences only. It is used with
	 * the preference headers.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SpeedLimitPreferenceFragment extends PreferenceFragment {
		/**
		 * Kept public static so the framework can instantiate it with its no-argument constructor.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_speedlimit);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value.
			bindPreferenceSummaryToValue(findPreference("pref_speedlimit"));
		}
	}

	/**
	 * This fragment shows the first average speed limit preferences only. It
	 * is used with the preference headers.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class Ave1SpeedLimitPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_ave1speedlimit);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value.
			bindPreferenceSummaryToValue(findPreference("pref_ave1lasttime"));
			bindPreferenceSummaryToValue(findPreference("pref_ave1speedlimit"));
		}
	}

	/**
	 * This fragment shows the second average speed limit preferences only. It
	 * is used with the preference headers.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class Ave2SpeedLimitPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_ave2speedlimit);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value.
			bindPreferenceSummaryToValue(findPreference("pref_ave2lasttime"));
			bindPreferenceSummaryToValue(findPreference("pref_ave2speedlimit"));
		}
	}

	/**
	 * This fragment shows the third average speed limit preferences only. It
	 * is used with the preference headers.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class Ave3SpeedLimitPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_ave3speedlimit);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value.
			bindPreferenceSummaryToValue(findPreference("pref_ave3lasttime"));
			bindPreferenceSummaryToValue(findPreference("pref_ave3speedlimit"));
		}
	}
}
