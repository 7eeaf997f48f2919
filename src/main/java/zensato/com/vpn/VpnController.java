/*
 * Wraps the device VPN service calls for one connect or disconnect, writing each to the log file
 * first. connectVpn stores the profile and only then connects it, so the service connects with the
 * server and credentials it was just given. connectVpn uses the service context; disconnect uses
 * the plain one.
 */
package zensato.com.vpn;

import android.content.Context;
import android.net.vpn.DeviceVpn;

import zensato.com.util.LogFile;
import zensato.com.util.Logger;

/**
 * Drives the device VPN service directly (pre-ICS with certificate, and the widget's disconnect).
 */
public class VpnController {

	private static final String TAG = VpnController.class.getSimpleName();

	private Context mContext;

	/** The context the device VPN service answers to (a service or activity). */
	private Context mServiceContext;

	/**
	 * Both contexts may be the same object, as VpnFroyoWithCert passes one context twice.
	 */
	public VpnController(Context context, Context serviceContext) {
		mContext = context;
		mServiceContext = serviceContext;
	}

	/**
	 * Stores the profile with the device VPN service and connects it.
	 */
	public void connectVpn(String server, String profileName, String user, String password) {
		Logger.d(TAG, "connectVpn", "profile: " + profileName + " server: " + server);
		LogFile.writeLog("Connect to server " + server);
		DeviceVpn deviceVpn = DeviceVpn.get(mServiceContext);
		deviceVpn.setProfile(profileName, server, user, password);
		deviceVpn.connect(profileName);
	}

	public void disconnect(String profileName) {
		Logger.d(TAG, "disconnect", "profile: " + profileName);
		LogFile.writeLog("Disconnect from server");
		DeviceVpn.get(mContext).disconnect(profileName);
	}
}
