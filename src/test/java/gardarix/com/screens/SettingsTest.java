/*
 * Robolectric tests of the Settings screen, opened from Main's menu. Save must write every control
 * into Preferences and show a success toast. A billing date that is not a whole day from 1 to 31
 * must be refused with a format toast, and nothing is saved.
 */
package gardarix.com.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gardarix.com.R;
import gardarix.com.activity.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ScreenFixture {

	private SettingActivity openSettings() {
		return openFromMenu(openMain(), MENU_SETTINGS, SettingActivity.class);
	}

	@Test
	public void saveStoresEverySetting() {
		SettingActivity settings = openSettings();
		((Spinner) settings.findViewById(R.id.spnProtectionMode)).setSelection(1);
		((CheckBox) settings.findViewById(R.id.cbAutoWhenPowerOn)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.cbAutoAfterSleepMode)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.cbAutoWhenOnline)).setChecked(true);
		Spinner limit = (Spinner) settings.findViewById(R.id.spnCellularDataLimit);
		// The data limit is picked by its label rather than by position, so the test does not
		// depend on the order of the spinner's items.
		for (int i = 0; i < limit.getCount(); i++) {
			if ("1Gb".equals(limit.getItemAtPosition(i))) {
				limit.setSelection(i);
			}
		}
		((EditText) settings.findViewById(R.id.edtSetDate)).setText("15");
		((CheckBox) settings.findViewById(R.id.switchButton)).setChecked(true);

		settings.findViewById(R.id.btnSave).performClick();

		assertFalse(prefs.isProtectionModeIsManual());
		assertTrue(prefs.isAutoWhenPowerOn());
		assertTrue(prefs.isAutoAfterSleep());
		assertTrue(prefs.isAutoWhenOnline());
		assertEquals("1Gb", prefs.getCellularDataLimit());
		assertEquals("15", prefs.getBillingDate());
		assertTrue(prefs.getDataCompress());
		assertEquals(string(R.string.notify_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void billingDateOutsideTheMonthIsRefusedAndNothingSaved() {
		prefs.setBillingDate("5", ACCOUNT);
		SettingActivity settings = openSettings();
		((CheckBox) settings.findViewById(R.id.cbAutoWhenOnline)).setChecked(true);
		EditText date = (EditText) settings.findViewById(R.id.edtSetDate);

		// 0 and 32 fall outside 1 to 31, while the empty, mixed and negative entries are not days
		// at all. Each must show the format toast, keep the stored 5 and leave the checked online
		// box unsaved, so a bad date blocks the whole save.
		for (String wrong : new String[] { "0", "32", "", "1a", "-3" }) {
			// Toasts are cleared each round so the assertion reads this click's toast, not one
			// left over from the previous value.
			ShadowToast.reset();
			date.setText(wrong);
			settings.findViewById(R.id.btnSave).performClick();
			assertEquals(wrong, string(R.string.date_format), ShadowToast.getTextOfLatestToast());
			assertEquals("5", prefs.getBillingDate());
			assertFalse(prefs.isAutoWhenOnline());
		}

		// 31, the top of the range, is accepted.
		date.setText("31");
		settings.findViewById(R.id.btnSave).performClick();
		assertEquals("31", prefs.getBillingDate());
	}
}
