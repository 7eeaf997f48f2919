/*
 * A started service that runs countTraffic every TICK_INTERVAL through a Handler created in
 * onCreate. Each tick first lets checkBillingReset clear the period counters in BandwidthHelper
 * once the stored reset time has passed. It then reads the device's total byte count, stores it as
 * the new starting point, and adds the difference to the mobile or Wi-Fi counters and to the day's
 * row in DatabaseManagement. onStartCommand restarts the schedule, and onDestroy stops it and
 * counts one last time.
 */
package gardarix.com.bandwidth;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;

import java.util.Calendar;

import zensato.com.util.Logger;
import zensato.com.util.VpnPreferences;

import gardarix.com.util.Preferences;

/**
 * Runs while the VPN is up. Every tick it adds the bytes moved since the last tick (the first
 * time: since connect) to the account's counters, as mobile or Wi-Fi by the active network, and
 * to the record of the day; when the billing day has come the counters of the period start again
 * from zero.
 */
public class BandwidthService extends Service {

	private static final String TAG = BandwidthService.class.getSimpleName();

	/** Time between two ticks. */
	static final long TICK_INTERVAL = 10000;

	private Handler mHandler;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			countTraffic();
			// The runnable reposts itself after each count, so the interval runs from the end of
			// one tick to the start of the next.
			mHandler.postDelayed(this, TICK_INTERVAL);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d(TAG, "onStartCommand");
		// Removing the pending tick first keeps a repeated start command from running two chains
		// of ticks.
		mHandler.removeCallbacks(mTick);
		mHandler.postDelayed(mTick, TICK_INTERVAL);
		// START_STICKY asks the system to recreate the service after killing it. The stored
		// starting point lets the next tick pick up the bytes moved in between.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "onDestroy");
		mHandler.removeCallbacks(mTick);
		// One last count keeps the bytes moved since the last tick.
		countTraffic();
		super.onDestroy();
	}

	/**
	 * One tick: billing reset, then the bytes since the last tick.
	 */
	void countTraffic() {
		// The preferences and helper are built anew each tick, so a new account number takes
		// effect on the next tick.
		VpnPreferences vpnPreferences = new VpnPreferences(this);
		String accountNumber = vpnPreferences.getAccountNumber();
		BandwidthHelper bandwidthHelper = new BandwidthHelper(this, accountNumber);
		long now = System.currentTimeMillis();
		checkBillingReset(bandwidthHelper, new Preferences(this).getBillingDate(), now);

		long total;
		try {
			// This counts both directions on all interfaces. TrafficStats returns -1 for each call
			// it can't answer, which makes the sum negative.
			total = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
		} catch (NoClassDefFoundError e) {
			// Without the TrafficStats class, nothing is counted this tick.
			return;
		}
		if (total < 0) {
			// The device does not count bytes.
			return;
		}
		// For example, a stored 5,000,000 and a total of 5,200,000 give a delta of 200,000 bytes
		// to add.
		long delta = total - bandwidthHelper.getBandwidth();
		// The new total is stored before the checks below. After the device counters restart, the
		// next tick then measures from the new, smaller total.
		bandwidthHelper.setBandwidth(total);
		// A smaller count means the device counters restarted: only the starting point moves.
		if (delta <= 0) {
			return;
		}
		long wifi = 0;
		long mobile = 0;
		// The whole delta goes to whichever network is active at tick time, so the split between
		// mobile and Wi-Fi is only as fine as one tick.
		if (isMobileActive()) {
			mobile = delta;
			bandwidthHelper.setMobileBandwith(bandwidthHelper.getMobileBandwith() + mobile);
			bandwidthHelper.setUsageConnectVPNBandwidth(bandwidthHelper.getUsageConnectVPNBandwidth()
					+ mobile);
		} else {
			wifi = delta;
			bandwidthHelper.setWifiConnectVPNBandwidth(bandwidthHelper.getWifiConnectVPNBandwidth()
					+ wifi);
		}
		Logger.d(TAG, "countTraffic", "wifi: " + wifi + " mobile: " + mobile);

		DatabaseManagement databaseManagement = new DatabaseManagement(this);
		databaseManagement.open();
		// The record is keyed by the local midnight of now, so a tick just after midnight books
		// all of its delta to the new day.
		databaseManagement.addDataUsage(accountNumber, DatabaseManagement.getDayStart(now), wifi,
				mobile);
		databaseManagement.close();
	}

	private boolean isMobileActive() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Starts the period's counters again from zero once the reset time has passed, and works the
	 * next reset time out from the billing day when there is none (-1).
	 */
	static void checkBillingReset(BandwidthHelper bandwidthHelper, String billingDay, long now) {
		long nextReset = bandwidthHelper.getNextBillingResetTime();
		// The counters are cleared only once a real reset time, above 0, has passed. The unset -1
		// clears nothing.
		if (nextReset > 0 && now >= nextReset) {
			Logger.d(TAG, "checkBillingReset", "billing period over");
			bandwidthHelper.setMobileBandwith(0);
			bandwidthHelper.setMobileBandwidthSaved(0);
			bandwidthHelper.setUsageConnectVPNBandwidth(0);
			bandwidthHelper.setWifiConnectVPNBandwidth(0);
		}
		// A new time is worked out when there is none or the old one has passed, so each reset
		// happens once. For example, with billing day 1 and a reset due at 1 March 00:00, a tick
		// at 00:00:05 clears the counters and stores 1 April 00:00.
		if (nextReset <= 0 || now >= nextReset) {
			bandwidthHelper.setNextBillingResetTime(getNextResetTime(billingDay, now));
		}
	}

	/**
	 * The first midnight after now that falls on the billing day of the month (the month's last
	 * day when it is shorter).
	 */
	static long getNextResetTime(String billingDay, long now) {
		int day;
		try {
			// A null or non-numeric billing day throws, and the catch falls back to day 1.
			day = Integer.parseInt(billingDay.trim());
		} catch (Exception e) {
			day = 1;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(DatabaseManagement.getDayStart(now));
		// Starting from day 1 of the current month lets this month's billing day be chosen if it
		// is still ahead.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		while (true) {
			Calendar candidate = (Calendar) calendar.clone();
			candidate.set(Calendar.DAY_OF_MONTH,
					Math.max(1, Math.min(day, candidate.getActualMaximum(Calendar.DAY_OF_MONTH))));
			// The candidate must be strictly after now. For example, with now at 10 March 12:00
			// and day 10, the candidate 10 March 00:00 is not after now, so the next loop gives 10
			// April 00:00.
			if (candidate.getTimeInMillis() > now) {
				return candidate.getTimeInMillis();
			}
			calendar.add(Calendar.MONTH, 1);
		}
	}
}
