/*
 * Robolectric tests of BandwidthService, started in setup after a VpnFixture login. At start, the
 * device's received total and the stored baseline are both 1000000. Each tick advances the main
 * looper ten seconds so the service's scheduled work runs. Bytes above the baseline go to the
 * counter of the network active at that moment, and per-day records and the billing reset are
 * checked afterward.
 */
package gardarix.com.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

import gardarix.com.bandwidth.BandwidthService;
import gardarix.com.bandwidth.DatabaseManagement;
import gardarix.com.model.DataUsageDay;

/**
 * BandwidthService's counting, per-day records and billing reset.
 */
@RunWith(RobolectricTestRunner.class)
public class BandwidthTest extends VpnFixture {

	private ServiceController<BandwidthService> mService;

	@Before
	public void setUp() {
		loggedIn();
		// The device's byte count when the VPN connected (InitConnection stores it).
		ShadowTrafficStats.setTotalRxBytes(1000000);
		bandwidth.setBandwidth(1000000);
		mService = Robolectric.buildService(BandwidthService.class).create().startCommand(0, 1);
	}

	private void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	@Test
	public void countsTrafficByActiveNetworkIntoCountersAndDays() {
		network(false, true);
		// With mobile active and 1300000 received, 300000 is over the baseline. It is counted as
		// mobile and as VPN usage, with nothing on Wi-Fi.
		ShadowTrafficStats.setTotalRxBytes(1300000);
		tick();
		assertEquals(300000, bandwidth.getMobileBandwith());
		assertEquals(300000, bandwidth.getUsageConnectVPNBandwidth());
		assertEquals(0, bandwidth.getWifiConnectVPNBandwidth());

		network(true, false);
		ShadowTrafficStats.setTotalRxBytes(1500000);
		mService.destroy();
		// Wi-Fi is active for the later 200000 bytes, so destroying the service must count them as
		// Wi-Fi while the mobile total stays at 300000.
		assertEquals(200000, bandwidth.getWifiConnectVPNBandwidth());
		assertEquals(300000, bandwidth.getMobileBandwith());

		long today = DatabaseManagement.getDayStart(System.currentTimeMillis());
		DatabaseManagement db = new DatabaseManagement(app);
		db.open();
		// The window spans the day before and after today. The first record holds nothing, and
		// today's record stores the traffic divided by 1000, so 200000 bytes read 200 and 300000
		// read 300.
		ArrayList<DataUsageDay> days = db.getDataUsage(ACCOUNT, today - 86400000L, today + 86400000L);
		db.close();
		assertEquals(2, days.size());
		assertEquals(0, days.get(0).getWiFiData() + days.get(0).get3gDataUsed());
		assertEquals(200, days.get(1).getWiFiData());
		assertEquals(300, days.get(1).get3gDataUsed());
	}

	@Test
	public void billingDayStartsThePeriodAgainFromZero() {
		prefs.setBillingDate("5", ACCOUNT);
		bandwidth.setMobileBandwith(5000);
		bandwidth.setWifiConnectVPNBandwidth(7000);
		// A reset time one second in the past makes the next tick zero both counters and schedule
		// the next reset on day 5 at midnight.
		bandwidth.setNextBillingResetTime(System.currentTimeMillis() - 1000);
		tick();
		assertEquals(0, bandwidth.getMobileBandwith());
		assertEquals(0, bandwidth.getWifiConnectVPNBandwidth());
		assertEquals(5, resetDay());

		// A new billing day: the next reset is worked out again, the counters stay.
		bandwidth.setMobileBandwith(42);
		prefs.setBillingDate("20", ACCOUNT);
		// -1 marks that no reset is scheduled after the date changes. The next tick works out one
		// on day 20 and leaves the 42 untouched.
		assertEquals(-1, bandwidth.getNextBillingResetTime());
		tick();
		assertEquals(42, bandwidth.getMobileBandwith());
		assertEquals(20, resetDay());
	}

	private int resetDay() {
		// Requires the scheduled reset to lie in the future at hour zero, and returns its day of
		// the month.
		long next = bandwidth.getNextBillingResetTime();
		assertTrue(next > System.currentTimeMillis());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(next);
		assertEquals(0, calendar.get(Calendar.HOUR_OF_DAY));
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
}
