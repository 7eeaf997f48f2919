/*
 * Maps a ConnectivityManager network type and a TelephonyManager subtype to a short label for the
 * diagnostic log, and holds no state.
 */
package gardarix.com.util;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

/**
 * Names the kind of network for the diagnostic log.
 */
public class Connectivity {

	/**
	 * "WIFI" for Wi-Fi; for mobile the generation or technology ("3G", "4G", "EDGE", "GPRS",
	 * "CDMA", "1xRTT", "IDEN"); anything else "UNKNOWN".
	 */
	public String getTypeOfNetwork(int type, int subtype) {
		if (type == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		// Any type other than Wi-Fi or mobile gives UNKNOWN, whatever its subtype.
		if (type != ConnectivityManager.TYPE_MOBILE) {
			return "UNKNOWN";
		}
		switch (subtype) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return "GPRS";
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return "EDGE";
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return "1xRTT";
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "IDEN";
		// UMTS, the three EV-DO revisions, the HSPA family and eHRPD are all reported as 3G.
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		// Any mobile subtype not listed above reads as UNKNOWN.
		default:
			return "UNKNOWN";
		}
	}
}
