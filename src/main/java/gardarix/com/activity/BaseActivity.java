/*
 * Base screen for the VPN client's activities: it applies the saved language, builds shared
 * dialogs, options menu and navigation, and keeps the list of VPN servers that the user picks a
 * country from. onCreate restores the pending request list, starts a cursor loader over the server
 * table, chooses a connection manager and, while the first-run flag is unset, starts a background
 * download of the servers. Requests sent through the request manager are recorded in mRequestList,
 * and each callback acts only on requests found there. When the loader delivers rows,
 * onLoadFinished rebuilds the sorted server and name lists and, on first run, stores a default
 * server and default settings. It also reopens the country chooser when a download was started
 * from the menu.
 */
package gardarix.com.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.baseapi.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vpn4allapi.data.requestmanager.BaseRequestManager;
import com.vpn4allapi.model.VPNServer;
import com.vpn4allapi.provider.PoCContent;
import com.vpn4allapi.provider.util.ProviderCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import zensato.com.manager.VpnConnectionManager;
import zensato.com.manager.VpnFroyo;
import zensato.com.manager.VpnFroyoWithCert;
import zensato.com.manager.VpnICSManager;
import zensato.com.util.Logger;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn4.OcsVpnApi;

import gardarix.com.R;
import gardarix.com.util.DialogControl;
import gardarix.com.util.NotificationHelper;
import gardarix.com.util.Preferences;
import gardarix.com.util.lang.LangList;

/**
 * Subclasses inherit the menu, language switching, country selection and request tracking; the
 * static fields are shared by every instance, so values set by one screen are seen by the next.
 */
