/*
 * When the screen turns on or the user unlocks the device, reconnects the VPN if a network is
 * connected and the first-connect, login, power, protection-mode and expiry checks all pass. It
 * keeps the same check order as the boot and connectivity receivers and tags the connect as a
 * screen-on event.
 */
package gardarix.com.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import zensato.com.manager.VpnConnectionManager;
import zensato.com.manager.VpnFroyo;
import zensato.com.manager.VpnFroyoWithCert;
import zensato.com.manager.VpnICSManager;
import zensato.com.util.Logger;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn4.OcsVpnApi;

import gardarix.com.util.NotificationHelper;
import gardarix.com.util.Preferences;

public class ScreenOnReceiver extends BroadcastReceiver {

	private static final String TAG = ScreenOnReceiver.class.getSimpleName();
	/**
	 * Reassigned on every onReceive before use.
	 */
	private Preferences mPreferences;
	private VpnPreferences mVpnPreferences;
	private VpnConnectionManager mVpnConnectionManager;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfoWifi = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo returns null for a type the device lacks, so both infos are null-checked.
		NetworkInfo networkInfoMobile = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		mPreferences = new Preferences(context);
		mVpnPreferences = new VpnPreferences(context);
		Logger.d(TAG, "onReceive","action: " + action
	    		+ "\nwifi: " + (networkInfoWifi != null ? networkInfoWifi.isConnected():"null")
	    		+ " mobile: " + (networkInfoMobile != null ? networkInfoMobile.isConnected():"null")
	    		+ "\nlogin: " + mVpnPreferences.isLogin()
	    		+ " power: " + mVpnPreferences.isPowerOn()
	    		+ " firstConnect: " + mPreferences.getFirstConnect());
		if (mPreferences.getFirstConnect()) {
			 // The manager is chosen before the login check: VpnICSManager on ICS, otherwise
			 // VpnFroyoWithCert or VpnFroyo depending on certificate state.
			 if (OcsVpnApi.IS_ICS) {
		            mVpnConnectionManager = new VpnICSManager(context);
		        } else {
		        	if (mVpnPreferences.getCertIsInstall())
		        		mVpnConnectionManager = new VpnFroyoWithCert(context);
		        	else
		        		mVpnConnectionManager = new VpnFroyo(context);
		        }
			 if (mVpnPreferences.isLogin()) {
				 if (mVpnPreferences.isPowerOn()) {
					 // A wake followed by an unlock delivers both actions, so a connect can be
					 // requested twice in a row.
					 if (action.equals(Intent.ACTION_SCREEN_ON) 
							 || action.equals(Intent.ACTION_USER_PRESENT)) {
						 if ((networkInfoWifi != null && networkInfoWifi.isConnected())
	        					|| (networkInfoMobile != null && networkInfoMobile.isConnected())) {
							 // Connects when protection is automatic, or when it is manual with
							 // auto-after-sleep enabled. Manual with that option disabled keeps
							 // the VPN off after waking.
							 if (!mPreferences.isProtectionModeIsManual()
	        						|| (mPreferences.isProtectionModeIsManual()
	        								&& mPreferences.isAutoAfterSleep())) {
								 //Check expiry
								 if (NotificationHelper.checkNotExprire(context)) {
									 // Only reached when checkNotExprire returns true.
									 mVpnConnectionManager.connect(context,
											 VpnConnectionManager.ConnectType.SCREEN_ON);
								 }
							 }

						 }
					 }
				 }
			 }

		}

	}
}
