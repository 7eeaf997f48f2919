/*
 * On a connectivity-change broadcast, reconnects the VPN when WiFi or mobile data is connected,
 * the first-connect flag is set, the user is logged in with power on, and the expiry check passes.
 * A connection manager is chosen from the platform and certificate state before the login checks.
 * The connect call is tagged as a connection change.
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

public class ChangeConnectionReceiver extends BroadcastReceiver {

	private static final String TAG = ChangeConnectionReceiver.class.getSimpleName();
	/**
	 * Each onReceive reassigns these fields before use, so no state from an earlier broadcast is
	 * read.
	 */
	private Preferences mPreferences;
	private VpnPreferences mVpnPreferences;
	private VpnConnectionManager mVpnConnectionManager;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ConnectivityManager connectivityManager = (ConnectivityManager)
    			context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getNetworkInfo can return null when the device lacks that network type, hence the null
	    // checks below.
	    NetworkInfo networkInfoWifi = connectivityManager
	    		.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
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
	    	if (OcsVpnApi.IS_ICS) {
	            mVpnConnectionManager = new VpnICSManager(context);
	        } else {
	        	if (mVpnPreferences.getCertIsInstall())
	        		mVpnConnectionManager = new VpnFroyoWithCert(context);
	        	else
	        		mVpnConnectionManager = new VpnFroyo(context);
	        }
	        if (mVpnPreferences.isLogin()) {
	        	if(mVpnPreferences.isPowerOn()) {
	        		// Any other action falls through without connecting, although the manager has
	        		// already been built.
	        		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	        			if ((networkInfoWifi != null && networkInfoWifi.isConnected())
	        					|| (networkInfoMobile != null && networkInfoMobile.isConnected())) {
	        				// Connects when protection is automatic, or when it is manual with
	        				// auto-when-online enabled. Manual true with auto-when-online false
	        				// leaves the VPN off after a network change.
	        				if (!mPreferences.isProtectionModeIsManual()
	        						|| (mPreferences.isProtectionModeIsManual()
	        								&& mPreferences.isAutoWhenOnline())) {
	        					// Check expiry
                                if (NotificationHelper.checkNotExprire(context)) {
                                    //Connect
    	        					mVpnConnectionManager.connect(context
    	        							, VpnConnectionManager.ConnectType.CHANGE_CONNECTION);
                                }
	        				}
	        			}
	        		}
	        	}
	        }
	    }
	   
	}
}
