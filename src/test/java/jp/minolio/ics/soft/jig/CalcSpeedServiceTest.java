/*
 * Robolectric tests of CalcSpeedService that feed simulated fixes through the shadow
 * LocationManager, advance the main looper clock and read the notification it posts. They cover
 * the averaging windows and their placeholders, window lengths taken from preferences, the choice
 * between competing fixes, and cleanup on destroy.
 */
package jp.minolio.ics.soft.jig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CalcSpeedServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager =
			(LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private final NotificationManager notificationManager =
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Base timestamp for the simulated fixes; JUnit builds a new test instance for each test, so
	 * each test gets its own base.
	 */
	private final long start = System.currentTimeMillis();

	private ServiceController<CalcSpeedService> startService() {
		// Runs onCreate and then one start command with flags 0 and start id 1, as the system does
		// after startService.
		return Robolectric.buildService(CalcSpeedService.class).create().startCommand(0, 1);
	}

	private static Location fix(String provider, int second, float accuracy) {
		Location res = new Location(provider);
		// 0.0001° north each second at 11.11 m/s: 40.0 km/h
		res.setLatitude(35 + 0.0001 * second);
		res.setLongitude(139);
		res.setSpeed(11.11f);
		res.setAccuracy(accuracy);
		return res;
	}

	/** Sends a GPS fix each second for the given number of seconds. */
	private void drive(int seconds) {
		for (int second = 0; second < seconds; second++) {
			Location l = fix(LocationManager.GPS_PROVIDER, second, 5);
			// Fix times are 1000 ms apart, matching the one-second looper advance below, so
			// elapsed time and distance both fit the 40.0 km/h pace.
			l.setTime(start + second * 1000L);
			shadowOf(locationManager).simulateLocation(l);
			// Advances the paused main looper by one second, so anything posted to it for that
			// span runs before the next fix arrives.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	private Notification notification() {
		return shadowOf(notificationManager).getNotification(0);
	}

	private String text() {
		return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void showsCurrentAndFullWindowAverages() {
		startService();
		// 65 one-second fixes fill the 60-second window but neither the 120-second nor the
		// 180-second one, which therefore show -.-.
		drive(65);
		assertEquals("Average speed (GPS)",
				notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("now/60/120/180sec:40.0/40.0/-.-/-.- km/h", text());
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	@Test
	public void standingStillAveragesZero() {
		startService();
		// at 35.54° the cosine of two identical points rounds above 1
		Location l = fix(LocationManager.GPS_PROVIDER, 0, 5);
		l.setLatitude(35.54);
		l.setSpeed(0);
		shadowOf(locationManager).simulateLocation(l);
		// Only one fix is sent, yet after 61 idle seconds the 60-second window is expected to be
		// full and to average 0.0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("now/60/120/180sec:0.0/0.0/-.-/-.- km/h", text());
	}

	@Test
	public void textBeforeAnyFixAndWhileNoWindowIsFull() {
		startService();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("計測中…", text());
		// Four fixes fill no window, so the text switches to the current speed plus a 3-second
		// average instead of the window list.
		drive(4);
		assertEquals("Speed: 40.0 km/h(now), 40.0 km/h (last 3sec ave.)", text());
	}

	@Test
	public void windowsFollowStoredPreferences() {
		// Written and committed before the service starts, so the first window becomes 10 seconds
		// and the second is left out of the text; 13 fixes then fill only the 10-second window.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_ave1lasttime", "10")
				.putBoolean("pref_ave2speedlimit_enable", false)
				.commit();
		startService();
		drive(13);
		assertEquals("now/10/180sec:40.0/40.0/-.- km/h", text());
	}

	@Test
	public void keepsTheBetterFix() {
		CalcSpeedService service = startService().get();
		Location gps = fix(LocationManager.GPS_PROVIDER, 10, 5);
		gps.setTime(start);
		service.onLocationChanged(gps);
		// older, less accurate, another provider, within its own accuracy radius: ignored
		Location net = fix(LocationManager.NETWORK_PROVIDER, 9, 50);
		net.setTime(start - 1000);
		service.onLocationChanged(net);
		assertSame(gps, service.nowLoc);
		// newer and as accurate: taken
		net.setTime(start + 1000);
		net.setAccuracy(5);
		service.onLocationChanged(net);
		assertSame(net, service.nowLoc);
	}

	@Test
	public void stopEndsMeasuring() {
		ServiceController<CalcSpeedService> controller = startService();
		// A second start command must not register a second listener on either provider.
		controller.startCommand(0, 2);
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		drive(3);
		controller.destroy();
		assertNull(notification());
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
		// After destroy the listLocSec queue is empty, and three more idle seconds bring no
		// notification back.
		assertEquals(0, controller.get().listLocSec.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(notification());
	}
}
