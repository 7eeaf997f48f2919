/*
 * Connects through a new VpnController with the certificate server address and the saved profile
 * id, using the account number as both user name and password. disconnect builds a fresh
 * controller as well.
 */
package zensato.com.manager;

import android.content.Context;

import zensato.com.vpn.VpnController;

/**
 * Before ICS with the certificate installed: through VpnController and the server with
 * certificate.
 */
public class VpnFroyoWithCert extends VpnConnectionManager {

	public VpnFroyoWithCert(Context context) {
		super(context);
	}

	@Override
	protected void startConnect(Context context) {
		// The same context serves as both the plain and the service context of the controller.
		new VpnController(context, context).connectVpn(mVpnPreferences.getIpWithCert(),
				mVpnPreferences.getId(), mVpnPreferences.getAccountNumber(),
				mVpnPreferences.getAccountNumber());
	}

	@Override
	public void disconnect(Context context) {
		new VpnController(context, context).disconnect(mVpnPreferences.getId());
	}
}
