/*
 * Has no screen of its own. onCreate reads the saved profile id, the certificate server address
 * and the account number, stores the profile with the device VPN service, starts connecting and
 * finishes at once. It therefore returns before the connection is up.
 */
package zensato.com.vpn4;

import android.app.Activity;
import android.net.vpn.DeviceVpn;
import android.os.Bundle;

import zensato.com.util.LogFile;
import zensato.com.util.Logger;
import zensato.com.util.VpnPreferences;

/**
 * Connects the saved profile through the system VPN, then finishes. The states arrive as
 * "vpn.connectivity" broadcasts.
 */
public class ICSConnectActivity extends Activity {

	private static final String TAG = ICSConnectActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VpnPreferences vpnPreferences = new VpnPreferences(this);
		String profileName = vpnPreferences.getId();
		Logger.d(TAG, "onCreate", "profile: " + profileName + " server: "
				+ vpnPreferences.getIpWithCert());
		LogFile.writeLog("Connect to server " + vpnPreferences.getIpWithCert());

		// User name and password are both the account number.
		DeviceVpn deviceVpn = DeviceVpn.get(this);
		deviceVpn.setProfile(profileName, vpnPreferences.getIpWithCert(),
				vpnPreferences.getAccountNumber(), vpnPreferences.getAccountNumber());
		// connect only starts the attempt. The outcome arrives later as broadcasts, which this
		// activity doesn't wait for.
		deviceVpn.connect(profileName);
		// No content view is set, so nothing is drawn before the activity closes.
		finish();
	}
}
