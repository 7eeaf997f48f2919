/*
 * Home screen that starts, stops and mirrors the VPN connection. onResume registers for the
 * vpn.connectivity broadcast and paints the state from stored preferences; the receiver then
 * repaints from each broadcast, and onPause unregisters it, so the two calls must stay paired. The
 * check box starts a manual connection through VpnConnectionManager after a licence check, or
 * disconnects; either way the label changes at once, before any broadcast arrives. updateInfo
 * works out the 3G figures from the stored limit string and BandwidthHelper's count. Before ICS
 * the screen also offers certificate installation and records a successful result.
 */
package gardarix.com.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.vpn.VpnState;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import zensato.com.manager.VpnConnectionManager;
import zensato.com.util.Logger;
import zensato.com.util.Util;
import zensato.com.vpn4.OcsVpnApi;

import gardarix.com.R;
import gardarix.com.bandwidth.BandwidthHelper;
import gardarix.com.util.DialogControl;
import gardarix.com.util.NotificationHelper;

/**
 * Home screen: the protection switch, the connection state, the country and the 3G data used and
 * left in this billing period.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = MainActivity.class.getSimpleName();

	/** The VPN state broadcast, also received by InitConnection. */
	private static final String ACTION_VPN_CONNECTIVITY = "vpn.connectivity";

	/** Pre-ICS system credential installer (KeyChain only exists from ICS). */
	private static final String ACTION_INSTALL_CREDENTIALS = "android.credentials.INSTALL";

	private static final int REQUEST_INSTALL_CERT = 201;

	private CheckBox mCheckBoxOnOff;

	/**
	 * Follows the state broadcasts while the screen is shown. The state is read from the broadcast
	 * itself, since InitConnection may store it after this receiver runs.
	 */
	private final BroadcastReceiver mVpnStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other profiles are ignored; the name match ignores case.
			String profileName = intent.getStringExtra("profile_name");
			if (profileName == null || !profileName.equalsIgnoreCase(Util.VPN_NAME)) {
				return;
			}
			VpnState state = (VpnState) intent.getSerializableExtra("connection_state");
			Logger.d(TAG, "onReceive", "state: " + state);
			// CONNECTED and CONNECTING are shown as such, any other state as inactive; a missing
			// state leaves the switch unchanged, but the info is still refreshed.
			if (state == VpnState.CONNECTED) {
				showProtectionStatus(true, false);
			} else if (state == VpnState.CONNECTING) {
				showProtectionStatus(false, true);
			} else if (state != null) {
				showProtectionStatus(false, false);
			}
			updateInfo();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		mCheckBoxOnOff = (CheckBox) findViewById(R.id.cbONOFF);
		mCheckBoxOnOff.setOnClickListener(this);
		findViewById(R.id.btnLearnMore).setOnClickListener(this);
		findViewById(R.id.btnInstallEncryption).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while visible, so broadcasts during a pause are missed; the repaint from
		// preferences below covers them.
		registerReceiver(mVpnStateReceiver, new IntentFilter(ACTION_VPN_CONNECTIVITY));

		// The certificate is only installed by hand before ICS.
		boolean needCert = !OcsVpnApi.IS_ICS && !mVpnPreferences.getCertIsInstall();
		findViewById(R.id.layout_encryption).setVisibility(needCert ? View.VISIBLE : View.GONE);

		// Connected takes precedence over connecting in showProtectionStatus.
		showProtectionStatus(mVpnPreferences.isConnect(), mVpnPreferences.isConnecting());
		updateInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mVpnStateReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cbONOFF:
			// isChecked already shows the state after the tap, so checked means the user has just
			// turned protection on.
			if (mCheckBoxOnOff.isChecked()) {
				connect();
			} else {
				Logger.d(TAG, "onClick", "disconnect");
				mVpnConnectionManager.disconnect(getApplicationContext());
				// The label shows inactive at once, without waiting for a broadcast.
				showProtectionStatus(false, false);
			}
			break;
		case R.id.btnLearnMore:
			startActivity(new Intent(this, LearnMoreActivity.class));
			// Finishing removes this screen from the back stack.
			finish();
			break;
		case R.id.btnInstallEncryption:
			// The outcome arrives in onActivityResult under REQUEST_INSTALL_CERT.
			startActivityForResult(new Intent(ACTION_INSTALL_CREDENTIALS), REQUEST_INSTALL_CERT);
			break;
		default:
			break;
		}
	}

	/**
	 * Connects by hand unless the licence has run out (expired or bandwidth used up).
	 */
	private void connect() {
		if (!NotificationHelper.checkNotExprire(this)) {
			Logger.d(TAG, "connect", "expired");
			// Reset because the tap has already checked the box.
			mCheckBoxOnOff.setChecked(false);
			final DialogControl dialog = new DialogControl(this);
			dialog.setTitle(getString(R.string.title_error));
			dialog.setMessageDisplay(getString(R.string.bandwidth_expired));
			dialog.setFirstButton(getString(R.string.dialoghint_btn_close),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			dialog.show();
			return;
		}
		// The receivers reconnect on their own only after the first manual connect.
		if (!mPreferences.getFirstConnect()) {
			mPreferences.setFirstConnect(true);
		}
		Logger.d(TAG, "connect", "manual");
		mVpnConnectionManager.connect(this, VpnConnectionManager.ConnectType.MANUAL);
		// Shows connecting until a state broadcast arrives.
		showProtectionStatus(false, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_INSTALL_CERT) {
			Logger.d(TAG, "onActivityResult", "install cert: " + resultCode);
			// Both preference stores record the certificate; any other result leaves the
			// encryption section visible.
			if (resultCode == RESULT_OK) {
				mVpnPreferences.setCertIsInstall(true);
				mPreferences.setInstallCert(true);
				// The managers read the flag when created.
				initVpnConnectionManager();
				findViewById(R.id.layout_encryption).setVisibility(View.GONE);
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showProtectionStatus(boolean connected, boolean connecting) {
		// Checked while connecting as well, so a tap during connecting unchecks the box and
		// disconnects.
		mCheckBoxOnOff.setChecked(connected || connecting);
		int status;
		if (connected) {
			status = R.string.tv_vpn_actived;
		} else if (connecting) {
			status = R.string.vpn_connecting;
		} else {
			status = R.string.tv_not_active;
		}
		((TextView) findViewById(R.id.tvProtectionStatus)).setText(getString(status));
	}

	/**
	 * Shows the country, the 3G data used and left against the limit, and compression.
	 */
	private void updateInfo() {
		String country = mVpnPreferences.getCountry();
		((TextView) findViewById(R.id.countryTitle)).setText(getString(R.string.tv_setting_country_choice)
				+ " " + (country != null ? country : ""));

		BandwidthHelper bandwidthHelper = new BandwidthHelper(this, mVpnPreferences.getAccountNumber());
		long used = bandwidthHelper.getMobileBandwith();
		// E.g. limit "1Gb" with 300,000,000 bytes used leaves 700,000,000; usage past the limit is
		// clamped to 0.
		long left = parseDataLimit(mPreferences.getCellularDataLimit()) - used;
		if (left < 0) {
			left = 0;
		}
		((TextView) findViewById(R.id.tv3gData)).setText(getString(R.string.tv_main_3g_data)
				+ " " + formatBytes(used));
		((TextView) findViewById(R.id.tv3gDataLeft)).setText(getString(R.string.tv_main_3g_data_left)
				+ " " + formatBytes(left));

		((TextView) findViewById(R.id.tvCompression)).setText(getString(R.string.tv_main_compression)
				+ " " + getString(mPreferences.getDataCompress() ? R.string.tv_vpn_actived
						: R.string.compress_off));
	}

	/**
	 * The cellular data limit in bytes from its stored form: a number with "Mb" or "Gb"
	 * ("250Mb", "1Gb"). Anything else counts as no limit left (0).
	 */
	static long parseDataLimit(String limit) {
		if (limit == null) {
			return 0;
		}
		// Lower-casing makes "250MB" and "250mb" parse the same.
		String value = limit.trim().toLowerCase();
		long unit;
		if (value.endsWith("gb")) {
			// Decimal units: 1 Gb is 1,000,000,000 bytes, 1 Mb is 1,000,000.
			unit = 1000L * 1000 * 1000;
		} else if (value.endsWith("mb")) {
			unit = 1000L * 1000;
		} else {
			return 0;
		}
		try {
			// Fractions are allowed and the cast truncates; e.g. "1.5Gb" gives 1,500,000,000 and
			// "Gb" alone throws NumberFormatException and gives 0.
			return (long) (Double.parseDouble(value.substring(0, value.length() - 2).trim()) * unit);
		} catch (NumberFormatException e) {
			Logger.e(TAG, "parseDataLimit", e);
			return 0;
		}
	}

	/**
	 * Bytes as megabytes, or gigabytes from 1 Gb on.
	 */
	static String formatBytes(long bytes) {
		// Just below the threshold rounds up in the Mb branch: 999,999,999 bytes shows as "1000.00
		// Mb".
		if (bytes >= 1000L * 1000 * 1000) {
			return String.format("%.2f Gb", bytes / (1000.0 * 1000 * 1000));
		}
		return String.format("%.2f Mb", bytes / (1000.0 * 1000));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back shows the exit dialog, as on the login screen.
		case KeyEvent.KEYCODE_BACK:
			// Consumes Back, so the screen only closes through the exit dialog.
			showExitDialog();
			return true;

		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
}
