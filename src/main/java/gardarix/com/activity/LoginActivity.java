/*
 * Runs the sign-in screen. It checks the email and account number the user enters, then drives a
 * chain of requests: login, then statistics, then traffic usage, then a local check of expiry,
 * bandwidth and account status. Each step runs only when the previous response reports success.
 * Requests are tracked in the inherited mRequestList, and every callback ignores responses for
 * requests not in that list. The results are saved to mPreferences and mVpnPreferences, and only a
 * fully passing check marks the user as logged in and opens MainActivity. onResume reattaches to
 * pending requests and can start the chain again after a license purchase.
 */
package gardarix.com.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.baseapi.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;

import java.util.Calendar;
import java.util.Date;

import zensato.com.util.Logger;

import gardarix.com.R;
import gardarix.com.bandwidth.BandwidthHelper;
import gardarix.com.bandwidth.DatabaseManagement;
import gardarix.com.model.Account;
import gardarix.com.util.DialogControl;
import gardarix.com.util.Utils;

/**
 * Activity for Login function.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Passed as the first argument to every Logger.d call in this class.
	 */
	private static final String TAG = LoginActivity.class.getSimpleName();
	
	private EditText mEditTextEmailAddress;
	private EditText mEditTextOCSAccountNumber;
	/**
	 * Created anew in checkAccountStatus for the stored account number and read there for the
	 * remaining bandwidth.
	 */
	private BandwidthHelper mBandwidthHelper;

	/**
	 * One field is shared by the validation, failure and connection-error dialogs. Each new dialog
	 * replaces the reference, and the button listeners dismiss whatever the field holds when they
	 * are clicked.
	 */
	private DialogControl mDialogControl;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		
		// The activity itself is the single click handler for all three buttons; onClick tells
		// them apart by view id.
		findViewById(R.id.btnLogin).setOnClickListener(this);
		findViewById(R.id.btnClear).setOnClickListener(this);
		findViewById(R.id.btnBuyNow).setOnClickListener(this);
		
		mEditTextEmailAddress = (EditText) findViewById(R.id.etEmailAddress);
		mEditTextOCSAccountNumber = (EditText) findViewById(R.id.etOCSAccountNumber);
		
		/**
		 * Re-enable the login button when the progress dialog is dismissed
		 */
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				findViewById(R.id.btnLogin).setEnabled(true);
			}
		});

		loadCountries(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Giving the clear button focus takes focus away from both edit texts each time the screen
		// resumes.
		findViewById(R.id.btnClear).setFocusableInTouchMode(true);
		findViewById(R.id.btnClear).requestFocus();

		final CheckBox checkBox = (CheckBox) findViewById(R.id.cbRemember);
		// With the remember flag set, both fields are filled from the stored credentials;
		// otherwise they are emptied.
		if(mPreferences.getRememberLoginData()){
			checkBox.setChecked(true);
			mEditTextEmailAddress.setText(mVpnPreferences.getEmail());
			mEditTextOCSAccountNumber.setText(mVpnPreferences.getAccountNumber());
		}else {
			checkBox.setChecked(false);
			mEditTextEmailAddress.setText("");
			mEditTextOCSAccountNumber.setText("");
		}
		
		// This runs after the branch above, so it overrides an unchecked box when no email and no
		// account number have ever been stored.
		if(mVpnPreferences.getEmail() == null && mVpnPreferences.getAccountNumber() == null){
			checkBox.setChecked(true);
		}
		
		// An already logged-in user goes straight to MainActivity; the rest of onResume is
		// skipped.
		if (mVpnPreferences.isLogin()) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}

		// The button is enabled first; the loop below disables it again if a login-chain request
		// is still running.
		findViewById(R.id.btnLogin).setEnabled(true);

		// Walk the requests still pending. After a removal, i-- keeps the index on the element
		// that shifted into this slot. Only login-chain requests that are still running get a
		// listener again and block the button. Every other request gets its cached result
		// delivered while still listed, then is dropped.
		for (int i = 0; i < mRequestList.size(); i++) {
			final Request request = mRequestList.get(i);

			// If the request is in progress, we add a listener to be notified of its
			// end only if the request belongs to the login flow.
			if (mRequestManager.isRequestInProgress(request)
				&& ((request.getRequestType() == BaseRequestFactory.REQUEST_TYPE_LOGIN)
					|| (request.getRequestType() == BaseRequestFactory.REQUEST_TYPE_TRAFFIC_USAGE)
					|| (request.getRequestType() == BaseRequestFactory.REQUEST_TYPE_BUY_LICENSE)
					|| (request.getRequestType() == BaseRequestFactory.REQUEST_TYPE_GET_STATISTIC))) {
				mRequestManager.addRequestListener(this, request);
				
				// Set up the UI to show that a request is in progress
				findViewById(R.id.btnLogin).setEnabled(false);
				
				mProgressDialog.show();
			} else {
				mRequestManager.callListenerWithCachedData(this, request);
				mRequestList.remove(request);
				// Example: with [A finished, B running login], A sits at index 0, is delivered and
				// removed, and i goes to -1 then back to 0, so B (now at index 0) is still
				// examined.
				i--;
			}
		}
		
		// Check license after buy new license from buy now activity
		Logger.d(TAG, "onResume", "after: " + mPreferences.getLoginAfterBuyLicense());
		// The purchase flow sets this flag. It is cleared in the login response handler, so the
		// automatic login below runs once per login response rather than on every resume.
		if(mPreferences.getLoginAfterBuyLicense()){
			mEditTextEmailAddress.setText(mVpnPreferences.getEmail());
			mEditTextOCSAccountNumber.setText(mVpnPreferences.getAccountNumber());
			checkBox.setChecked(true);
			login();
		}
	}

	/**
	 * Check account status
	 */
	private void checkAccountStatus() {
		
		// Built here so the remaining-bandwidth check reads the value the traffic-usage handler
		// just saved for this account number.
		mBandwidthHelper = new BandwidthHelper(this, mVpnPreferences.getAccountNumber());
		
		// Check Expiration Date
		long expirationDate = 0;
		// If parsing throws, expirationDate stays 0, which is below the current time, so the
		// account is treated as expired.
		try {
			expirationDate = Date.parse(mPreferences.getExpirationDate());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Calendar calendar = Calendar.getInstance();
		final long currentTime = calendar.getTimeInMillis();
		
		// The checks run in a fixed order: expiry, then remaining bandwidth, then account status.
		// The first one that fails re-enables the button, closes the progress dialog and shows a
		// dialog; only when all pass does login complete.
		if(expirationDate < currentTime){
			findViewById(R.id.btnLogin).setEnabled(true);
			mProgressDialog.dismiss();
			
			final DialogControl dialogControl = new DialogControl(this);
			dialogControl.setFirstButton(getString(R.string.btn_statistic_renew_now), 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the purchase flow before closing this dialog.
							buyNow();
							dialogControl.dismiss();
						}
					});	
			dialogControl.setSecondButton(getString(R.string.btn_cancel), 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogControl.dismiss();
						}
					});	
			dialogControl.setTitle(getString(R.string.notify_login_fail_title));
			dialogControl.setMessageDisplay(getString(R.string.notif_paid_not_active));
			dialogControl.show();
		}else{
			// Check remain bandwidth
			if(mBandwidthHelper.getRemainBandwidth() < 950000.0){
				findViewById(R.id.btnLogin).setEnabled(true);
				
				mProgressDialog.dismiss();
				
				final DialogControl dialogControl = new DialogControl(this);
				dialogControl.setFirstButton(getString(R.string.btn_statistic_upgrade_now), 
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								buyNow();
								dialogControl.dismiss();
							}
						});	
				dialogControl.setSecondButton(getString(R.string.btn_cancel), 
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogControl.dismiss();
							}
						});	
				dialogControl.setTitle(getString(R.string.notify_login_fail_title));
				dialogControl.setMessageDisplay(getString(R.string.notif_paid_active_bw_reach));
				dialogControl.show();
			}else{
				// Check Account Status
				if (!mPreferences.getAccountStatus().equalsIgnoreCase("Active")){
					findViewById(R.id.btnLogin).setEnabled(true);
					mProgressDialog.dismiss();
					
					final DialogControl dialogControl = new DialogControl(this);
					dialogControl.setSecondButton(getString(R.string.btn_cancel), 
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialogControl.dismiss();
								}
							});	
					dialogControl.setTitle(getString(R.string.notify_login_fail_title));
					dialogControl.setMessageDisplay(getString(R.string.notif_paid_account_not_active));
					dialogControl.show();
				}else{
					// This is the flag onResume checks, so later visits to this screen go straight
					// to MainActivity.
					mVpnPreferences.setLogin(true);
					
					startActivity(new Intent(this, MainActivity.class));
					finish();
				}
			}
		}
	}

	/**
	 * View.onClickListener implementation
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			// Hides the soft keyboard for both fields before validating and sending.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(mEditTextEmailAddress.getWindowToken(), 0);
		    imm.hideSoftInputFromWindow(mEditTextOCSAccountNumber.getWindowToken(), 0);
		    
			login();
			break;
		case R.id.btnClear:
			mEditTextEmailAddress.setText("");
			mEditTextOCSAccountNumber.setText("");
			break;
		case R.id.btnBuyNow:
			buyNow();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks in order: empty email, empty account number, then email format. Each failure shows a
	 * dialog, and only input that passes all three sends the login request.
	 */
	private void login() {
		Logger.d(TAG, "login");
		
		// Get detail to login
		String emailAddress = mEditTextEmailAddress.getText().toString();
		String ocsAccountNumber = mEditTextOCSAccountNumber.getText().toString();
		
		Logger.d(TAG, "login", "email: " + emailAddress);
		// Only the length of the account number is logged, not its value.
		Logger.d(TAG, "login", "accountNumber length: " + ocsAccountNumber.length());
		Logger.d(TAG, "login", "validate: " + Utils.isValidEmailAddress(emailAddress));
		
		// Check required details
		if(emailAddress.length() == 0){
			mDialogControl = new DialogControl(this);
			mDialogControl.setTitle(getString(R.string.notify_login_fail_title));
			mDialogControl.setFirstButton(getString(R.string.btn_back), 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialogControl.dismiss();
						}

					});
			mDialogControl.setMessageDisplay(
					Utils.getMessage(Utils.STR_EMAIL_IS_REQUIRED_PARAMETER, this));
			
			try {
				mDialogControl.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(ocsAccountNumber.length() == 0){
			mDialogControl = new DialogControl(this);
			mDialogControl.setTitle(getString(R.string.notify_login_fail_title));
			mDialogControl.setFirstButton(getString(R.string.btn_back), 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialogControl.dismiss();
						}

					});
			mDialogControl.setMessageDisplay(
					Utils.getMessage(Utils.STR_LICENSE_IS_REQUIRED_PARAMETER, this));
			
			try {
				mDialogControl.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// Check verify email address
			if (Utils.isValidEmailAddress(emailAddress)) {
				// Saved before sending. The request reads the values back from these preferences,
				// and the later statistics and traffic-usage requests reuse the same stored
				// account number.
				mVpnPreferences.setEmail(emailAddress);
				mVpnPreferences.setAccountNumber(ocsAccountNumber);
				
				// Send login request
				Request loginRequest = BaseRequestFactory.getLoginRequest();
				loginRequest.put("email", mVpnPreferences.getEmail());
				loginRequest.put("license", mVpnPreferences.getAccountNumber());
				mRequestManager.execute(loginRequest, this);
				
				// Update UI
				mRequestList.add(loginRequest);
				findViewById(R.id.btnLogin).setEnabled(false);
				// Any exception from showing the progress dialog is ignored here, so login still
				// proceeds.
				try {
					mProgressDialog.show();
				} catch (Exception e) {
				}
				
				CheckBox checkBox = (CheckBox) findViewById(R.id.cbRemember);
				// The remember choice is saved only when a request is actually sent.
				mPreferences.setRememberLoginData(checkBox.isChecked());
			}else{
				mDialogControl = new DialogControl(this);
				mDialogControl.setTitle(getString(R.string.notify_login_fail_title));
				mDialogControl.setFirstButton(getString(R.string.btn_back), 
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mDialogControl.dismiss();
							}

						});
				mDialogControl.setMessageDisplay(getString(R.string.msg_type_verify_email));
				
				try {
					mDialogControl.show();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * RequestListener implementation
	 */

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		// Responses for requests not in the list are dropped entirely, including those of types
		// the default branch would pass to the superclass.
		if (mRequestList.contains(request)) {
			// The boolean "type" carries each response's success flag.
			boolean result = resultData.getBoolean("type");

			switch (request.getRequestType()) {
			case BaseRequestFactory.REQUEST_TYPE_LOGIN:
				Logger.d(TAG, "onRequestFinished", "REQUEST_TYPE_LOGIN");
				// The login request is removed and the buy-license flag cleared whether or not
				// login succeeded.
				mRequestList.remove(request);
				mPreferences.setLoginAfterBuyLicense(false);
				
				if (result) {
					// On success the chain continues with the statistics request, and the progress
					// dialog stays open.
					Request getStatisticRequest = BaseRequestFactory.getStatisticRequest();
					getStatisticRequest.put("license", mVpnPreferences.getAccountNumber());
					mRequestManager.execute(getStatisticRequest, this);
					mRequestList.add(getStatisticRequest);
				} else {
					findViewById(R.id.btnLogin).setEnabled(true);
					mProgressDialog.dismiss();
					mDialogControl = new DialogControl(this);
					mDialogControl.setTitle(getString(R.string.notify_login_fail_title));
					mDialogControl.setFirstButton(getString(R.string.btn_back), 
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mDialogControl.dismiss();
								}

							});
					// The server message is passed through Utils.getMessage before display.
					String message = resultData.getString("message");
					mDialogControl.setMessageDisplay(Utils.getMessage(message, this));
					
					try {
						mDialogControl.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			
			case BaseRequestFactory.REQUEST_TYPE_GET_STATISTIC:
				Logger.d(TAG, "onRequestFinished", "REQUEST_TYPE_GET_STATISTIC");
				boolean status = resultData.getBoolean("type");
				
				if(status){
					String accountStatus = resultData.getString("account_status");
					String activationDate = resultData
							.getString("activation_date");
					String expirationDate = resultData
							.getString("expiration_date");
					String bandwidthResetDate = resultData
							.getString("bandwidth_reset_date");
					String personalFirstName = resultData
							.getString("personal_firstname");
					String personalLastName = resultData
							.getString("personal_lastname");
					String personalPhoneNumber = resultData
							.getString("personal_phonenumber");
					String isTrial= resultData
							.getString("is_trial");
					String antiphishingAttacks = resultData
							.getString("antiphishing_attacks");
					boolean parentalControl = resultData
							.getBoolean("parental_control");
					
					// Every field from the statistics response is stored in the preferences that
					// checkAccountStatus and later screens read.
					mPreferences.setAccountStatus(accountStatus);
					mPreferences.setActivationDate(activationDate);
					mPreferences.setExpirationDate(expirationDate);
					mPreferences.setBandwidthResetDate(bandwidthResetDate);
					mPreferences.setFirstName(personalFirstName);
					mPreferences.setLastName(personalLastName);
					mPreferences.setPhoneNumber(personalPhoneNumber);
					mPreferences.setIsTrial(isTrial);
					mPreferences.setAntiphisingAttacks(antiphishingAttacks);
					mPreferences.setParentalControl(parentalControl);
					// When parental control is on, manual protection mode is turned off; when it
					// is off, the stored mode is left as it was.
					if(parentalControl){
						mPreferences.setProtectionModeIsManual(false);
					}

					// Request traffic usage
					Request trafficUsageRequest = BaseRequestFactory.getTrafficUsageRequest();
					trafficUsageRequest.put("license", mVpnPreferences.getAccountNumber());
					mRequestManager.execute(trafficUsageRequest, this);
					
					// Update UI
					mRequestList.add(trafficUsageRequest);
				}else{
					findViewById(R.id.btnLogin).setEnabled(true);
					mProgressDialog.dismiss();
					mDialogControl = new DialogControl(this);
					mDialogControl.setTitle(getString(R.string.notify_login_fail_title));
					mDialogControl.setFirstButton(getString(R.string.btn_back), 
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mDialogControl.dismiss();
								}

							});
					String message = resultData.getString("message");
					mDialogControl.setMessageDisplay(Utils.getMessage(message, this));
					
					try {
						mDialogControl.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			case BaseRequestFactory.REQUEST_TYPE_TRAFFIC_USAGE:
				Logger.d(TAG, "onRequestFinished", "REQUEST_TYPE_TRAFFIC_USAGE");
				result = resultData.getBoolean("type");
				Logger.d(TAG, "onRequestFinished", "result?: " + result);
				
				if (result) {
					String totalUsage = resultData.getString("total_usage");
					String remainningBandwidth = resultData.getString("remaining_bandwidth");
					
					// Save bandwidth
					BandwidthHelper bandwidthHelper = new BandwidthHelper(this, mVpnPreferences.getAccountNumber());
					// Both counts arrive as strings and are stored as longs.
					bandwidthHelper.setOcsBandwidth(Long.parseLong(totalUsage));
					bandwidthHelper.setRemainBandwidth(Long.parseLong(remainningBandwidth));
					// The same current mobile transmit-plus-receive total is stored both as the
					// before-login value and as the start baseline.
					bandwidthHelper.setBeforeLoginMobileBW(TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes());
					
					// Save bandwidth
					bandwidthHelper.setStartMobileBW(TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes());

					// Save account data to database
					DatabaseManagement db = new DatabaseManagement(getBaseContext());
					db.open();

					// An account row is inserted only if none exists for this email and account
					// number. Existing accounts keep their billing date and their bandwidth
					// counters.
					if (db.getAll(mVpnPreferences.getEmail(),mVpnPreferences.getAccountNumber()).size() == 0) {
						Account account = new Account();
						account.email = mVpnPreferences.getEmail();
						account.ocsNumber = mVpnPreferences.getAccountNumber();
						Calendar cal = Calendar.getInstance();
						// The billing date is the day of the month of the first login; for
						// example, a first login on the 15th stores 15.
						account.billingDate = cal.get(Calendar.DATE);
						account.timeSetBillingDate = cal.getTimeInMillis();

						// Stored as a string, keyed by the account number.
						mPreferences.setBillingDate(account.billingDate + "",mVpnPreferences.getAccountNumber());

						// A new account starts with every mobile and usage bandwidth counter at
						// zero.
						bandwidthHelper.setMobileBandwith(0);
						bandwidthHelper.setMobileBandwidthSaved(0);
						bandwidthHelper.setTotalMobileBandwidth(0);
						bandwidthHelper.setUsageBandwidth(0);
						bandwidthHelper.setUsageConnectVPNBandwidth(0);

						db.insert(account);
					}
					db.close();

					// Check account status
					checkAccountStatus();
					
				} else {
					findViewById(R.id.btnLogin).setEnabled(true);
					mProgressDialog.dismiss();
					mDialogControl = new DialogControl(this);
					mDialogControl.setTitle(getString(R.string.notify_login_fail_title));
					mDialogControl.setFirstButton(getString(R.string.btn_back), 
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mDialogControl.dismiss();
								}

							});
					String message = resultData.getString("message");
					mDialogControl.setMessageDisplay(Utils.getMessage(message, this));
					
					try {
						mDialogControl.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
				
			default:
				// Listed requests of any other type are handled by BaseActivity.
				super.onRequestFinished(request, resultData);
				break;
			}
		}
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		// The button is enabled even when the failed request is not one of this screen's listed
		// requests.
		findViewById(R.id.btnLogin).setEnabled(true);
		
		if (mRequestList.contains(request)) {
			mRequestList.remove(request);
			mProgressDialog.dismiss();
			
			Logger.d(TAG, "onRequestConnectionError", "statusCode: " + statusCode);
			mDialogControl = new DialogControl(this);
			mDialogControl.setTitle(getString(R.string.title_error));
			mDialogControl.setFirstButton(getString(R.string.btn_try_again), 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Try again runs login() with whatever the two fields hold now.
							login();
							mDialogControl.dismiss();
						}
				});	
			mDialogControl.setSecondButton(getString(R.string.btn_cancel), 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialogControl.dismiss();
						}
				});	
			mDialogControl.setMessageDisplay(getString(R.string.connect_problem));
			
			try {
				mDialogControl.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestDataError(Request request) {
		findViewById(R.id.btnLogin).setEnabled(true);
		
		// Unlike a connection error, a data error only removes the request and closes the progress
		// dialog; no message is shown.
		if (mRequestList.contains(request)) {
			mRequestList.remove(request);
			mProgressDialog.dismiss();
			Logger.d(TAG, "onRequestDataError");

		}
	}
	
	/*
	 * Show the exit dialog when the back key is pressed.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning true consumes the back key, so the activity is not finished by default and
			// the exit dialog decides instead.
			showExitDialog();
			return true;

		default:
			break;

		}

		return super.onKeyDown(keyCode, event);
	}
}
