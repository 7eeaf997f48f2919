/*
 * Robolectric tests of the broadcasts that make the app connect by itself. Each action is sent to
 * the application and the main looper is idled so the receivers run. The next started activity
 * then shows whether the ICS connect screen was opened. Setup logs in through VpnFixture with
 * Wi-Fi up and sets automatic protection, so every test starts from a state where all four actions
 * connect.
 */
package gardarix.com.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static gardarix.com.requests.RequestsTestSupport.waitFor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import zensato.com.vpn4.ICSConnectActivity;

import gardarix.com.bandwidth.DatabaseManagement;

/**
 * Boot, connectivity and screen-on receivers connect when allowed; shutdown
 * keeps this run's mobile bytes. Then the conditions they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest extends VpnFixture {

	/**
	 * Boot, connectivity change, screen on and unlock: the four actions the tests send in turn.
	 */
	private static final String[] ACTIONS = { Intent.ACTION_BOOT_COMPLETED,
			ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT };

	@Before
	public void setUp() {
		loggedIn();
		prefs.setProtectionModeIsManual(false);
	}

	/** Whether the broadcast made the ICS manager open its connect screen. */
	private boolean connects(String action) {
		// A broadcast may open the connect screen or nothing; any other started activity fails the
		// test. The intent is consumed, so successive calls do not see each other's result.
		app.sendBroadcast(new Intent(action));
		idle();
		String started = nextStartedActivity();
		assertTrue(started == null || started.equals(ICSConnectActivity.class.getName()));
		return started != null;
	}

	@Test
	public void automaticModeConnectsOnBootNetworkAndScreen() {
		for (String action : ACTIONS) {
			assertTrue(action, connects(action));
		}
	}

	@Test
	public void withoutWifiHardwareMobileConnects() {
		// Mobile is up and the Wi-Fi network info is removed altogether, so the receivers must
		// still connect over mobile.
		network(false, true);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		for (String action : ACTIONS) {
			assertTrue(action, connects(action));
		}
	}

	@Test
	public void aConnectedVpnIsLeftAlone() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		// The screen-on broadcast starts the connect screen, and building it makes the connection.
		// Once connected, unlock and connectivity broadcasts must start nothing.
		Robolectric.buildActivity(ICSConnectActivity.class, shadowOf(app).getNextStartedActivity()).create();
		waitFor(vpn::isConnect);
		assertFalse(connects(Intent.ACTION_USER_PRESENT));
		assertFalse(connects(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void shutdownAddsThisRunsMobileBytes() {
		// 500 stored plus 150 received and 50 sent in this run gives 700. That total must appear
		// both in the helper and in the account's database row.
		bandwidth.setTotalMobileBandwidth(500);
		ShadowTrafficStats.setMobileRxBytes(150);
		ShadowTrafficStats.setMobileTxBytes(50);
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idle();
		assertEquals(700, bandwidth.getTotalMobileBandwidth());
		DatabaseManagement db = new DatabaseManagement(app);
		db.open();
		assertEquals(700, db.getAll(EMAIL, ACCOUNT).get(0).totalMobileBw);
		db.close();
	}

	@Test
	public void manualModeConnectsOnlyWithTheMatchingAutomation() {
		prefs.setProtectionModeIsManual(true);
		for (String action : ACTIONS) {
			assertFalse(action, connects(action));
		}
		// In manual mode each automation unlocks only its own actions: power-on for boot, online
		// for connectivity, after-sleep for both screen on and unlock.
		prefs.setAutoWhenPowerOn(true);
		assertTrue(connects(Intent.ACTION_BOOT_COMPLETED));
		assertFalse(connects(ConnectivityManager.CONNECTIVITY_ACTION));
		prefs.setAutoWhenOnline(true);
		assertTrue(connects(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(connects(Intent.ACTION_SCREEN_ON));
		prefs.setAutoAfterSleep(true);
		assertTrue(connects(Intent.ACTION_SCREEN_ON));
		assertTrue(connects(Intent.ACTION_USER_PRESENT));
	}

	@Test
	public void noConnectWithoutFirstConnectLoginPowerNetworkOrAllowance() {
		// Each condition is broken on its own and restored before the next, so every
		// assertNoConnect shows that a single condition blocks all four actions.
		prefs.setFirstConnect(false);
		assertNoConnect();
		prefs.setFirstConnect(true);
		vpn.setLogin(false);
		assertNoConnect();
		vpn.setLogin(true);
		vpn.setPowerOn(false);
		assertNoConnect();
		vpn.setPowerOn(true);
		network(false, false);
		assertNoConnect();
		network(false, true);
		// The licence: at least 950000 bytes left and an expiration date ahead.
		bandwidth.setRemainBandwidth(950000);
		assertTrue(connects(Intent.ACTION_SCREEN_ON));
		// One byte under is enough to block every action. The value is restored before the past
		// expiration date is set, so the date is tested alone.
		bandwidth.setRemainBandwidth(949999);
		assertNoConnect();
		bandwidth.setRemainBandwidth(950000);
		prefs.setExpirationDate("01/01/2000");
		assertNoConnect();
	}

	private void assertNoConnect() {
		for (String action : ACTIONS) {
			assertFalse(action, connects(action));
		}
	}
}