class BaseActivity extends FragmentActivity implements
		RequestManager.RequestListener, LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * Obtained in onCreate; its listener registration follows onResume and onPause.
	 */
	protected BaseRequestManager mRequestManager;

	/**
	 * Created only when still null, so the first activity's instance is reused by all later ones.
	 */
	protected static Preferences mPreferences;

	/**
	 * Shared like mPreferences; holds login, connection and selected-server state read throughout
	 * this class.
	 */
	protected static VpnPreferences mVpnPreferences;

	/**
	 * Built in createDialogs and shown by buyNow when no account name looks like an email address.
	 */
	private AlertDialog mAddAccountDialog;

	/**
	 * Sent with the add-account settings intent; onActivityResult opens the purchase screen only
	 * for this code with RESULT_OK.
	 */
	private static final int REQUEST_ADD_ACCOUNT = 102;

	/**
	 * The MENU_ ids serve both as item ids in onPrepareOptionsMenu and as the cases in
	 * onOptionsItemSelected, so each value must stay unique.
	 */
	protected static final int MENU_LOGIN = 1;

	protected static final int MENU_BUY_NOW = 2;

	protected static final int MENU_COUNTRY = 3;

	protected static final int MENU_SETTINGS = 4;

	protected static final int MENU_PROFILE = 5;

	protected static final int MENU_MY_DATA_USAGE = 6;

	protected static final int MENU_LOG_OUT = 7;

	protected static final int MENU_SUPPORT = 8;

	protected static final int MENU_ABOUT = 9;

	protected static final int MENU_JOIN_US = 10;

	protected static final int MENU_LANGUAGE = 11;

	protected static final int MENU_EXIT = 12;

	/**
	 * Built lazily by showExitDialog on its first call.
	 */
	protected AlertDialog mDialogExit;

	/**
	 * Replaced by initVpnConnectionManager on each onCreate, so it always belongs to the most
	 * recently created activity.
	 */
	protected static VpnConnectionManager mVpnConnectionManager;

	private static final String TAG = BaseActivity.class.getSimpleName();

	/**
	 * Ids for the managed dialogs passed to showDialog and built in onCreateDialog.
	 */
	private final int DIALOG_LANGUAGE = 1;

	private final int DIALOG_SUBMIT = 2;

	/**
	 * Language id picked in the language list, held until the confirm dialog saves it.
	 */
	private int mSelectLanguage;

	protected ProgressDialog mProgressDialog;

	/**
	 * Requests started here that have not yet reported back; it is saved in the instance state so
	 * callbacks arriving after recreation still match.
	 */
	protected ArrayList<Request> mRequestList;

	private static final String SAVED_STATE_REQUEST_LIST = "savedStateRequestList";

	/**
	 * Server rows from the loader after sorting; index i here and in mCountriesNameList name the
	 * same server, which the country dialog relies on.
	 */
	protected ArrayList<VPNServer> mCountriesList;

	protected ArrayList<String> mCountriesNameList;

	/**
	 * 3,600,000 ms; loadCountries reuses a list downloaded less than this long ago.
	 */
	protected static final long TIME_ONE_HOUR = 1000 * 60 * 60;

	/**
	 * Set true when the loader delivered at least one server.
	 */
	protected boolean mCountriesIsDownloaded;

	/**
	 * Kept in a field so the chooser's click listener can dismiss it.
	 */
	private Dialog mDialogCountries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRequestManager = BaseRequestManager.from(this, 1);
		// requestWindowFeature must run before content is set, which subclasses do after
		// super.onCreate, so this has to stay ahead of their setContentView.
		if (!OcsVpnApi.IS_ICS) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		if (mPreferences == null) {
			mPreferences = new Preferences(this);
		}
		// The saved language; the default id keeps the device's language.
		Configuration config = new Configuration(getResources().getConfiguration());
		config.locale = new Locale(new LangList(this).getLocaleByLangId(mPreferences.getLanguage()));
		// Updating the configuration before subclasses inflate layouts makes their strings load in
		// the chosen language.
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());

		if (mVpnPreferences == null) {
			mVpnPreferences = new VpnPreferences(this);
		}

		// Marks the app as running; the exit dialog clears this flag.
		mVpnPreferences.setPowerOn(true);

		createDialogs();

		// With a saved state the pending requests survive recreation and get their listener back
		// in onResume.
		if (savedInstanceState != null) {
			mRequestList = savedInstanceState
					.<Request> getParcelableArrayList(SAVED_STATE_REQUEST_LIST);
		} else {
			mRequestList = new ArrayList<Request>();
		}

		// Loader 0 reports the server table to onLoadFinished, and, as a CursorLoader, again
		// whenever that content changes.
		getSupportLoaderManager().initLoader(0, null, this);

		// Must come before any loader result, because onLoadFinished calls createVpnProfile on
		// this manager.
		initVpnConnectionManager();
		
		checkAndDownloadCountries();
		
		mVpnPreferences.setActivityRun(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume");
		mVpnPreferences.setActivityRun(true);
		// onPause stopped listening to the pending requests; the running ones are heard again.
		for (Request request : mRequestList) {
			mRequestManager.addRequestListener(this, request);
		}
	}

	/**
	 * On ICS VpnICSManager is always used; before that, the certificate-installed flag chooses
	 * between the two older managers.
	 */
	protected void initVpnConnectionManager() {
		if (OcsVpnApi.IS_ICS) {
			mVpnConnectionManager = new VpnICSManager(this);
		} else {
			if (mVpnPreferences.getCertIsInstall()) {
				mVpnConnectionManager = new VpnFroyoWithCert(this);
			} else {
				mVpnConnectionManager = new VpnFroyo(this);
			}
		}
	}

	/**
	 * create dialogs
	 */
	protected void createDialogs() {
		// Yes opens the system add-account screen for a result handled in onActivityResult; No
		// only closes the dialog.
		mAddAccountDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.title_error))
				.setMessage(getString(R.string.buy_now_no_account))
				.setPositiveButton(getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startActivityForResult(
										new Intent(
												Settings.ACTION_ADD_ACCOUNT),
										REQUEST_ADD_ACCOUNT);
								mAddAccountDialog.dismiss();
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mAddAccountDialog.dismiss();
							}
						}).create();

		// Touch and the default back handling can't cancel it; the key listener below closes it on
		// back while the request keeps running and its callback still fires.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true marks back as handled so the dialog does nothing further with it;
				// other keys go on normally.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mProgressDialog.dismiss();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The listener is removed only while requests are pending; onResume registers it again
		// once per remaining request.
		if (!mRequestList.isEmpty()) {
			mRequestManager.removeRequestListener(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Storing the list as parcelables lets onCreate rebuild it after a configuration change.
		outState.putParcelableArrayList(SAVED_STATE_REQUEST_LIST, mRequestList);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare because its items depend on the current login
		// state.
		menu.clear();
		// setShowAsAction exists from Honeycomb on, so each call is guarded by this parsed SDK
		// level.
		int version = Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
		MenuItem item = null;
		boolean isLogin = mVpnPreferences.isLogin();
		// Logged in gives eight items shown in the action bar when room allows; logged out gives
		// three items kept in the overflow.
		if (isLogin) {
			item = menu.add(0, MENU_COUNTRY, 0, R.string.tab_title_country);
			if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			item.setIcon(R.drawable.tab_icon_country_selector);

			item = menu.add(0, MENU_SETTINGS, 0, R.string.tab_title_setting);
			if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			item.setIcon(R.drawable.tab_icon_setting_selector);

			item = menu.add(0, MENU_PROFILE, 0, R.string.tab_title_profile);
			if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			item.setIcon(R.drawable.tab_icon_profile_selector);

			item = menu.add(0, MENU_MY_DATA_USAGE, 0, R.string.tab_title_data_usage);
			if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			item.setIcon(R.drawable.tab_icon_data_usage_selector);

			item = menu.add(0, MENU_SUPPORT, 0, R.string.tab_title_support);
			if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			item.setIcon(R.drawable.tab_icon_support_selector);

			item = menu.add(0, MENU_JOIN_US, 0, R.string.tab_title_join_us);
			if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			item.setIcon(R.drawable.tab_icon_join_us_selector);

			item = menu.add(0, MENU_ABOUT, 0, R.string.tab_title_about);
			if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			item.setIcon(R.drawable.tab_icon_about_selector);

			item = menu.add(0, MENU_LOG_OUT, 0, R.string.tab_title_log_out);
			if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			item.setIcon(R.drawable.tab_icon_log_out_selector);
		} else {
			item = menu.add(0, MENU_SUPPORT, 0, R.string.tab_title_support);
			if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
			item.setIcon(R.drawable.tab_icon_support_selector);

			item = menu.add(0, MENU_JOIN_US, 0, R.string.tab_title_join_us);
			if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
			item.setIcon(R.drawable.tab_icon_join_us_selector);

			item = menu.add(0, MENU_ABOUT, 0, R.string.tab_title_about);
			if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
			item.setIcon(R.drawable.tab_icon_about_selector);
		}

		// Language and Exit are added in both states, placed in the bar only when logged in.
		item = menu.add(0, MENU_LANGUAGE, 0, R.string.tab_title_language);
		if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			item.setShowAsAction(isLogin ? MenuItem.SHOW_AS_ACTION_IF_ROOM
					: MenuItem.SHOW_AS_ACTION_NEVER);
		}
		item.setIcon(R.drawable.tab_icon_exit_selector);

		item = menu.add(0, MENU_EXIT, 0, R.string.tab_title_exit);
		if (version >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			item.setShowAsAction(isLogin ? MenuItem.SHOW_AS_ACTION_IF_ROOM
					: MenuItem.SHOW_AS_ACTION_NEVER);
		}
		item.setIcon(R.drawable.tab_icon_exit_selector);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled ids return true; unknown ids fall through to the superclass result.
		boolean result = true;

		switch (item.getItemId()) {
		// Most navigation items start their screen and finish this one.
		case MENU_SETTINGS:
			this.startActivity(new Intent(this, SettingActivity.class));
			this.finish();
			break;
		case MENU_LOGIN:
			showLoginScreen();
			break;
		case MENU_BUY_NOW:
			buyNow();
			break;
		case MENU_COUNTRY:
			showCountries();
			break;
		case MENU_PROFILE:
			this.startActivity(new Intent(this, ProfileActivity.class));
			this.finish();
			break;
		case MENU_MY_DATA_USAGE:
			this.startActivity(new Intent(this, DataUsageActivity.class));
			this.finish();
			break;
		case MENU_SUPPORT:
			this.startActivity(new Intent(this, SupportActivity.class));
			this.finish();
			break;
		case MENU_JOIN_US:
			this.startActivity(new Intent(this, JoinUsActivity.class));
			this.finish();
			break;
		case MENU_ABOUT:
			this.startActivity(new Intent(this, AboutActivity.class));
			this.finish();
			break;
		case MENU_LANGUAGE:
			this.showDialog(DIALOG_LANGUAGE);
			break;
		case MENU_EXIT:
			showExitDialog();
			break;
		case MENU_LOG_OUT:
			logOut();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Scans device accounts and stops at the first name matching the email pattern, so the list
	 * holds at most one entry; with none the add-account dialog is shown, otherwise the purchase
	 * screen opens and this one finishes.
	 */
	protected void buyNow() {
		List<String> emails = new ArrayList<String>();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				emails.add(account.name);
				break;
			}
		}
		Logger.d(TAG, "onClick", "btnBuyNow emails: " + emails.size());

		if (emails.size() == 0) {
			mAddAccountDialog.show();
		} else {
			this.startActivity(new Intent(this, BuyNowActivity.class));
			this.finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(TAG, "onActivityResult", "resultCode: " + resultCode
				+ " requestCode: " + requestCode);
		// Only a successful return from the add-account screen continues to purchase; every other
		// result is ignored here.
		if (resultCode == RESULT_OK && requestCode == REQUEST_ADD_ACCOUNT) {
			this.startActivity(new Intent(this, BuyNowActivity.class));
			this.finish();
		}
	}

	/**
	 * Disconnects only when connected or connecting, then clears the login and connection flags,
	 * cancels the notification and returns to the login screen.
	 */
	protected void logOut() {
		if (mVpnPreferences.isConnect() || mVpnPreferences.isConnecting()) {
			mVpnConnectionManager.disconnect(getApplicationContext());
		}
		mVpnPreferences.setLogin(false);
		mVpnPreferences.setConnect(false);
		mVpnPreferences.setConnecting(false);

		NotificationHelper.cancel(this);

		showLoginScreen();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LANGUAGE:
			// The current language orders the list and, through its name, gives the index
			// preselected in it.
			final int language = mPreferences.getLanguage();
			final LangList list = new LangList(this);
			final CharSequence[] languages = list.getOrderedLangList(language);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.select_lang_title));

			int selected_lang = list.getSortedLangIdByLangName(list
					.getLangNameByLangId(language));
			builder.setSingleChoiceItems(languages, selected_lang,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							final int selectedLangId = list
									.getLangIdByLangName(languages[item]);

							// Choosing the current language just closes the list; another one is
							// stored and the restart confirmation is shown.
							if (selectedLangId != language) {
								mSelectLanguage = selectedLangId;
								showDialog(DIALOG_SUBMIT);
							}
							// removeDialog, not dismiss, so the next showDialog rebuilds the list
							// around the then current language.
							removeDialog(DIALOG_LANGUAGE);
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_SUBMIT: {
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.require_resteart));
			builder.setPositiveButton(
					getResources().getString(R.string.btn_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Saves the language, schedules LoginActivity one second later through
							// an RTC alarm, then ends the process so the next start runs onCreate
							// with the new locale.
							mPreferences.setLanguage(mSelectLanguage);
							PendingIntent intent = PendingIntent.getActivity(
									BaseActivity.this, 0, new Intent(
											BaseActivity.this,
											LoginActivity.class), 0);
							AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							mgr.set(AlarmManager.RTC,
									System.currentTimeMillis() + 1000, intent);
							System.exit(1);
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.btn_no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		}
		}
		return dialog;
	}

	/**
	 * Yes disconnects if needed, clears the connection and power-on flags, cancels the
	 * notification and finishes this activity; unlike logOut it leaves the login flag set.
	 */
	protected void createExitDialog() {
		mDialogExit = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.btn_quit))
				.setPositiveButton(getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (mVpnPreferences.isConnect()
										|| mVpnPreferences.isConnecting()) {
									mVpnConnectionManager
											.disconnect(getApplicationContext());
								}
								mVpnPreferences.setConnect(false);
								mVpnPreferences.setConnecting(false);
								mVpnPreferences.setPowerOn(false);

								NotificationHelper.cancel(BaseActivity.this);

								mDialogExit.dismiss();
								BaseActivity.this.finish();
							}

						})
				.setNegativeButton(getResources().getString(R.string.btn_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mDialogExit.dismiss();
							}
						}).create();

	}

	/**
	 * show exit dialog
	 */
	protected void showExitDialog() {
		if (mDialogExit == null) {
			createExitDialog();
		}
		mDialogExit.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		switch (keyCode) {
		// Back always leads to the login screen instead of finishing this one; returning true
		// consumes the key.
		case KeyEvent.KEYCODE_BACK:
			showLoginScreen();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * show login screen
	 */
	protected void showLoginScreen() {
		// On ICS, NEW_TASK with CLEAR_TASK leaves login as the only activity in its task; older
		// releases lack CLEAR_TASK, so NO_HISTORY and EXCLUDE_FROM_RECENTS are used, and this
		// activity finishes either way.
		Intent intent = new Intent(this, LoginActivity.class);
		if (OcsVpnApi.IS_ICS) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		}
		this.startActivity(intent);
		finish();
	}

	private void showCountries() {
		// The server can't be changed while connected or connecting, so a hint dialog appears
		// instead.
		if (!mVpnPreferences.isConnect() && !mVpnPreferences.isConnecting()) {
			loadCountries(true);
		} else {
			final DialogControl dialogHint = new DialogControl(this);
			dialogHint.hideTitleAndIcon();
			dialogHint
					.setMessageDisplay(getString(R.string.cant_change_country));
			dialogHint.setFirstButton(
					getString(R.string.dialoghint_btn_close),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogHint.dismiss();
						}
					});
			dialogHint.show();
		}
	}

	/**
	 * Example: downloaded 30 minutes ago (1,800,000 ≤ 3,600,000) with a list in memory, the cached
	 * list is reused; otherwise a new request is sent, in its foreground form when a dialog is
	 * wanted and in its background form when not.
	 */
	protected void loadCountries(boolean isShowDialog) {
		long currentTime = System.currentTimeMillis();

		// The download time is written in onLoadFinished, so the hour counts from the last time
		// rows arrived, not from when a request finished.
		if ((currentTime - mPreferences.getDownloadCountriesTime()) <= TIME_ONE_HOUR
				&& mCountriesList != null) {
			if (isShowDialog) {
				showCountriesDialog();
			}
		} else {
			Request request;
			if (isShowDialog) {
				request = BaseRequestFactory.getCountiesRequest();
			} else {
				request = BaseRequestFactory.getCountiesInBackgroundRequest();
			}
			mRequestManager.execute(request, this);
			mRequestList.add(request);
			if (isShowDialog) {
				mProgressDialog.show();
			}
			// Records whether the next loader result should open the chooser; onLoadFinished reads
			// and clears it.
			mPreferences.setDownloadCountries(isShowDialog);
		}
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
		// Only requests this activity started are handled; a connection error also shows an error
		// dialog, while a data error only closes the progress dialog.
		if (mRequestList.contains(request)) {
			mRequestList.remove(request);
			mProgressDialog.dismiss();
			Logger.d(TAG, "onRequestConnectionError", "statusCode: "
					+ statusCode);
			// show dialog
			final DialogControl dialog = new DialogControl(this);
			dialog.setFirstButton(getString(R.string.dialoghint_btn_close),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			dialog.setTitle(getString(R.string.title_error));
			dialog.setMessageDisplay(getString(R.string.notification_error_toast));
			dialog.show();
		}
	}

	@Override
	public void onRequestDataError(Request request) {
		if (mRequestList.contains(request)) {
			mRequestList.remove(request);
			mProgressDialog.dismiss();
			Logger.d(TAG, "onRequestDataError");
		}
	}

	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		// resultData isn't read here; the server rows arrive through the loader in onLoadFinished.
		if (mRequestList.contains(request)) {
			mRequestList.remove(request);
			mProgressDialog.dismiss();
			Logger.d(TAG, "onRequestFinished");
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows come sorted by the country column; the list is sorted again in onLoadFinished.
		final ProviderCriteria criteria = new ProviderCriteria();
		criteria.addSortOrder(PoCContent.DbPerson.Columns.COUNTRY, true);

		return new CursorLoader(this, PoCContent.DbPerson.CONTENT_URI, // Uri
				PoCContent.DbPerson.PROJECTION, // Projection
				null, // Selection
				null, // Selection args
				criteria.getOrderClause() // Sort order
		);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor dataCursor) {
		Logger.d(TAG, "onLoadFinished");
		// A null or empty cursor leaves the previous list and download time unchanged; moveToFirst
		// also positions the do-while loop.
		if (dataCursor != null && dataCursor.moveToFirst()) {
			mPreferences.setDownloadCountriesTime(System.currentTimeMillis());
			// Column indices are resolved once before the loop.
			int countryColumnId = dataCursor
					.getColumnIndex(PoCContent.DbPerson.Columns.COUNTRY
							.getName());
			int defaultColumnId = dataCursor
					.getColumnIndex(PoCContent.DbPerson.Columns.DEFAULT
							.getName());
			int ipColumnId = dataCursor
					.getColumnIndex(PoCContent.DbPerson.Columns.IP.getName());
			int ipWithoutEcnryptColumnId = dataCursor
					.getColumnIndex(PoCContent.DbPerson.Columns.IPWITHOUTECNRYPT
							.getName());
			mCountriesList = new ArrayList<VPNServer>();
			do {
				VPNServer vpnServer = new VPNServer();
				vpnServer.setCountry(dataCursor.getString(countryColumnId));
				// The default flag is stored as an integer, with 1 meaning default.
				vpnServer.setDefault(dataCursor.getInt(defaultColumnId) == 1);
				// The IP column becomes the address with certificate, the IPWITHOUTECNRYPT column
				// the plain address.
				vpnServer.setIpWithCert(dataCursor.getString(ipColumnId));
				vpnServer.setIp(dataCursor.getString(ipWithoutEcnryptColumnId));

				mCountriesList.add(vpnServer);
			} while (dataCursor.moveToNext());

			mCountriesNameList = new ArrayList<String>();

			// Names are built after the sort, so both lists share indices.
			Collections.sort(mCountriesList);

			for (VPNServer countryServer : mCountriesList) {
				// A country stored as the text "null", in any case, is shown and saved as
				// "Unknown".
				if (countryServer.getCountry().equalsIgnoreCase("null")) {
					countryServer.setCountry("Unknown");
					mCountriesNameList.add("Unknown");
				} else {
					mCountriesNameList.add(countryServer.getCountry());
				}
			}

			mCountriesIsDownloaded = mCountriesList.size() > 0;

			// While the first-run flag is unset, the first server marked default, or else the
			// first one after sorting, is made current and gets a VPN profile; the flag is then
			// set so these defaults are written only once.
			if (!mPreferences.getFirstRun() && (mCountriesList.size() > 0)) {
				VPNServer vpnServer = null;
				for (VPNServer vpnS : mCountriesList) {
					if (vpnS.isDefault()) {
						vpnServer = vpnS;
						break;
					}
				}

				if (vpnServer == null) {
					vpnServer = mCountriesList.get(0);
				}
				mVpnConnectionManager.createVpnProfile(vpnServer
						.getIpWithCert());
				mVpnPreferences.setIpWithCert(vpnServer.getIpWithCert());
				mVpnPreferences.setIp(vpnServer.getIp());
				mVpnPreferences.setCountry(vpnServer.getCountry());
				mVpnPreferences.setId(Util.VPN_NAME);
				mPreferences.setFirstRun(true);
				mPreferences.setAutoAfterSleep(false);
				mPreferences.setAutoWhenOnline(false);
				mPreferences.setAutoWhenPowerOn(false);
				mPreferences.setBillingDate("1",
						mVpnPreferences.getAccountNumber());
				mPreferences.setCellularDataLimit("1Gb");
				mPreferences.setDataCompress(true);
				mPreferences.setProtectionModeIsManual(true);
			}

			// The saved country's addresses are refreshed from the new list so changed IPs are
			// used; with no match the stored values stay.
			if (mVpnPreferences.getCountry() != null) {
				for (VPNServer vpnS : mCountriesList) {
					if (vpnS.getCountry().equals(mVpnPreferences.getCountry())) {
						mVpnPreferences.setIpWithCert(vpnS.getIpWithCert());
						mVpnPreferences.setIp(vpnS.getIp());
						mVpnPreferences.setCountry(vpnS.getCountry());
						break;
					}
				}
			}

			// Cleared before showing so later loader results don't reopen the chooser.
			if (mPreferences.getDownloadCountries()) {
				mPreferences.setDownloadCountries(false);
				showCountriesDialog();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Nothing to do
	}

	/**
	 * Runs only until first-run setup is done, fetching the servers silently; onLoadFinished sets
	 * the flag once rows arrive.
	 */
	private void checkAndDownloadCountries() {
		if (!mPreferences.getFirstRun()) {
			Logger.d(TAG, "checkAndDownloadCountries");
			loadCountries(false);
		}
	}

	/**
	 * show countries dialog
	 */
	protected void showCountriesDialog() {
		Logger.d(TAG, "showCountriesDialog", "Country "
				+ mVpnPreferences.getCountry());
		// Item i of this array and of mCountriesList is the same server, so the clicked index
		// picks the right server below.
		CharSequence[] items = mCountriesNameList
				.toArray(new CharSequence[mCountriesNameList.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.country_choice));
		// Preselects the saved country, or index 0 when none matches.
		int selected_country = 0;
		for (VPNServer vpnServer : mCountriesList) {
			if (vpnServer.getCountry().equals(mVpnPreferences.getCountry())) {
				selected_country = mCountriesList.indexOf(vpnServer);
				break;
			}
		}

		builder.setSingleChoiceItems(items, selected_country,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int item) {
						// Stores both addresses and the country, rebuilds the profile with the
						// certificate address, then closes the chooser.
						mVpnPreferences.setIp(mCountriesList.get(item).getIp());
						mVpnPreferences.setIpWithCert(mCountriesList.get(item)
								.getIpWithCert());
						mVpnPreferences.setCountry(mCountriesList.get(item)
								.getCountry());
						mVpnConnectionManager.createVpnProfile(mCountriesList
								.get(item).getIpWithCert());
						mDialogCountries.dismiss();
					}
				});
		mDialogCountries = builder.create();
		mDialogCountries.show();
	}
}
