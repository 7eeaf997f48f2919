/*
 * Holds a constant fixed once at class load from the running API level, and a pass-through to the
 * device VPN service's tunnel check.
 */
package zensato.com.vpn4;

import android.net.vpn.DeviceVpn;
import android.os.Build;

/**
 * Which VPN path the device takes, and whether its tunnel is up.
 */
public class OcsVpnApi {

	/** Ice Cream Sandwich (API 14) or later. */
	public static final boolean IS_ICS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	/**
	 * Whether the device's VPN tunnel is up, as the device VPN service reports it.
	 */
	public static boolean isTunRoute() {
		return DeviceVpn.isTunnelUp();
	}
}
