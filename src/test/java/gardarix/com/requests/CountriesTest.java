/*
 * Drives LoginActivity under Robolectric against the account server to check the country list. It
 * covers the first-start download that fills the provider and picks the default country, the
 * sorted Country menu dialog and what a tap stores, a new fetch when the stored download time is
 * over an hour old, and the hint shown instead while connected. setUp resets the app's static
 * preferences and starts the server before any activity is built. startAndLoad then waits until a
 * country is stored, so the first-start download has finished before any assertion runs.
 */
package gardarix.com.requests;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.vpn.DeviceVpn;
import android.widget.ListView;

import com.vpn4allapi.provider.PoCContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static gardarix.com.requests.RequestsTestSupport.dialogMessage;
import static gardarix.com.requests.RequestsTestSupport.text;
import static gardarix.com.requests.RequestsTestSupport.waitFor;

import gardarix.com.R;
import gardarix.com.activity.LoginActivity;
import gardarix.com.util.Preferences;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;

/** The country list, at first start and from the menu. */
@RunWith(RobolectricTestRunner.class)
public class CountriesTest {

	/** BaseActivity's menu id of Country. */
	private static final int MENU_COUNTRY = 3;

	/**
	 * Built in setUp after resetApp, so it is created only after BaseActivity's static preference
	 * fields were cleared; startAndLoad polls it and the tests read what the screens saved through
	 * it.
	 */
	private VpnPreferences mVpn;

	@Before
	public void setUp() throws Exception {
		RequestsTestSupport.resetApp();
		RequestsTestSupport.startServer();
		mVpn = new VpnPreferences(RuntimeEnvironment.getApplication());
	}

	private LoginActivity startAndLoad() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The first start downloads the countries on a worker. A stored country name shows that
		// the download and the default pick are done. waitFor idles the main looper between polls
		// so that the callbacks run.
		waitFor(() -> mVpn.getCountry() != null);
		return activity;
	}

	@Test
	public void firstStartFillsProviderAndPicksDefault() throws Exception {
		LoginActivity activity = startAndLoad();
		Cursor cursor = activity.getContentResolver().query(PoCContent.DbPerson.CONTENT_URI,
				PoCContent.DbPerson.PROJECTION, null, null, null);
		// Five rows, the same count that the Country dialog later lists: Canada, Germany, Japan,
		// Sweden and Unknown.
		assertEquals(5, cursor.getCount());
		cursor.close();
		// countries.csv flags Germany as default: plain address 127.0.0.21, with cert 127.0.0.22
		assertEquals("Germany", mVpn.getCountry());
		assertEquals("127.0.0.21", mVpn.getIp());
		assertEquals("127.0.0.22", mVpn.getIpWithCert());
		assertEquals(Util.VPN_NAME, mVpn.getId());
		// The device profile gets the with-cert address, not the plain one saved as the IP.
		assertEquals("127.0.0.22", DeviceVpn.get(activity).getServer(Util.VPN_NAME));
		Preferences preferences = new Preferences(activity);
		assertTrue(preferences.getFirstRun());
		assertEquals("1Gb", preferences.getCellularDataLimit());
		assertTrue(preferences.getDataCompress());
		assertTrue(preferences.isProtectionModeIsManual());
	}

	@Test
	public void countryMenuListsSortedAndTapSaves() throws Exception {
		LoginActivity activity = startAndLoad();
		// Marked logged in, as every test here does before clicking the Country entry.
		mVpn.setLogin(true);
		shadowOf(activity).clickMenuItem(MENU_COUNTRY);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		List<String> names = new ArrayList<String>();
		// Collects the adapter items in display order, so the comparison checks the sorting and
		// not only which names are present.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(list.getAdapter().getItem(i).toString());
		}
		assertEquals(Arrays.asList("Canada", "Germany", "Japan", "Sweden", "Unknown"), names);

		shadowOf(list).performItemClick(4);
		assertEquals("Unknown", mVpn.getCountry());
		assertEquals("127.0.0.31", mVpn.getIp());
		assertEquals("127.0.0.32", DeviceVpn.get(activity).getServer(Util.VPN_NAME));
	}

	@Test
	public void countryMenuFetchesAListOlderThanAnHourAndOpensIt() throws Exception {
		LoginActivity activity = startAndLoad();
		// The background download of the first start opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		mVpn.setLogin(true);
		// Backdates the last download by two hours (2 * 3600000 ms), past the one-hour limit, so
		// the menu click fetches again before it opens the dialog.
		new Preferences(activity).setDownloadCountriesTime(System.currentTimeMillis() - 2 * 3600000L);
		shadowOf(activity).clickMenuItem(MENU_COUNTRY);
		// The list appears only after the fetch answers, so the test waits instead of reading the
		// dialog at once.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}

	@Test
	public void countryMenuWhileConnectedShowsHint() throws Exception {
		LoginActivity activity = startAndLoad();
		mVpn.setLogin(true);
		mVpn.setConnect(true);
		shadowOf(activity).clickMenuItem(MENU_COUNTRY);
		// While connected, the menu shows this hint instead of the list, and the default country
		// stays stored.
		assertEquals(text(R.string.cant_change_country), dialogMessage());
		assertEquals("Germany", mVpn.getCountry());
	}
}
