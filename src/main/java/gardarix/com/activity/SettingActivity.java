/*
 * Loads the stored settings into the spinners, check boxes and billing date field when the screen
 * is created, and writes them all back when Save is tapped. onCreate gives both spinners their
 * adapters before showSettings selects positions in them, and that order must hold. save stores
 * nothing unless the billing date passes isValidBillingDate, so a bad date leaves every stored
 * value as it was. The protection mode is stored as a boolean taken from the spinner position. The
 * data limit is stored as the chosen string itself.
 */
package gardarix.com.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import zensato.com.util.Logger;

import gardarix.com.R;

/**
 * Settings: protection mode, the three automations, cellular data limit, billing date and data
 * compression, all stored on Save.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = SettingActivity.class.getSimpleName();

	/** The limits offered, in the form Preferences stores ("250Mb" is its default). */
	private static final List<String> DATA_LIMITS = Arrays.asList("100Mb", "250Mb", "500Mb",
			"1Gb", "2Gb", "5Gb");

	/** Position of manual in the protection mode spinner; always on is the other. */
	private static final int MODE_MANUAL = 0;

	private Spinner mSpinnerProtectionMode;
	private Spinner mSpinnerDataLimit;
	private EditText mEditTextBillingDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);

		mSpinnerProtectionMode = (Spinner) findViewById(R.id.spnProtectionMode);
		ArrayAdapter<String> modes = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new String[] {
						getString(R.string.manual), getString(R.string.always_on) });
		modes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerProtectionMode.setAdapter(modes);

		mSpinnerDataLimit = (Spinner) findViewById(R.id.spnCellularDataLimit);
		ArrayAdapter<String> limits = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, DATA_LIMITS);
		limits.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerDataLimit.setAdapter(limits);

		mEditTextBillingDate = (EditText) findViewById(R.id.edtSetDate);

		// Save is the only listener, so changes to the check boxes and spinners are kept only when
		// it is tapped.
		findViewById(R.id.btnSave).setOnClickListener(this);

		// This runs after both adapters are set, because setSelection needs their items.
		showSettings();
	}

	private void showSettings() {
		// Manual is position 0 and always on is position 1, matching the adapter built in
		// onCreate.
		mSpinnerProtectionMode.setSelection(mPreferences.isProtectionModeIsManual() ? MODE_MANUAL
				: MODE_MANUAL + 1);
		((CheckBox) findViewById(R.id.cbAutoWhenPowerOn)).setChecked(mPreferences.isAutoWhenPowerOn());
		((CheckBox) findViewById(R.id.cbAutoAfterSleepMode)).setChecked(mPreferences.isAutoAfterSleep());
		((CheckBox) findViewById(R.id.cbAutoWhenOnline)).setChecked(mPreferences.isAutoWhenOnline());
		// A stored limit missing from the list makes indexOf give -1, and the spinner then falls
		// back to the 250Mb entry at position 1.
		int limit = DATA_LIMITS.indexOf(mPreferences.getCellularDataLimit());
		mSpinnerDataLimit.setSelection(limit >= 0 ? limit : DATA_LIMITS.indexOf("250Mb"));
		mEditTextBillingDate.setText(mPreferences.getBillingDate());
		((CheckBox) findViewById(R.id.switchButton)).setChecked(mPreferences.getDataCompress());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSave:
			save();
			break;
		default:
			break;
		}
	}

	/**
	 * Stores every setting, or nothing when the billing date is not a day of the month.
	 */
	private void save() {
		// The text is trimmed, so " 15 " is accepted and stored as 15.
		String billingDate = mEditTextBillingDate.getText().toString().trim();
		if (!isValidBillingDate(billingDate)) {
			// The refused text is logged and the expected format is shown. No setting is written.
			Logger.d(TAG, "save", "billing date refused: " + billingDate);
			Toast.makeText(this, getString(R.string.date_format), Toast.LENGTH_LONG).show();
			return;
		}
		// Position 0 stores true and any other position stores false.
		mPreferences.setProtectionModeIsManual(
				mSpinnerProtectionMode.getSelectedItemPosition() == MODE_MANUAL);
		mPreferences.setAutoWhenPowerOn(((CheckBox) findViewById(R.id.cbAutoWhenPowerOn)).isChecked());
		mPreferences.setAutoAfterSleep(((CheckBox) findViewById(R.id.cbAutoAfterSleepMode)).isChecked());
		mPreferences.setAutoWhenOnline(((CheckBox) findViewById(R.id.cbAutoWhenOnline)).isChecked());
		// The selected item is the list's own string, so the stored value always reads back
		// through indexOf in showSettings.
		mPreferences.setCellularDataLimit((String) mSpinnerDataLimit.getSelectedItem());
		// Parsing and printing the date again drops leading zeros, so "05" is stored as "5". The
		// current account number is passed with it.
		mPreferences.setBillingDate(String.valueOf(Integer.parseInt(billingDate)),
				mVpnPreferences.getAccountNumber());
		mPreferences.setDataCompress(((CheckBox) findViewById(R.id.switchButton)).isChecked());
		Toast.makeText(this, getString(R.string.notify_success), Toast.LENGTH_SHORT).show();
	}

	/**
	 * A billing date is a day of the month, 1 to 31.
	 */
	static boolean isValidBillingDate(String date) {
		// The pattern allows one or two digits only, so parseInt can't fail or overflow. Signs,
		// inner spaces and three or more digits fail here, while "0" and "32" to "99" fail the
		// range check below.
		if (date == null || !date.matches("[0-9]{1,2}")) {
			return false;
		}
		int day = Integer.parseInt(date);
		return day >= 1 && day <= 31;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This screen's own menu item is consumed with no action.
		case MENU_SETTINGS:
			// Returning true tells the framework the item is handled, so it goes no further.
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
