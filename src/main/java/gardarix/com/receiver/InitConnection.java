/*
 * Tracks VPN state broadcasts for the app's own profile and mirrors them into preferences,
 * notifications, bandwidth counters and widgets. On connect it records starting traffic counters,
 * starts BandwidthService and requests the account's traffic usage, whose answer comes back
 * through onRequestFinished. On disconnecting it saves mobile usage to the database and stops the
 * service. Connection errors show a dialog with a message from getMessageError. The fields set in
 * onReceive are shared with the request callbacks, so a callback reads the helper and preferences
 * from the latest broadcast.
 */
package gardarix.com.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.vpn.VpnState;
import android.os.Bundle;
import android.util.Log;

import com.baseapi.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vpn4allapi.data.requestmanager.BaseRequestManager;

import java.util.ArrayList;

import zensato.com.util.LogFile;
import zensato.com.util.Logger;
import zensato.com.util.SendCompressionData;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn4.OcsVpnApi;

import gardarix.com.R;
import gardarix.com.activity.DialogActivity;
import gardarix.com.bandwidth.BandwidthHelper;
import gardarix.com.bandwidth.BandwidthService;
import gardarix.com.bandwidth.DatabaseManagement;
import gardarix.com.model.Account;
import gardarix.com.util.Connectivity;
import gardarix.com.util.NotificationHelper;
import gardarix.com.util.Preferences;
import gardarix.com.widget.ShortcutProvider;

