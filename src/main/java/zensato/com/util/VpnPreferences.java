/*
 * Wraps one private SharedPreferences file with a typed getter and setter per key. Every setter
 * commits synchronously, so the value is on disk when the call returns and any other instance
 * reads it at once. Instances keep no state of their own, which is why ConnectActivity and
 * VpnConnectionManager each make their own. Unset booleans read false and unset strings read null,
 * except getId.
 */
package zensato.com.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The VPN state and the saved profile, kept in their own preferences file.
 */
public class VpnPreferences {

	private static final String PREFS_NAME = "vpn_preferences";

	/**
	 * These strings are the names stored on disk; renaming one leaves values saved under the old
	 * name unread.
	 */
	private static final String POWER_ON = "power_on";
	private static final String ACTIVITY_RUN = "activity_run";
	private static final String LOGIN = "login";
	private static final String CONNECT = "connect";
	private static final String CONNECTING = "connecting";
	private static final String CERT_IS_INSTALL = "cert_is_install";
	private static final String IP = "ip";
	private static final String IP_WITH_CERT = "ip_with_cert";
	private static final String COUNTRY = "country";
	private static final String ID = "id";
	private static final String ACCOUNT_NUMBER = "account_number";
	private static final String EMAIL = "email";
	private static final String BOOT_ON = "boot_on";
	private static final String ACTIVE_TIME = "active_time";
	private static final String CANT_CONNECT = "cant_connect";

	private final SharedPreferences mSharedPreferences;

	public VpnPreferences(Context context) {
		mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void putBoolean(String key, boolean value) {
		// commit blocks the calling thread until the write is done. Each setter opens its own
		// editor, so two setter calls are two separate writes.
		mSharedPreferences.edit().putBoolean(key, value).commit();
	}

	private void putString(String key, String value) {
		mSharedPreferences.edit().putString(key, value).commit();
	}

	public void setPowerOn(boolean powerOn) {
		putBoolean(POWER_ON, powerOn);
	}

	public boolean isPowerOn() {
		return mSharedPreferences.getBoolean(POWER_ON, false);
	}

	public void setActivityRun(boolean activityRun) {
		putBoolean(ACTIVITY_RUN, activityRun);
	}

	public void setLogin(boolean login) {
		putBoolean(LOGIN, login);
	}

	public boolean isLogin() {
		return mSharedPreferences.getBoolean(LOGIN, false);
	}

	public void setConnect(boolean connect) {
		putBoolean(CONNECT, connect);
	}

	public boolean isConnect() {
		return mSharedPreferences.getBoolean(CONNECT, false);
	}

	public void setConnecting(boolean connecting) {
		putBoolean(CONNECTING, connecting);
	}

	public boolean isConnecting() {
		return mSharedPreferences.getBoolean(CONNECTING, false);
	}

	public void setCertIsInstall(boolean certIsInstall) {
		putBoolean(CERT_IS_INSTALL, certIsInstall);
	}

	public boolean getCertIsInstall() {
		return mSharedPreferences.getBoolean(CERT_IS_INSTALL, false);
	}

	/** The server address without encryption. */
	public void setIp(String ip) {
		putString(IP, ip);
	}

	public String getIp() {
		// Null until set; ConnectActivity hands it to the device VPN service and the log file as
		// it is.
		return mSharedPreferences.getString(IP, null);
	}

	/** The server address with certificate. */
	public void setIpWithCert(String ipWithCert) {
		putString(IP_WITH_CERT, ipWithCert);
	}

	public String getIpWithCert() {
		// Null until set; read by VpnFroyoWithCert and ICSConnectActivity as the server to connect
		// to.
		return mSharedPreferences.getString(IP_WITH_CERT, null);
	}

	public void setCountry(String country) {
		putString(COUNTRY, country);
	}

	public String getCountry() {
		return mSharedPreferences.getString(COUNTRY, null);
	}

	/** The VPN profile name. */
	public void setId(String id) {
		putString(ID, id);
	}

	public String getId() {
		// Falls back to VPN_NAME. Because putString with null removes the key, setId(null) also
		// brings this back to VPN_NAME, so the getter never returns null.
		return mSharedPreferences.getString(ID, Util.VPN_NAME);
	}

	public void setAccountNumber(String accountNumber) {
		putString(ACCOUNT_NUMBER, accountNumber);
	}

	public String getAccountNumber() {
		// Null until set. Callers use it as both the user name and the password of the profile.
		return mSharedPreferences.getString(ACCOUNT_NUMBER, null);
	}

	public void setEmail(String email) {
		putString(EMAIL, email);
	}

	public String getEmail() {
		return mSharedPreferences.getString(EMAIL, null);
	}

	public void setBootOn(boolean bootOn) {
		putBoolean(BOOT_ON, bootOn);
	}

	/** When the running session connected, 0 when none runs. */
	public void setActiveTime(long activeTime) {
		// Stored with putLong, so it has to be read back with getLong; reading this key as another
		// type throws ClassCastException.
		mSharedPreferences.edit().putLong(ACTIVE_TIME, activeTime).commit();
	}

	/** True while widget taps are held off after a widget disconnect. */
	public void setCantConnect(boolean cantConnect) {
		// Set and cleared only through VpnConnectionManager.disconnectWidget in the shown code.
		putBoolean(CANT_CONNECT, cantConnect);
	}

	public boolean getCantConnect() {
		// Defaults to false, so a fresh install accepts widget taps straight away.
		return mSharedPreferences.getBoolean(CANT_CONNECT, false);
	}
}
