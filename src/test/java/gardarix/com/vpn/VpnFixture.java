/*
 * Base for the VPN tests. loggedIn resets the device VPN and traffic stats, writes the login,
 * profile, licence and bandwidth preferences, inserts the account row and puts the device on
 * Wi-Fi. The helpers change which networks are up, send the device VPN's state broadcast for this
 * app's profile and drain the main looper so receivers finish before assertions. Subclasses must
 * call loggedIn first, since it sets app and the other fields the helpers use.
 */
package gardarix.com.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.vpn.DeviceVpn;
import android.net.vpn.VpnState;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;

import gardarix.com.bandwidth.BandwidthHelper;
import gardarix.com.bandwidth.DatabaseManagement;
import gardarix.com.model.Account;
import gardarix.com.util.Preferences;

/**
 * The state a run starts from (logged in, unexpired account, first connect done, profile on the
 * loopback server) and small waits shared by the VPN tests.
 */
abstract class VpnFixture {

	static final String ACCOUNT = "1234567";
	static final String EMAIL = "user@example.com";
	static final String FUTURE = "12/31/2099";

	Application app;
	VpnPreferences vpn;
	Preferences prefs;
	BandwidthHelper bandwidth;

	void loggedIn() {
		app = RuntimeEnvironment.getApplication();
		DeviceVpn.reset();
		ShadowTrafficStats.restoreDefaults();
		// Sent bytes are pinned to 0, so traffic totals come only from the received bytes a test
		// sets.
		ShadowTrafficStats.setTotalTxBytes(0);
		vpn = new VpnPreferences(app);
		prefs = new Preferences(app);
		vpn.setLogin(true);
		vpn.setPowerOn(true);
		vpn.setAccountNumber(ACCOUNT);
		vpn.setEmail(EMAIL);
		vpn.setId(Util.VPN_NAME);
		vpn.setIp("127.0.0.1");
		vpn.setIpWithCert("127.0.0.1");
		prefs.setFirstConnect(true);
		prefs.setExpirationDate(FUTURE);
		bandwidth = new BandwidthHelper(app, ACCOUNT);
		bandwidth.setRemainBandwidth(5000000);
		Account account = new Account();
		account.email = EMAIL;
		account.ocsNumber = ACCOUNT;
		DatabaseManagement db = new DatabaseManagement(app);
		db.open();
		db.insert(account);
		db.close();
		network(true, false);
	}

	void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = info(ConnectivityManager.TYPE_WIFI, wifi);
		NetworkInfo mobileInfo = info(ConnectivityManager.TYPE_MOBILE, mobile);
		// Wi-Fi is the active network when both are up. With neither up, the active network is
		// null, which the auto-connect tests treat as offline.
		shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
	}

	private static NetworkInfo info(int type, boolean connected) {
		// Builds an info whose detailed and plain states are both connected or both disconnected,
		// with subtype 0 and marked available.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** What the device VPN service broadcasts for this app's profile. */
	void sendState(VpnState state, int error) {
		// The extras carry the profile name, the state and the error code. The looper is idled
		// afterward so the receivers have handled the broadcast by the time this returns.
		app.sendBroadcast(new Intent(DeviceVpn.ACTION_VPN_CONNECTIVITY)
				.putExtra("profile_name", Util.VPN_NAME).putExtra("connection_state", state)
				.putExtra("err", error));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	String nextStartedActivity() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Consumes the next started activity and returns only its class name, or null when none
		// was started.
		return intent == null ? null : intent.getComponent().getClassName();
	}
}
