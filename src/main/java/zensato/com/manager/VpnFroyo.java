/*
 * Hands both actions to dialog activities, which do the device VPN work themselves and close once
 * the state settles.
 */
package zensato.com.manager;

import android.content.Context;
import android.content.Intent;

import zensato.com.l2tp.ConnectActivity;
import zensato.com.l2tp.DisconnectActivity;

/**
 * Before ICS without a certificate: connects and disconnects through the l2tp screens.
 */
public class VpnFroyo extends VpnConnectionManager {

	public VpnFroyo(Context context) {
		super(context);
	}

	@Override
	protected void startConnect(Context context) {
		Intent intent = new Intent(context, ConnectActivity.class);
		// NEW_TASK lets a receiver or service context start the screen. NO_HISTORY and
		// EXCLUDE_FROM_RECENTS keep the dialog out of the back stack and the recents list.
		// setFlags first replaces any flags already on the intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

	@Override
	public void disconnect(Context context) {
		Intent intent = new Intent(context, DisconnectActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}
}
