/*
 * Runs as a started service that keeps a best current location fix and shows ongoing-notification
 * text with the current speed and moving-average speeds. GPS and network updates arrive in
 * onLocationChanged, which keeps the preferred fix in nowLoc. fetchFunc copies nowLoc into the
 * sample queues every fetchInterval seconds. calcFunc, every calcInterval seconds, compares nowLoc
 * with the sample each window length back. Every path holds app.sync_, and only while isOngoing is
 * true do the two runnables post themselves again.
 */
package jp.minolio.ics.soft.jig;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Locale;

public class CalcSpeedService extends Service implements LocationListener {
	private final static int NOTIFICATION1 = 0;
	int calcInterval  = 1;
	/**
	 * Seconds between samples; window lengths become queue offsets by dividing by it, so a 60 s
	 * window with fetchInterval 2 looks back 30 samples.
	 */
	int fetchInterval = 1;
	/**
	 * Averaging window lengths in seconds, replaced by getPreferenceValues with only the enabled
	 * windows, in preference order.
	 */
	int [] ave = { 60, 120, 180 };
	int measureInterval = fetchInterval*0*1000;
	int maxspeed = 70;
	int [] avemax = { 50, 50, 50 };
	/**
	 * Latest accepted fix, written by onLocationChanged and read by both runnables; null until the
	 * first fix and again after onDestroy.
	 */
	volatile Location nowLoc = null;
	/**
	 * Built from the default ave (180 / 1 + 5 = 185 slots); onCreate rebuilds it with room for a
	 * longer window read from the preferences.
	 */
	SizedConcurrentLinkedQueue<Location>listLocSec = new SizedConcurrentLinkedQueue<Location>(ave[ave.length-1]/fetchInterval+5);
	/**
	 * Receives one sample out of every countFetchPerMin fetches, about one per minute.
	 */
	SizedConcurrentLinkedQueue<Location>listLocMin = new SizedConcurrentLinkedQueue<Location>(185);
	private int counterForlistLocMin = 0;
	/**
	 * 60 / 1 = 60 fetches per minute; a fetchInterval above 60 makes this 0, and the modulo in
	 * fetchFunc would then throw ArithmeticException.
	 */
	private final int countFetchPerMin = 60 / fetchInterval;
	PendingIntent contentIntent = null;
	Bitmap largeIcon = null;
	NotificationCompat.Builder builder = null;
	NotificationManager notificationManager = null;
	MainApplication app;
	private LocationManager gpsLocationManager;
	private LocationManager netLocationManager;
	boolean isOngoing = false;

