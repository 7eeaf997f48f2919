/*
 * Holds the app's VPN profile name, and opens the system screen that unlocks the credential
 * storage, picking the intent action by API level.
 */
package zensato.com.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import zensato.com.vpn4.OcsVpnApi;

public class Util {

	private static final String TAG = Util.class.getSimpleName();

	/** Name of this app's VPN profile. */
	public static final String VPN_NAME = "AppVPN";

	/**
	 * Opens the system screen that unlocks the credential storage (its action changed with
	 * Honeycomb).
	 */
	public static void startUnlockKeystoreActivity(Context context) {
		Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				? "com.android.credentials.UNLOCK" : "android.credentials.UNLOCK");
		// NEW_TASK lets callers without an activity context start the screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// Only logs; IS_ICS plays no part in choosing the action.
		Logger.d(TAG, "startUnlockKeystoreActivity", "ICS: " + OcsVpnApi.IS_ICS);
	}
}
