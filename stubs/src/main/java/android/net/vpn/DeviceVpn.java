/*
 * Stand-in for the device's own VPN service (the framework's hidden VPN manager/service behind
 * android.net.vpn), which this machine does not have. It keeps the profiles it is given and,
 * asked to connect or disconnect one, broadcasts the states the device would send with action
 * "vpn.connectivity" and extras "profile_name", "connection_state" (a VpnState) and "err".
 * No tunnel is really built: a profile connects when its server name resolves.
 */
package android.net.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * The device VPN service: profiles, connect, disconnect and whether the tunnel is up.
 */
public class DeviceVpn {

	/** Action of the state broadcasts. */
	public static final String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";
	public static final String EXTRA_PROFILE_NAME = "profile_name";
	public static final String EXTRA_CONNECTION_STATE = "connection_state";
	public static final String EXTRA_ERROR_CODE = "err";

	/** Error codes of the device VPN service. */
	public static final int VPN_ERROR_NO_ERROR = 0;
	public static final int VPN_ERROR_CONNECTION_FAILED = 101;
	public static final int VPN_ERROR_UNKNOWN_SERVER = 102;

	private static final HashMap<String, String[]> sProfiles = new HashMap<String, String[]>();
	private static final HashMap<String, VpnState> sStates = new HashMap<String, VpnState>();
	/** Name of the profile whose tunnel is up, null when none. */
	private static String sConnectedProfile;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private DeviceVpn(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static DeviceVpn get(Context context) {
		return new DeviceVpn(context);
	}

	/**
	 * Stores (or replaces) a profile.
	 */
	public void setProfile(String name, String server, String username, String password) {
		synchronized (sProfiles) {
			sProfiles.put(name, new String[] { server, username, password });
		}
	}

	/**
	 * Server of a stored profile, null when unknown.
	 */
	public String getServer(String name) {
		synchronized (sProfiles) {
			String[] profile = sProfiles.get(name);
			return profile == null ? null : profile[0];
		}
	}

	/**
	 * Connects a stored profile: CONNECTING, then CONNECTED once its server name resolves, or IDLE
	 * with error 102 when it does not (101 for a profile never given).
	 */
	public void connect(final String name) {
		final String server = getServer(name);
		setState(name, VpnState.CONNECTING, VPN_ERROR_NO_ERROR);
		if (server == null) {
			setState(name, VpnState.IDLE, VPN_ERROR_CONNECTION_FAILED);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				boolean resolved;
				try {
					InetAddress.getByName(server);
					resolved = true;
				} catch (Exception e) {
					resolved = false;
				}
				final boolean ok = resolved;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A disconnect while resolving wins.
						if (DeviceVpn.getState(name) != VpnState.CONNECTING) {
							return;
						}
						if (ok) {
							sConnectedProfile = name;
							setState(name, VpnState.CONNECTED, VPN_ERROR_NO_ERROR);
						} else {
							setState(name, VpnState.IDLE, VPN_ERROR_UNKNOWN_SERVER);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Disconnects a profile: DISCONNECTING, then IDLE.
	 */
	public void disconnect(String name) {
		if (name != null && name.equals(sConnectedProfile)) {
			sConnectedProfile = null;
		}
		setState(name, VpnState.DISCONNECTING, VPN_ERROR_NO_ERROR);
		setState(name, VpnState.IDLE, VPN_ERROR_NO_ERROR);
	}

	public static VpnState getState(String name) {
		synchronized (sStates) {
			VpnState state = sStates.get(name);
			return state == null ? VpnState.IDLE : state;
		}
	}

	/**
	 * Whether a tunnel is up.
	 */
	public static boolean isTunnelUp() {
		return sConnectedProfile != null;
	}

	/**
	 * Forgets every profile and drops the tunnel, as a device restart does.
	 */
	public static void reset() {
		synchronized (sProfiles) {
			sProfiles.clear();
		}
		synchronized (sStates) {
			sStates.clear();
		}
		sConnectedProfile = null;
	}

	private void setState(String name, VpnState state, int error) {
		synchronized (sStates) {
			sStates.put(name, state);
		}
		Intent intent = new Intent(ACTION_VPN_CONNECTIVITY);
		intent.putExtra(EXTRA_PROFILE_NAME, name);
		intent.putExtra(EXTRA_CONNECTION_STATE, state);
		intent.putExtra(EXTRA_ERROR_CODE, error);
		mContext.sendBroadcast(intent);
	}
}