	@Override
	public void onCreate() {
		{
			// Seeded from the default ave before preferences replace it, so if every window is
			// disabled the queue still gets 180 / 1 + 5 = 185 slots; enabled windows of 60 and 300
			// s give 300 / 1 + 5 = 305.
			int lastTime = ave[ave.length-1];
			getPreferenceValues();
			for (int i : ave) {
				lastTime = Math.max(lastTime, i);
			}
			listLocSec = new SizedConcurrentLinkedQueue<Location>(lastTime/fetchInterval+5);
		}
		app = (MainApplication) getApplication();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent i = new Intent(this, LocationTestActivity.class);
		contentIntent = PendingIntent.getActivity(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		largeIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
		builder = new NotificationCompat.Builder(getApplicationContext());
		isOngoing = false;
		gpsLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Both fields receive the same system service; onStartCommand registers the GPS provider
		// through one and the network provider through the other.
		netLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	private void getPreferenceValues() {
		final SharedPreferences spf;
		spf = PreferenceManager.getDefaultSharedPreferences(this);

		// A disabled overall limit leaves maxspeed 0; values are parsed base 10, so a non-numeric
		// preference string throws NumberFormatException out of onCreate.
		if (spf.getBoolean("pref_speedlimit_enable", true)) {
			String strSpeedlimit;
			strSpeedlimit = spf.getString("pref_speedlimit", "70");
			maxspeed = Integer.parseInt(strSpeedlimit, 10);
		} else {
			maxspeed = 0;
		}
		// Counting first sizes the arrays exactly; enabled windows are then packed in order, so
		// with only windows 1 and 3 on at their defaults ave = {60, 180} and avemax = {50, 50}.
		int enCnt=0;
		if (spf.getBoolean("pref_ave1speedlimit_enable", true)) {
			enCnt++;
		}
		if (spf.getBoolean("pref_ave2speedlimit_enable", true)) {
			enCnt++;
		}
		if (spf.getBoolean("pref_ave3speedlimit_enable", true)) {
			enCnt++;
		}
		if (enCnt == 0) {
			ave = new int[0];
			avemax = new int [0];
		} else {
			ave = new int [ enCnt ];
			avemax = new int [ enCnt ];
			int index = 0;
			if (spf.getBoolean("pref_ave1speedlimit_enable", true)) {
				String strAveSL1LastTime, strAveSL1SpeedLimit;
				strAveSL1LastTime   = spf.getString("pref_ave1lasttime",   "60");
				ave[index] = Integer.parseInt(strAveSL1LastTime, 10);
				strAveSL1SpeedLimit = spf.getString("pref_ave1speedlimit", "50");
				avemax[index++] = Integer.parseInt(strAveSL1SpeedLimit, 10);		
			}
			if (spf.getBoolean("pref_ave2speedlimit_enable", true)) {
				String strAveSL2LastTime, strAveSL2SpeedLimit;
				strAveSL2LastTime   = spf.getString("pref_ave2lasttime",   "120");
				ave[index] = Integer.parseInt(strAveSL2LastTime, 10);
				strAveSL2SpeedLimit = spf.getString("pref_ave2speedlimit", "50");
				avemax[index++] = Integer.parseInt(strAveSL2SpeedLimit, 10);		
			}
			if (spf.getBoolean("pref_ave3speedlimit_enable", true)) {
				String strAveSL3LastTime, strAveSL3SpeedLimit;
				strAveSL3LastTime   = spf.getString("pref_ave3lasttime",   "180");
				ave[index] = Integer.parseInt(strAveSL3LastTime, 10);
				strAveSL3SpeedLimit = spf.getString("pref_ave3speedlimit", "50");
				avemax[index++] = Integer.parseInt(strAveSL3SpeedLimit, 10);		
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (app.sync_) {
			// Repeated start commands while running only return START_STICKY, so listeners and
			// runnable chains are registered once.
			if (false == isOngoing) {
				//開始
				isOngoing = true;
				if (gpsLocationManager != null) {
					gpsLocationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, measureInterval, 1, this);
				} else {
					Log.w("CalcSpeedService.onStartCommand",
							"gpsLocationManager is NULL.");
				}
				if (netLocationManager != null) {
					netLocationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, measureInterval, 1, this);
				} else {
					Log.w("CalcSpeedService.onStartCommand",
							"netLocationManager is NULL.");
				}
				if (gpsLocationManager == null
						&& netLocationManager == null) {
					Log.e("CalcSpeedService.onStartCommand",
							"both LocationManager is NULL. EXIT.");
					stopSelf();
				}
				// new Handler() binds to the calling thread's looper. Both runnables therefore run
				// on the thread that called onStartCommand, fetchFunc first each second, so that
				// get1st(0) is the sample taken with nowLoc.
				new Handler().postDelayed(fetchFunc, 1);
				new Handler().postDelayed(calcFunc, 1);
			}
			return START_STICKY; // killされた時にかえってくる
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		synchronized (app.sync_) {
			// Clearing the flag ends both runnable chains, because each checks it under the same
			// lock before posting itself again.
			isOngoing = false;
			//終了
			if (gpsLocationManager != null) {
				gpsLocationManager.removeUpdates(this);
			}
			if (netLocationManager != null) {
				netLocationManager.removeUpdates(this);
			}
			notificationManager.cancel(NOTIFICATION1);
			listLocSec.clear();
			listLocMin.clear();
			nowLoc = null;
			Log.d("CalcSpeedService.onDestroy", "destroy");
		}
		super.onDestroy();
	}

	/**
	 * Reuses the one builder and the fixed NOTIFICATION1 ID, so each call replaces the same
	 * ongoing, non-auto-cancel notification instead of adding another.
	 */
	protected void showNotice(final String ticker, final String title,
			final String text, final int iconid) {
		builder.setContentIntent(contentIntent);
		builder.setTicker(ticker);
		builder.setSmallIcon(iconid);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setLargeIcon(largeIcon);
		builder.setWhen(0);
		builder.setOngoing(true);
		builder.setAutoCancel(false);
		notificationManager.notify(NOTIFICATION1, builder.build());
	}

	@Override
	public void onLocationChanged(Location location) {
		synchronized (app.sync_) {
			// Takes the new fix when there is none yet, or when it moved farther than its own
			// accuracy radius (accuracy 20 m, 50 m from nowLoc: taken). It is also taken when it
			// is not older and at least as accurate, or not older and from the same provider.
			if (nowLoc == null
					|| location.getAccuracy() < getDistance(location, nowLoc)
					|| (-0.5 < location.getTime() - nowLoc.getTime()
						&& location.getAccuracy() <= nowLoc.getAccuracy())
					|| (0. <= location.getTime() - nowLoc.getTime()
						&& location.getProvider().equals(nowLoc.getProvider()))
			){
				nowLoc = location;
				Log.d("CalcSpeedService.onLocationChanged" ,"kakikae!");
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		default:
			break;
		}
	}

	/**
	 * GPSの取得とサイズ調整。fetchIntervalの間隔に動かす。
	 */
	private final Runnable fetchFunc = new Runnable() {

		@Override
		public void run() {
			synchronized (app.sync_) {
				if (true == isOngoing) {
					// Posting itself again first keeps the chain going even while nowLoc is still
					// null.
					new Handler().postDelayed(fetchFunc, fetchInterval
							* 1000);
					if (null != nowLoc) {
						listLocSec.add(nowLoc);
						// Wrapping before the test adds a sample to listLocMin on fetches 1, 61,
						// 121 and so on when countFetchPerMin is 60.
						counterForlistLocMin %= countFetchPerMin;
						if (0 == counterForlistLocMin) {
							listLocMin.add(nowLoc);
						}
						counterForlistLocMin++;
					}
				}
			}
		}
	};

	protected double getKmph(final Location l1, final Location l2) {
		return getKmph(l1, l2, Math.abs((double) (l1.getTime() - l2.getTime()))/1000.0);
	}

	protected double getKmph(final Location l1, final Location l2,
			final double sec) {
		// Near-zero spans return 0 instead of dividing by zero; otherwise metres times 3.6 per
		// second gives km/h, e.g. 100 m over 10 s is 36 km/h.
		if (Math.abs(sec) <= 0.00001)
			return 0;
		return getDistance(l1, l2) * 3.6 / sec;
	}

	/**
	 * 計算と描画
	 */
	private final Runnable calcFunc = new Runnable() {

		@Override
		public void run() {
			synchronized (app.sync_) {
				if (true == isOngoing) {
					new Handler().postDelayed(calcFunc, calcInterval*1000);
					String strAveListSec = "";
					String strAveSpeed = "";
					// Each entry adds a leading '/', and substring(1) later drops the first one,
					// so with a fix and windows 60 and 120 the labels read now/60/120sec: followed
					// by the matching speeds.
					if (null != nowLoc) {
						strAveListSec = "/now";
						strAveSpeed = String.format(Locale.getDefault(), 
								"/%03.1f", nowLoc.getSpeed()*3.6);
					}
					boolean existAvedata=false;
					for (int i : ave) {
						strAveListSec += "/" + i;
						// The sample i / fetchInterval fetches back is the window start; the speed
						// divides its straight-line distance from nowLoc by the nominal i seconds,
						// not by the fixes' timestamp difference.
						Location windowStartLoc = listLocSec.get1st(i / fetchInterval);
						if (null != windowStartLoc) {
							existAvedata = true;
							strAveSpeed += "/" + String.format(Locale.getDefault(), "%03.1f", getKmph(nowLoc, windowStartLoc, i));
						} else {
							strAveSpeed += "/-.-";
						}
					}
					if ( existAvedata ) {
						strAveListSec = strAveListSec.substring(1) + "sec:"
									+ strAveSpeed.substring(1) + " km/h";
					} else if ( null != nowLoc ) {
						int listSize = listLocSec.size();
						if ( 2 <= listSize) {
							strAveListSec = "Speed: " + String.format(
									Locale.getDefault(), "%03.1f km/h(now)",
									nowLoc.getSpeed() * 3.6);
							Location newest = listLocSec.get1st(0);
							Location oldest = listLocSec.get1st(listSize-1);
							strAveListSec += ", " + String.format(
									Locale.getDefault(),
									"%03.1f km/h (last %dsec ave.)",
									getKmph(newest, oldest, fetchInterval * (listSize-1)),
									fetchInterval * (listSize-1));
						} else {
							strAveListSec = "Speed: "+String.format(
									Locale.getDefault(), "%03.1f km/h", nowLoc.getSpeed() * 3.6);
						}
					} else {
						strAveListSec = "計測中…";
					}
					String provider = "";
					if ( null != nowLoc )
						provider = "(" + nowLoc.getProvider().toUpperCase(Locale.US) + ")";
					showNotice("平均速度", "Average speed "+provider, strAveListSec,
							R.drawable.ic_launcher);
				}
			}
		}
	};

	private static double rad2deg(double radian) {
		return 180.0 / Math.PI * radian;
	}
	private static double deg2rad(double degrees) {
		return Math.PI / 180.0 * degrees;
	}
	// 二点間の距離計算
	private static double getDistance(final Location l1, final Location l2) {
		double theta = l1.getLongitude() - l2.getLongitude();
		// Spherical law of cosines in degrees. One degree is 60 nautical miles of 1.852 km, so 1
		// degree of latitude gives 111.12 km, returned as 111120 m. For identical points rounding
		// can take the cosine above 1, so it is capped there to give 0, not NaN.
		double dist = rad2deg(Math.acos(Math.min(1.0, Math.sin(deg2rad(l1.getLatitude()))
						* Math.sin(deg2rad(l2.getLatitude()))
						+ Math.cos(deg2rad(l1.getLatitude()))
						* Math.cos(deg2rad(l2.getLatitude()))
						* Math.cos(deg2rad(theta)))))
				* 60 * 1.852;
		return 1000 * dist;
	}
}
