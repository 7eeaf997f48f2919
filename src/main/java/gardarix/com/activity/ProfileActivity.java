/*
 * Shows the signed-in account's profile, usage figures and device details, and sends the user to
 * the account website. On create it sends a statistics request. When that succeeds,
 * onRequestFinished saves each returned field to the preferences and calls updateInfo, which reads
 * those preferences back to fill the views. updateInfo may log the user out, or open a dialog
 * asking for a real name, which is then sent in a details update. Every request this screen starts
 * is added to mRequestList, the list shared with the base class; callbacks ignore requests not on
 * it, and onResume uses it to reattach or replay results after the screen comes back.
 */
package gardarix.com.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baseapi.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;

import java.util.Calendar;
import java.util.Date;

import zensato.com.util.Logger;

import gardarix.com.R;
import gardarix.com.bandwidth.BandwidthHelper;
import gardarix.com.util.DialogControl;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
	// Class Name
	private static final String TAG = ProfileActivity.class.getSimpleName();

	/**
	 * Filled from preferences in updateInfo, then overwritten keystroke by keystroke by the
	 * dialog's watchers; updateDetails sends whatever they hold, and only a successful update
	 * writes them back to preferences.
	 */
	private String mFirstName, mLastName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view must be set before the buttons are looked up, since findViewById
		// searches this layout.
		setContentView(R.layout.profile_activity);
		findViewById(R.id.btnRenewNow).setOnClickListener(this);
		findViewById(R.id.btnUpgradeNow).setOnClickListener(this);

		findViewById(R.id.btnManageMyAccount).setOnClickListener(this);
		getStatistic();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// need keep list after onPause
		for (int i = 0; i < mRequestList.size(); i++) {
			Request request = mRequestList.get(i);
			// A request still running gets this activity back as its listener, and the screen
			// returns to its busy state: progress shown, account button disabled.
			if (mRequestManager.isRequestInProgress(request)) {
				mRequestManager.addRequestListener(this, request);
				findViewById(R.id.btnManageMyAccount).setEnabled(false);
				mProgressDialog.show();
			} else {
				// A finished request's cached result is replayed through the usual callbacks while
				// it is still listed, then it is dropped; stepping back keeps the element that slid
				// into slot i from being skipped.
				mRequestManager.callListenerWithCachedData(this, request);
				mRequestList.remove(request);
				i--;
			}
		}
	}

	private void updateInfo() {

		// Get expiration date
		long nowTime = 0;
		try {
			// If the stored date cannot be parsed, nowTime stays 0, which is earlier than any
			// current time, so the check below logs the user out.
			nowTime = Date.parse(mPreferences.getExpirationDate());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Get remain bandwidth
		BandwidthHelper bandwidthHelper = new BandwidthHelper(this,
				mVpnPreferences.getAccountNumber());
		// Check Expiration date

		long curent = (long) Calendar.getInstance().getTimeInMillis();

		// Any one of three conditions is enough: the expiration time has passed, the helper
		// reports less than 950000 remaining, or the status is not "Active" (case ignored).
		if ((nowTime < curent) || bandwidthHelper.getRemainBandwidth() < 950000
				|| !mPreferences.getAccountStatus().equalsIgnoreCase("Active")) {
			// Expired, out of data or inactive account
			logOut();
		}

		// Re-enables the account button that getStatistic disabled while the request was running.
		findViewById(R.id.btnManageMyAccount).setEnabled(true);

		((TextView) findViewById(R.id.tvAccountNumber)).setText(mVpnPreferences
				.getAccountNumber());
		((TextView) findViewById(R.id.tvAccountStatus)).setText(mPreferences
				.getAccountStatus());
		((TextView) findViewById(R.id.tvActiveDate)).setText(mPreferences
				.getActivationDate());
		((TextView) findViewById(R.id.tvExpirationDate)).setText(mPreferences
				.getExpirationDate());
		((TextView) findViewById(R.id.tvOsName)).setText("Android "
				+ android.os.Build.VERSION.RELEASE);
		((TextView) findViewById(R.id.tvDeviceName)).setText(Build.MODEL);

		// The total shown is the sum of the mobile and Wi-Fi VPN counters, so it always equals the
		// two lines below it added together.
		long mobileBW = bandwidthHelper.getUsageConnectVPNBandwidth();
		long wifiBW = bandwidthHelper.getWifiConnectVPNBandwidth();
		long ocsBandwith = wifiBW + mobileBW;
		// OCS Bandwidth
		String strBwd = countBW(ocsBandwith);
		// 3G consumed
		String str3G = countBW(mobileBW);
		// Wifi consumed
		String strWifi = countBW(wifiBW);

		((TextView) findViewById(R.id.tvBwdConsumed)).setText(strBwd);
		((TextView) findViewById(R.id.tv3gConsumed)).setText(str3G);
		((TextView) findViewById(R.id.tvWifiConsumed)).setText(strWifi);

		((TextView) findViewById(R.id.tvBwdResetDate)).setText(mPreferences
				.getBandWidthResetDate());
		((TextView) findViewById(R.id.tvUserName)).setText(mPreferences
				.getFirstName()
				+ "\n" + mPreferences.getLastName());
		((TextView) findViewById(R.id.tvUserEmail)).setText(mVpnPreferences
				.getEmail());
		((TextView) findViewById(R.id.tvUserMobile)).setText(mPreferences
				.getPhoneNumber());

		String tShow = getString(R.string.tv_statistic_antiphishing_content);
		// Drops the last character of the resource text before the count is appended in red after
		// a space.
		tShow = tShow.substring(0, tShow.length() - 1);
		String antiphishingNumber = mPreferences.getAntiphisingAttacks();

		((TextView) findViewById(R.id.tvAntiphishing)).setText(Html
				.fromHtml("<font color=\"white\">" + tShow + "</font>"
						+ "<font color=\"red\"> " + antiphishingNumber
						+ "</font>"));

		Logger.d(TAG, "updateInfo",
				"First Name: " + mPreferences.getFirstName());
		Logger.d(TAG, "updateInfo", "Last Name: " + mPreferences.getLastName());
		mFirstName = mPreferences.getFirstName();
		mLastName = mPreferences.getLastName();
		// Null is tested first so equalsIgnoreCase is never called on null. Otherwise the dialog
		// opens only when both names match the same placeholder pair; for example "Trial" with
		// "Smith" does not open it.
		if ((mFirstName == null || mLastName == null)
				|| ((mFirstName.equalsIgnoreCase("First Name")) && (mLastName
						.equalsIgnoreCase("Last Name")))
				|| ((mFirstName.equalsIgnoreCase("Trial")) && (mLastName
						.equalsIgnoreCase("User")))
				|| ((mFirstName.equalsIgnoreCase("test")) && (mLastName
						.equalsIgnoreCase("test")))) {
			showNameDialog();
		}
	}

	private void showNameDialog() {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.title_name_dialog, null);

		EditText firstNameEditText = (EditText) view
				.findViewById(R.id.et_first_name);
		// Only a real-looking name is prefilled. Any placeholder value, for either pair, leaves
		// the field empty.
		if (mFirstName != null && !mFirstName.equalsIgnoreCase("First Name")
				&& !mFirstName.equalsIgnoreCase("Trial")
				&& !mFirstName.equalsIgnoreCase("test")) {
			firstNameEditText.setText(mFirstName);
		}
		EditText lastNameEditText = (EditText) view
				.findViewById(R.id.et_last_name);
		if (mLastName != null && !mLastName.equalsIgnoreCase("Last Name")
				&& !mLastName.equalsIgnoreCase("User")
				&& !mLastName.equalsIgnoreCase("test")) {
			lastNameEditText.setText(mLastName);
		}

		// OK sends the names currently held in mFirstName and mLastName. Cancel only closes the
		// dialog, and nothing is saved.
		AlertDialog nameDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setTitle("User Details")
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						updateDetails();
					}
				}).setNegativeButton("Cancel", null).create();
		nameDialog.setCanceledOnTouchOutside(false);

		// The watchers are attached after the prefill, so setting the text above does not run
		// afterTextChanged before the dialog is shown.
		firstNameEditText.addTextChangedListener(new TextChangeListener(
				nameDialog, TypeEditText.FIRST_NAME));
		lastNameEditText.addTextChangedListener(new TextChangeListener(
				nameDialog, TypeEditText.LAST_NAME));
		nameDialog.show();
	}

	public void onClick(View v) {
		// All three account buttons do the same thing: fetch a sign-in link and open it.
		switch (v.getId()) {
		case R.id.btnRenewNow:
		case R.id.btnUpgradeNow:
		case R.id.btnManageMyAccount:
			goToSite();
			break;
		default:
			break;
		}

	}

	private void getStatistic() {
		Logger.d(TAG, "getStatistic");

		// The account number is sent as "license". Adding the request to mRequestList is what lets
		// the callbacks below accept its result.
		Request request = BaseRequestFactory.getStatisticRequest();
		request.put("license", mVpnPreferences.getAccountNumber());

		mRequestManager.execute(request, this);
		mRequestList.add(request);
		mProgressDialog.show();
		findViewById(R.id.btnManageMyAccount).setEnabled(false);

	}

	private void updateDetails() {
		Logger.d(TAG, "updateDetails");
		Request request = BaseRequestFactory.getUpdateDetailsRequest();
		request.put("license", mVpnPreferences.getAccountNumber());
		// Sends the values typed in the dialog, not the stored ones.
		request.put("first_name", mFirstName);
		request.put("last_name", mLastName);
		mRequestManager.execute(request, this);
		mRequestList.add(request);
		mProgressDialog.show();
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		// Ignore requests not started by this activity
		if (!mRequestList.contains(request))
			return;
		switch (request.getRequestType()) {
		// The country list is handed to the base class and is not removed from mRequestList here.
		case BaseRequestFactory.REQUEST_TYPE_COUNTRIES:
			super.onRequestFinished(request, resultData);
			break;

		default:
			// The request is removed before its result is handled, so onResume will not replay it.
			mRequestList.remove(request);
			mProgressDialog.dismiss();
			Logger.d(TAG, "onRequestFinished");
			// The boolean "type" marks success. When it is false the progress dialog simply closes
			// and nothing is stored or shown.
			boolean result = resultData
					.getBoolean("type");

			if (result) {
				switch (request.getRequestType()) {
				// Statistic
				case BaseRequestFactory.REQUEST_TYPE_GET_STATISTIC: {
					String account_number = resultData
							.getString("account_number");
					String account_status = resultData
							.getString("account_status");
					String activation_date = resultData
							.getString("activation_date");
					String expiration_date = resultData
							.getString("expiration_date");
					String bandwidth_reset_date = resultData
							.getString("bandwidth_reset_date");
					String personal_firstname = resultData
							.getString("personal_firstname");
					String personal_lastname = resultData
							.getString("personal_lastname");
					String personal_phonenumber = resultData
							.getString("personal_phonenumber");
					String is_trial = resultData
							.getString("is_trial");
					String antiphishing_attacks = resultData
							.getString("antiphishing_attacks");
					boolean parental_control = resultData
							.getBoolean("parental_control");

					// Every field is stored before updateInfo runs, because updateInfo reads only
					// from preferences.
					mVpnPreferences.setAccountNumber(account_number);
					mPreferences.setAccountStatus(account_status);
					mPreferences.setActivationDate(activation_date);
					mPreferences.setExpirationDate(expiration_date);
					mPreferences.setBandwidthResetDate(bandwidth_reset_date);
					mPreferences.setFirstName(personal_firstname);
					mPreferences.setLastName(personal_lastname);
					mPreferences.setPhoneNumber(personal_phonenumber);

					mPreferences.setIsTrial(is_trial);
					mPreferences.setAntiphisingAttacks(antiphishing_attacks);
					mPreferences.setParentalControl(parental_control);

					updateInfo();

				}
					break;
				// Auto login link
				case BaseRequestFactory.REQUEST_TYPE_GET_AUTO_LOGIN_LINK: {
					String autoLoginLink = resultData
							.getString("data_usage_get_auto_login_link");
					// Opens the returned link with whatever app handles a view intent for that
					// URI.
					Intent intent = new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse(autoLoginLink));
					startActivity(intent);
				}
					break;
				// Update details
				case BaseRequestFactory.REQUEST_TYPE_UPDATE_DETAILS: {
					// The typed names become the stored names, and updateInfo redraws the screen.
					// If both names still form a placeholder pair, the name dialog opens again.
					mPreferences.setFirstName(mFirstName);
					mPreferences.setLastName(mLastName);
					updateInfo();
				}
				default:
					break;
				}
			}

			break;
		}
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		// Ignore requests not started by this activity
		if (!mRequestList.contains(request))
			return;
		// Removing the request keeps onResume from replaying a result for it later.
		mRequestList.remove(request);
		mProgressDialog.dismiss();

		Logger.d(TAG, "onRequestConnectionError", "statusCode: " + statusCode);

		final DialogControl errorDialog = new DialogControl(this);
		errorDialog.setFirstButton(getString(R.string.dialoghint_btn_close),
				new View.OnClickListener() {

					public void onClick(View v) {
						errorDialog.dismiss();
					}
				});
		errorDialog.setTitle(getString(R.string.title_error));
		// A connection failure shows the generic error text, whatever the status code.
		errorDialog.setMessageDisplay(getString(R.string.notification_error_toast));
		errorDialog.show();
	}

	@Override
	public void onRequestDataError(Request request) {
		// Ignore requests not started by this activity
		if (!mRequestList.contains(request))
			return;
		mRequestList.remove(request);
		mProgressDialog.dismiss();
		Logger.d(TAG, "onRequestDataError");

		final DialogControl errorDialog = new DialogControl(this);
		errorDialog.setFirstButton(getString(R.string.dialoghint_btn_close),
				new View.OnClickListener() {

					public void onClick(View v) {
						errorDialog.dismiss();
					}
				});

		errorDialog.setTitle(getString(R.string.title_error));
		// A data error shows the try-again text as the message instead.
		errorDialog.setMessageDisplay(getString(R.string.btn_try_again));
		errorDialog.show();
	}

	/**
	 * Get BWd and format show
	 */
	@SuppressLint("DefaultLocale")
	private String countBW(long bwd) {
		String strBW = "";
		// Uses decimal units (1 Gb = 1,000,000,000). Values pick Gb or Mb, and leading spaces are
		// added according to how many digits the whole part has. For example, 2,500,000,000 gives
		// "  2.50 Gb", and 45,000,000 gives "   45.00 Mb". String.format uses the default locale,
		// so the decimal separator can vary.
		if (bwd >= (1000 * 1000 * 1000)) {
			String.format("%.2f Gb", (bwd / (1000.0 * 1000 * 1000)));
			if ((int) (bwd / (1000.0 * 1000 * 1000)) < 10) {
				strBW = String.format("  %.2f Gb", (bwd / (1000.0 * 1000 * 1000)));
			} else if ((int) (bwd / (1000.0 * 1000 * 1000)) >= 10
					&& (int) (bwd / (1000.0 * 1000 * 1000)) < 100)
				strBW = String.format("   %.2f Gb", (bwd / (1000.0 * 1000 * 1000)));
			else
				strBW = String.format("%.2f Gb", (bwd / (1000.0 * 1000 * 1000)));
		} else if (bwd >= 0) {
			if ((int) (bwd / (1000.0 * 1000)) < 10) {
				strBW = String.format("     %.2f Mb", (bwd / (1000.0 * 1000)));
			} else if ((int) (bwd / (1000.0 * 1000)) >= 10
					&& (int) (bwd / (1000.0 * 1000)) < 100) {
				strBW = String.format("   %.2f Mb", (bwd / (1000.0 * 1000)));
			} else
				strBW = String.format("%.2f Mb", (bwd / (1000.0 * 1000)));
		} else {
			if ((int) (bwd / (1000.0 * 1000)) < 10) {
				strBW = String.format("     %.2f Mb", (bwd / (1000.0 * 1000)));
			} else if ((int) (bwd / (1000.0 * 1000)) >= 10
					&& (int) (bwd / (1000.0 * 1000)) < 100) {
				strBW = String.format("   %.2f Mb", (bwd / (1000.0 * 1000)));
			} else
				strBW = String.format("%.2f Mb", (bwd / (1000.0 * 1000)));
		}
		return strBW;
	}

	private void goToSite() {
		Logger.d(TAG, "goToSite");

		// The result arrives in onRequestFinished, which opens the link. The progress dialog stays
		// up until then.
		Request request = BaseRequestFactory.getGetAutoLoginLinkRequest();
		request.put("license", mVpnPreferences.getAccountNumber());

		mRequestManager.execute(request, this);
		mRequestList.add(request);
		mProgressDialog.show();
	}

	/**
	 * An inner class, so each keystroke writes straight into the activity's mFirstName or
	 * mLastName, chosen by the TypeEditText it was built with.
	 */
	class TextChangeListener implements TextWatcher {
		private AlertDialog mmAlertDialog;
		private TypeEditText mTypeEditText;

		TextChangeListener(AlertDialog alertDialog, TypeEditText text) {
			mmAlertDialog = alertDialog;
			mTypeEditText = text;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable s) {
			// OK is disabled whenever the field just edited is empty. Its state only reflects the
			// last field changed, not both fields.
			mmAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setEnabled(s.length() > 0);
			switch (mTypeEditText) {
			case FIRST_NAME:
				mFirstName = s.toString();
				break;
			case LAST_NAME:
				mLastName = s.toString();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Tells a TextChangeListener which name field it updates.
	 */
	enum TypeEditText {
		FIRST_NAME, LAST_NAME
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This screen's own item is consumed with no action. Every other item goes to the base class.
		case MENU_PROFILE:
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
