/*
 * Stores one account's byte counters as longs in a private SharedPreferences file named
 * "bandwidth_" plus the account number, so each account keeps its own counters. Every setter
 * commits at once through put. Every getter falls back to 0, except the next reset time, which
 * falls back to -1. BandwidthService adds to these counters on each tick and clears the period's
 * counters when the billing day comes.
 */
package gardarix.com.bandwidth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Bandwidth counters of one account, in bytes, kept in a preferences file of that account.
 */
public class BandwidthHelper {

	/**
	 * This is only the prefix; the constructor appends the account number, so a null number opens
	 * the file "bandwidth_null".
	 */
	private static final String PREFS_NAME = "bandwidth_";

	/** Total used on the server, as the server last reported it. */
	private static final String OCS_BANDWIDTH = "ocs_bandwidth";
	/** Left on the server, as the server last reported it. */
	private static final String REMAIN_BANDWIDTH = "remain_bandwidth";
	/** Device total byte count when the counting last moved on (set on connect). */
	private static final String BANDWIDTH = "bandwidth";
	/** Device mobile byte count when the VPN connected. */
	private static final String START_MOBILE_BW = "start_mobile_bw";
	/** Device mobile byte count at login. */
	private static final String BEFORE_LOGIN_MOBILE_BW = "before_login_mobile_bw";
	/** Mobile bytes used in this billing period. */
	private static final String MOBILE_BANDWIDTH = "mobile_bandwidth";
	/** Mobile bytes saved by compression in this billing period. */
	private static final String MOBILE_BANDWIDTH_SAVED = "mobile_bandwidth_saved";
	/** Mobile bytes of earlier device runs (added at shutdown). */
	private static final String TOTAL_MOBILE_BANDWIDTH = "total_mobile_bandwidth";
	/** All bytes through the VPN in this billing period. */
	private static final String USAGE_BANDWIDTH = "usage_bandwidth";
	/** Mobile bytes through the VPN in this billing period. */
	private static final String USAGE_CONNECT_VPN_BANDWIDTH = "usage_connect_vpn_bandwidth";
	/** Wi-Fi bytes through the VPN in this billing period. */
	private static final String WIFI_CONNECT_VPN_BANDWIDTH = "wifi_connect_vpn_bandwidth";
	/** When the counters of the billing period start again from zero; -1 means not worked out. */
	private static final String NEXT_BILLING_RESET_TIME = "next_billing_reset_time";

	private final SharedPreferences mSharedPreferences;

	public BandwidthHelper(Context context, String accountNumber) {
		mSharedPreferences = context.getSharedPreferences(PREFS_NAME + accountNumber,
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns defaultValue when the key has never been written in this account's file.
	 */
	private long get(String key, long defaultValue) {
		return mSharedPreferences.getLong(key, defaultValue);
	}

	private void put(String key, long value) {
		// commit blocks until the value is on disk, so a counter written by a tick survives the
		// process ending right afterwards.
		mSharedPreferences.edit().putLong(key, value).commit();
	}

	public void setOcsBandwidth(long bandwidth) {
		put(OCS_BANDWIDTH, bandwidth);
	}

	public long getRemainBandwidth() {
		return get(REMAIN_BANDWIDTH, 0);
	}

	public void setRemainBandwidth(long bandwidth) {
		put(REMAIN_BANDWIDTH, bandwidth);
	}

	public long getBandwidth() {
		return get(BANDWIDTH, 0);
	}

	public void setBandwidth(long bandwidth) {
		put(BANDWIDTH, bandwidth);
	}

	public void setStartMobileBW(long bandwidth) {
		put(START_MOBILE_BW, bandwidth);
	}

	public void setBeforeLoginMobileBW(long bandwidth) {
		put(BEFORE_LOGIN_MOBILE_BW, bandwidth);
	}

	public long getMobileBandwith() {
		return get(MOBILE_BANDWIDTH, 0);
	}

	public void setMobileBandwith(long bandwidth) {
		put(MOBILE_BANDWIDTH, bandwidth);
	}

	public void setMobileBandwidthSaved(long bandwidth) {
		put(MOBILE_BANDWIDTH_SAVED, bandwidth);
	}

	public long getTotalMobileBandwidth() {
		return get(TOTAL_MOBILE_BANDWIDTH, 0);
	}

	public void setTotalMobileBandwidth(long bandwidth) {
		put(TOTAL_MOBILE_BANDWIDTH, bandwidth);
	}

	public void setUsageBandwidth(long bandwidth) {
		put(USAGE_BANDWIDTH, bandwidth);
	}

	public long getUsageConnectVPNBandwidth() {
		return get(USAGE_CONNECT_VPN_BANDWIDTH, 0);
	}

	public void setUsageConnectVPNBandwidth(long bandwidth) {
		put(USAGE_CONNECT_VPN_BANDWIDTH, bandwidth);
	}

	public long getWifiConnectVPNBandwidth() {
		return get(WIFI_CONNECT_VPN_BANDWIDTH, 0);
	}

	public void setWifiConnectVPNBandwidth(long bandwidth) {
		put(WIFI_CONNECT_VPN_BANDWIDTH, bandwidth);
	}

	public long getNextBillingResetTime() {
		// The default is -1 rather than 0, to mark a reset time that was never worked out.
		// checkBillingReset treats any value up to 0 as unset.
		return get(NEXT_BILLING_RESET_TIME, -1L);
	}

	/**
	 * -1 makes BandwidthService work the next reset out again from the billing day.
	 */
	public void setNextBillingResetTime(long time) {
		put(NEXT_BILLING_RESET_TIME, time);
	}
}
