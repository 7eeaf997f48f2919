/*
 * Handles boot and shutdown broadcasts: it reconnects the VPN at boot and saves mobile traffic
 * totals at shutdown. Nothing happens unless the first-connect flag is set and the user is logged
 * in with power on. It picks a connection manager from the platform and certificate state, logs
 * the network and preference state, then branches on the action string. At shutdown it adds the
 * mobile byte count to the running total held by BandwidthHelper and writes that total to the
 * database row of the stored account. It then disconnects a certificate-less pre-ICS connection.
 */
package gardarix.com.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.util.Log;

import java.util.ArrayList;

import zensato.com.manager.VpnConnectionManager;
import zensato.com.manager.VpnFroyo;
import zensato.com.manager.VpnFroyoWithCert;
import zensato.com.manager.VpnICSManager;
import zensato.com.util.Logger;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn4.OcsVpnApi;

import gardarix.com.bandwidth.BandwidthHelper;
import gardarix.com.bandwidth.DatabaseManagement;
import gardarix.com.model.Account;
import gardarix.com.util.NotificationHelper;
import gardarix.com.util.Preferences;

public class BootOnReceiver extends BroadcastReceiver   {

	private static final String TAG = BootOnReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ConnectivityManager connectivityManager = (ConnectivityManager)
    			context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfoWifi = connectivityManager
	    		.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    // getNetworkInfo returns null for a type the device lacks, so both infos are null-checked
	    // before every use.
	    NetworkInfo networkInfo = connectivityManager
	    		.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    Preferences mPreferences = new Preferences(context);
	    VpnPreferences mVpnPreferences = new VpnPreferences(context);
	    
	    Logger.d(TAG, "onReceive","action: " + action
	    		+ "\nwifi: " + (networkInfoWifi != null ? networkInfoWifi.isConnected():"null")
	    		+ " mobile: " + (networkInfo != null ? networkInfo.isConnected():"null")
	    		+ "\nlogin: " + mVpnPreferences.isLogin()
	    		+ " power: " + mVpnPreferences.isPowerOn()
	    		+ " firstConnect: " + mPreferences.getFirstConnect());
	    if (mPreferences.getFirstConnect()) {
            VpnConnectionManager mVpnConnectionManager;
            // Only the certificate-less pre-ICS manager sets this flag, and the flag decides
            // whether shutdown also disconnects.
            boolean is2x = false;
            // ICS devices always use VpnICSManager, while older ones choose a manager by whether a
            // certificate is installed.
            if (OcsVpnApi.IS_ICS) {
                mVpnConnectionManager = new VpnICSManager(context);
            } else {
                if (mVpnPreferences.getCertIsInstall()) {
                    mVpnConnectionManager = new VpnFroyoWithCert(context);
                } else {
                    mVpnConnectionManager = new VpnFroyo(context);
                    is2x = true;
                }
            }

            if (mVpnPreferences.isLogin()) {
                if (mVpnPreferences.isPowerOn()) {
                    if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                        // The boot-on flag is recorded before the network check, so it is set even
                        // when no network is up and no connection is attempted.
                        mVpnPreferences.setBootOn(true);
                        if ((networkInfoWifi != null && networkInfoWifi.isConnected()) || (networkInfo != null && networkInfo.isConnected())) {
                            // Connects when protection is automatic, or when it is manual with
                            // auto-on-power-on enabled. For example, manual true with auto false
                            // skips the connect.
                            if (!mPreferences.isProtectionModeIsManual()
                                    || (mPreferences.isProtectionModeIsManual() && mPreferences.isAutoWhenPowerOn())) {
                                //Check expiry
                                if (NotificationHelper.checkNotExprire(context)) {
                                    // Only reached when checkNotExprire returns true, and the BOOT
                                    // type tells the manager what triggered the connect.
                                    mVpnConnectionManager.connect(context, VpnConnectionManager.ConnectType.BOOT);
                                }
                            }
                        }
                    }
                    if (action.equalsIgnoreCase(Intent.ACTION_SHUTDOWN)) {
                        mVpnPreferences.setBootOn(false);
                        BandwidthHelper bandwidthHelper = new BandwidthHelper(context, mVpnPreferences.getAccountNumber());
                        long endMobileTrans;
                        try {
                            // TrafficStats counters run from device boot, so the shutdown reading
                            // covers the whole session's mobile bytes and is added to the stored
                            // total. For example, a stored 5000 plus 1200 now stores 6200.
                            endMobileTrans = TrafficStats.getMobileRxBytes()
                                    + TrafficStats.getMobileTxBytes();
                            bandwidthHelper.setTotalMobileBandwidth(bandwidthHelper
                                    .getTotalMobileBandwidth() + endMobileTrans);
                        }
                        catch (NoClassDefFoundError e) {
                            // Where TrafficStats is unavailable, the stored total is reset to 0
                            // instead of accumulated.
                            bandwidthHelper.setTotalMobileBandwidth(0);
                        }
                        DatabaseManagement databaseManagement = new DatabaseManagement(context);
                        try {
                            databaseManagement.open();
                            //get data
                            ArrayList<Account> list = databaseManagement.getAll(mVpnPreferences.getEmail(),mVpnPreferences.getAccountNumber());

                            // The first matching account row receives the total. Any failure,
                            // including an empty list, is only logged, and the database is still
                            // closed in finally.
                            databaseManagement.updateTotalMobileBw(list
                                    .get(0).id, bandwidthHelper
                                    .getTotalMobileBandwidth());
                        } catch (Exception e) {
                            Log.d(TAG,e.toString());
                        } finally {
                            databaseManagement.close();
                        }
                        // Only the certificate-less pre-ICS connection is torn down at shutdown,
                        // and other managers are left as they are.
                        if (is2x) {
                            mVpnConnectionManager.disconnect(context);
                        }
                    }
                }
            }

		}
	 
	}

}
