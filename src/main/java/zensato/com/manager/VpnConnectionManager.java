/*
 * Shared entry points for connecting and disconnecting this app's profile; each subclass supplies
 * startConnect and disconnect for its device kind. connect() asks the device VPN service for the
 * profile's state first, and only calls startConnect when the profile is neither connected nor
 * connecting. disconnectWidget() sets a preference flag and posts its reset to the main looper.
 */
package zensato.com.manager;

import android.content.Context;
import android.net.vpn.DeviceVpn;
import android.net.vpn.VpnState;
import android.os.Handler;
import android.os.Looper;

import zensato.com.util.LogFile;
import zensato.com.util.Logger;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;

/**
 * Connects and disconnects this app's VPN profile; one subclass per device kind.
 */
public abstract class VpnConnectionManager {

	private static final String TAG = VpnConnectionManager.class.getSimpleName();

	/** What asked for the connection. MANUAL is the Main screen's switch. */
	public enum ConnectType {
		BOOT, CHANGE_CONNECTION, SCREEN_ON, MANUAL
	}

	/** How long widget taps are held off after a widget disconnect (the l2tp disconnect's time). */
	private static final int DELAY_CANT_CONNECT = 12000;

	protected Context mContext;

	protected VpnPreferences mVpnPreferences;

	public VpnConnectionManager(Context context) {
		mContext = context;
		mVpnPreferences = new VpnPreferences(context);
	}

	/**
	 * Connects the saved profile, unless it is already connected or connecting.
	 */
	public void connect(Context context, ConnectType type) {
		Logger.d(TAG, "connect", "type: " + type);
		VpnState state = DeviceVpn.getState(mVpnPreferences.getId());
		// Any other state, a null one included, falls through and starts a new attempt. This keeps
		// a boot or screen-on trigger from restarting a running connection.
		if (state == VpnState.CONNECTED || state == VpnState.CONNECTING) {
			return;
		}
		LogFile.writeLog("Connect VPN (" + type + ")");
		startConnect(context);
	}

	protected abstract void startConnect(Context context);

	public abstract void disconnect(Context context);

	/**
	 * Disconnects for the widget and holds further widget taps off for a while.
	 */
	public void disconnectWidget(Context context) {
		disconnect(context);
		// Set only after disconnect has been asked for, and cleared 12000 ms later. If a second
		// call comes 5000 ms after the first, the first reset still clears the flag at 12000 ms,
		// not at 17000 ms.
		mVpnPreferences.setCantConnect(true);
		// Posted to the main looper, so the reset runs there whatever thread called this.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				mVpnPreferences.setCantConnect(false);
			}
		}, DELAY_CANT_CONNECT);
	}

	/**
	 * Gives the device VPN service this app's profile for the server. User name and password are
	 * the account number.
	 */
	public void createVpnProfile(String server) {
		Logger.d(TAG, "createVpnProfile", "server: " + server);
		// Uses the fixed VPN_NAME rather than getId(). That matches the saved id only while no
		// other id is stored.
		DeviceVpn.get(mContext).setProfile(Util.VPN_NAME, server,
				mVpnPreferences.getAccountNumber(), mVpnPreferences.getAccountNumber());
	}
}