public class InitConnection extends BroadcastReceiver implements
		RequestManager.RequestListener {

	private static final String TAG = InitConnection.class.getSimpleName();

	private Preferences mPreferences;
	private VpnPreferences mVpnPreferences;

	private Context mContext;

	/**
	 * Rebuilt in each onReceive, and this receiver is passed as the listener so results arrive in
	 * onRequestFinished.
	 */
	protected BaseRequestManager mRequestManager;

	private BandwidthHelper bandwidthHelper;

	@Override
	public void onReceive(Context context, Intent intent) {

		mContext = context;
		mPreferences = new Preferences(context);
		mVpnPreferences = new VpnPreferences(context);
		bandwidthHelper = new BandwidthHelper(context,mVpnPreferences.getAccountNumber());

		mRequestManager = BaseRequestManager.from(mContext,1);

		// Accepts broadcasts
		String profileName = intent.getStringExtra("profile_name");
		Logger.d(TAG, "onReceive");
		// Broadcasts for any other profile, or with no profile name, are ignored before any state
		// changes or widget update.
		if (profileName == null || !profileName.equalsIgnoreCase(Util.VPN_NAME)) {
			return;
		}

		VpnState status = (VpnState) intent
				.getSerializableExtra("connection_state");

		if (status == null) {
			Logger.e(TAG, "onReceive", "received null connectivity state");
			return;
		}

		// A missing err extra reads as 0, which the IDLE checks below treat as a normal stop.
		int error = intent.getIntExtra("err", 0);
		Logger.d(TAG, "onReceive","profileName: " + profileName + " status: "
				+ status.toString() + " error: " + error);

		// States are compared by name, case-insensitively. IDLE with a nonzero error is tested
		// before plain IDLE, so a failed attempt never reaches the plain IDLE branch and its red
		// notification.
		if (status.toString().equalsIgnoreCase(VpnState.CONNECTED.toString())) {
			mVpnPreferences.setConnect(true);
			mVpnPreferences.setConnecting(false);
			mVpnPreferences.setActiveTime(System.currentTimeMillis());
			
			LogFile.writeLog("VPN CONNECTION'S STATUS : " + status.toString());
			LogFile.writeLog("Success connected to server");

			NotificationHelper.showNotification(context, context.getString(R.string.ocs_notify), context.getString(R.string.notification_connected), R.drawable.icon_notification_green);
            long startMobileTrans;
            try {
                try {
                    // Total and mobile byte counts at connect time are stored as baselines in
                    // BandwidthHelper. Where TrafficStats is unavailable, both baselines become 0.
                    startMobileTrans = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
                    bandwidthHelper.setStartMobileBW(startMobileTrans);
                    bandwidthHelper.setBandwidth(TrafficStats.getTotalTxBytes()
                            + TrafficStats.getTotalRxBytes());
                }
                catch (NoClassDefFoundError e) {
                    bandwidthHelper.setStartMobileBW(0);
                    bandwidthHelper.setBandwidth(0);
                }
            	// The service and the usage request start only after the baselines are stored. An
            	// exception here is logged and skips whatever follows it.
            	Intent i = new  Intent(context, BandwidthService.class);
    			context.startService(i);
    			Request rq = BaseRequestFactory.getTrafficUsageRequest();
    			rq.put("license", mVpnPreferences.getAccountNumber());
    			mRequestManager.execute(rq,this);
            } catch (Exception e) {
            	Log.d(TAG, e.toString());
            }

		} else if (status.toString().equalsIgnoreCase(
				VpnState.CONNECTING.toString())) {
						
			LogFile.writeLog("VPN CONNECTION'S STATUS : " + status.toString());
			mVpnPreferences.setConnect(false);
			mVpnPreferences.setConnecting(true);
			
			
			String activating = context.getString(R.string.app_name_display) + " " + context.getString(R.string.activating);
			
			
			NotificationHelper.showNotification(context, context.getString(R.string.ocs_notify), activating, R.drawable.icon_notification_yellow);
		} else if (status.toString().equalsIgnoreCase(
				VpnState.IDLE.toString()) && error != 0) {
			try {
				/**
				 * Get the current connection mode of the device: 3G / Wifi / None
				 */

				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				/**
				 * Get the type and subtype code of the connectivity status
				 */
				NetworkInfo ni = cm.getActiveNetworkInfo();
				// A null active network makes getType throw, and the catch then logs UNKNOWN. This
				// lookup only feeds the log.
				int type = ni.getType();
				int netSubtype = ni.getSubtype();

				/** Get the mobile connection status: 3G/ EDGE/ UNKNOWN */
				Connectivity connectivity = new Connectivity();
				String connected = connectivity.getTypeOfNetwork(type,
						netSubtype);
				LogFile.writeLog("Network status of device : " + connected);}
			catch (Exception e) {
				LogFile.writeLog("Network status of device : " + "UNKNOWN");				
			}
			// On pre-ICS devices, error 109 leaves both connect flags and the dialog untouched.
			// For example, error 109 on ICS, or error 7 on any device, clears both flags.
			if (error != 109 || OcsVpnApi.IS_ICS) {
				mVpnPreferences.setConnecting(false);
				mVpnPreferences.setConnect(false);
				// 101 and 103 get no error dialog
				if (error != 101 && error != 103) {
				LogFile.writeLog("VPN CONNECTION'S STATUS : " + "ERROR CONNECTION");
				LogFile.writeLog("Error Code : "  + error);
				LogFile.writeLog("Error Message : " + getMessageError(error, context));
				// Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK. ICS
				// also clears the task, while older versions keep the dialog out of history and
				// recents.
				Intent intentDialog = new Intent(context, DialogActivity.class);
				intentDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (OcsVpnApi.IS_ICS) {
					intentDialog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				} else {
					intentDialog.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				}
				intentDialog.putExtra("title", context.getString(R.string.title_error));
				// Codes without a mapping give an empty message, so the dialog shows its title
				// with a blank body.
				intentDialog.putExtra("message", getMessageError(error, context));
				context.startActivity(intentDialog);
				}	
					
			}
		} else if (status.toString().equalsIgnoreCase(
				VpnState.DISCONNECTING.toString())) {
			mVpnPreferences.setConnecting(false);
			mVpnPreferences.setConnect(false);
			// Active time is reset to 0 here, the counterpart of the timestamp set on CONNECTED.
			mVpnPreferences.setActiveTime(0);
			LogFile.writeLog("VPN CONNECTION'S STATUS : " + status.toString());
			LogFile.writeLog("Disconnect with vpn server");
			NotificationHelper.showNotification(context, context.getString(R.string.ocs_notify), context.getString(R.string.notification_not_running), R.drawable.icon_notification_red);
			DatabaseManagement databaseManagement = new DatabaseManagement(context);
			try {
				databaseManagement.open();
				// An empty account list throws on get(0); the catch only logs and the mobile usage
				// is not saved, and the database is closed all the same.
				ArrayList<Account> list = databaseManagement.getAll(mVpnPreferences.getEmail(),mVpnPreferences.getAccountNumber());
				databaseManagement.updateMobileBw(list.get(0).id
						, bandwidthHelper.getMobileBandwith());
			} catch (Exception e) {
				Log.d(TAG,e.toString());
			} finally {
				databaseManagement.close();
			}
			try {
				// The service is stopped even when the database update above failed.
				Intent i = new Intent(context,BandwidthService.class);
            	context.stopService(i);
            } catch (Exception e) {
            	Log.d(TAG,e.toString());
            }		
			
		} else if (status.toString().equalsIgnoreCase(
				VpnState.IDLE.toString())) {
			mVpnPreferences.setConnecting(false);
			mVpnPreferences.setConnect(false);
			NotificationHelper.showNotification(context, context.getString(R.string.ocs_notify), context.getString(R.string.notification_not_running), R.drawable.icon_notification_red);	
		}
		
		// Runs after the branches for every state that passed the profile and null checks,
		// including states no branch matched.
		ShortcutProvider.updateAllWidgets(context);
		
		if (!mVpnPreferences.getCertIsInstall() && !OcsVpnApi.IS_ICS) {
			Logger.d(TAG, "onReceive","no install cert");
		} else {
			Logger.d(TAG, "onReceive","install cert or ICS");
		}
		
		// With power off, the notification shown earlier in this same call is removed again.
		if(!mVpnPreferences.isPowerOn()){
			NotificationHelper.cancel(context);
		}
		

	}

	/**
	 * Sends a request to turn parental control off for this account with the given password, and
	 * the reply goes to the same callbacks.
	 */
	private void disableParentalControl(String currentPass) {
		Logger.d(TAG, "disableParentalControl");
		Request rq = BaseRequestFactory.getSetParentalCOntrolRequest();
		rq.put("license", mVpnPreferences.getAccountNumber());
		rq.put("flag", String.valueOf(false));
		rq.put("password", currentPass);
		mRequestManager.execute(rq,this);
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {

	}

	@Override
	public void onRequestDataError(Request request) {

	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		// Bandwidth figures are stored only when the type flag is true, and both strings are
		// parsed with Long.parseLong. The compression step below runs either way.
		boolean result = resultData.getBoolean("type");
		if (result) {
			String ocsBandwidth = resultData.getString("total_usage");
			String remainBandwidht = resultData.getString("remaining_bandwidth");
			bandwidthHelper.setOcsBandwidth(Long.parseLong(ocsBandwidth));
			bandwidthHelper.setRemainBandwidth(Long.parseLong(remainBandwidht));
		}
		if(mPreferences.getDataCompress()) {
			// The send runs on a new thread rather than the callback's thread, and it reports the
			// local IP with the on flag for this account.
			new Thread () {
	            public void run () {
	                // sends ip address to server so it can compress data;
	                String ipAddr;
	                ipAddr = SendCompressionData.getLocalIpAddress();

	                Log.d(TAG,"Local Ip Address : "+SendCompressionData.getLocalIpAddress());
	                SendCompressionData.send(mVpnPreferences.getAccountNumber(), ipAddr, "on");
	            }

			}.start();

		}
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {		
	}

	/**
	 * Maps seven error codes to string resources, and any other code, such as 109, returns the
	 * empty string. For example, 42 gives mes_error_42.
	 */
	public static String getMessageError(int error,Context context) {
		String message = "";
		switch (error) {
		case 7:
			message = context.getString(R.string.mes_error_7);
			break;
		case 5:
			message = context.getString(R.string.mes_error_5);
			break;
		case 42:
			message = context.getString(R.string.mes_error_42);
			break;
		case 48:
			message = context.getString(R.string.mes_error_48);
			break;
		case 101:
			message = context.getString(R.string.mes_error_101);
			break;
		case 103:
			message = context.getString(R.string.mes_error_103);
			break;
		case 102:
			message = context.getString(R.string.mes_error_102);
			break;
		}
		return message;
	}

}
