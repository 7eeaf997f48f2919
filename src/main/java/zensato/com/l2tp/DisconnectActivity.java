/*
 * Reuses the connect dialog for disconnecting. start() hides the input area and the save box and
 * disconnects the saved profile instead of connecting, and the inherited receiver then finishes
 * only when the profile reaches the state chosen below.
 */
package zensato.com.l2tp;

import android.net.vpn.DeviceVpn;
import android.net.vpn.VpnState;
import android.view.View;
import android.widget.TextView;

import zensato.com.R;
import zensato.com.util.LogFile;

/**
 * The connect dialog of the device VPN in its disconnecting form: no user fields; it disconnects
 * this app's profile and stays until it is idle.
 */
public class DisconnectActivity extends ConnectActivity {

	@Override
	protected void start() {
		((TextView) findViewById(R.id.title)).setText(R.string.vpn_disconnecting);
		findViewById(R.id.areaInput).setVisibility(View.GONE);
		findViewById(R.id.save_username).setVisibility(View.GONE);

		LogFile.writeLog("Disconnect from server");
		DeviceVpn.get(this).disconnect(mVpnPreferences.getId());
	}

	@Override
	protected boolean isFinalState(VpnState state) {
		// Only IDLE ends it, so a CONNECTED or CANCELLED broadcast left over from an attempt
		// doesn't close the dialog early.
		return state == VpnState.IDLE;
	}
}
