/*
 * Connects by launching ICSConnectActivity, which stores the profile, starts connecting and
 * finishes. Disconnects straight through the device VPN service using the saved profile id.
 */
package zensato.com.manager;

import android.content.Context;
import android.content.Intent;
import android.net.vpn.DeviceVpn;

import zensato.com.vpn4.ICSConnectActivity;

/**
 * ICS and later: connects through ICSConnectActivity, disconnects through the device VPN service.
 */
public class VpnICSManager extends VpnConnectionManager {

	public VpnICSManager(Context context) {
		super(context);
	}

	@Override
	protected void startConnect(Context context) {
		Intent intent = new Intent(context, ICSConnectActivity.class);
		// NEW_TASK is needed because callers may pass a context that isn't an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void disconnect(Context context) {
		DeviceVpn.get(context).disconnect(mVpnPreferences.getId());
	}
}
