/*
 * Shows the connect dialog and fills it from the saved preferences. It then stores the profile
 * with the device VPN service, connects it, and waits on connectivity broadcasts until this
 * profile reaches a settled state. onCreate registers the receiver before start() runs, and
 * onDestroy unregisters it. Subclasses swap the action and the end condition by overriding start()
 * and isFinalState().
 */
package zensato.com.l2tp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.vpn.DeviceVpn;
import android.net.vpn.VpnState;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import zensato.com.R;
import zensato.com.util.LogFile;
import zensato.com.util.Logger;
import zensato.com.util.VpnPreferences;

/**
 * The connect dialog of the device VPN (before ICS, without certificate): fills in the account
 * number as user name and password, connects to the server without encryption and stays until
 * the connection is up or has failed. Cancel drops the attempt.
 */
public class ConnectActivity extends Activity {

	private static final String TAG = ConnectActivity.class.getSimpleName();

	protected VpnPreferences mVpnPreferences;

	/**
	 * Finishes once the state of this app's profile has settled.
	 */
	private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String profileName = intent.getStringExtra(DeviceVpn.EXTRA_PROFILE_NAME);
			VpnState state = (VpnState) intent.getSerializableExtra(DeviceVpn.EXTRA_CONNECTION_STATE);
			Logger.d(TAG, "onReceive", "profile: " + profileName + " state: " + state);
			// Broadcasts for any other profile are ignored. getId() falls back to the app's
			// profile name when none is saved. A null state never counts as final, so the dialog
			// stays open.
			if (profileName != null && profileName.equals(mVpnPreferences.getId()) && isFinalState(state)) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vpn_connect_dialog_view);
		mVpnPreferences = new VpnPreferences(this);
		// Registered before start() connects, so a state broadcast that arrives quickly is still
		// caught.
		registerReceiver(mStateReceiver, new IntentFilter(DeviceVpn.ACTION_VPN_CONNECTIVITY));
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel disconnects the profile before closing, so the attempt is not left
				// running with no dialog watching it.
				DeviceVpn.get(ConnectActivity.this).disconnect(mVpnPreferences.getId());
				finish();
			}
		});
		start();
	}

	/**
	 * Shows the profile and connects it.
	 */
	protected void start() {
		String accountNumber = mVpnPreferences.getAccountNumber();
		((TextView) findViewById(R.id.title)).setText(R.string.vpn_connecting);
		((TextView) findViewById(R.id.username_value)).setText(accountNumber);
		((TextView) findViewById(R.id.password_value)).setText(accountNumber);
		((CheckBox) findViewById(R.id.save_username)).setChecked(true);

		LogFile.writeLog("Connect to server " + mVpnPreferences.getIp());
		DeviceVpn deviceVpn = DeviceVpn.get(this);
		// The account number goes in as both user name and password; a null account number is
		// passed on unchanged.
		deviceVpn.setProfile(mVpnPreferences.getId(), mVpnPreferences.getIp(), accountNumber,
				accountNumber);
		deviceVpn.connect(mVpnPreferences.getId());
	}

	/**
	 * For connecting, the dialog closes on CONNECTED or on one of the states that end an attempt
	 * (IDLE, CANCELLED, UNUSABLE). CONNECTING or any other state keeps it open.
	 */
	protected boolean isFinalState(VpnState state) {
		return state == VpnState.CONNECTED || state == VpnState.IDLE
				|| state == VpnState.CANCELLED || state == VpnState.UNUSABLE;
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(mStateReceiver);
		super.onDestroy();
	}
}
