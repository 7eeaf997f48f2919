/*
 * Checks the jobs BaseActivity does for every screen, using ScreenFixture's screen openers, menu
 * ids and its shared app, vpn and prefs. It covers Log out and Exit with a live tunnel, a country
 * download whose screen is paused and resumed midway, and Back from a menu screen. connected()
 * brings the tunnel up through DeviceVpn and waits until the app's connect flag follows.
 */
package gardarix.com.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static gardarix.com.requests.RequestsTestSupport.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.vpn.DeviceVpn;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import zensato.com.util.Util;

import gardarix.com.R;
import gardarix.com.activity.DataUsageActivity;
import gardarix.com.activity.LoginActivity;
import gardarix.com.activity.MainActivity;
import gardarix.com.activity.SettingActivity;

/** BaseActivity's own jobs, reached from the screens. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenJobsTest extends ScreenFixture {

	/** Brings the tunnel up as the device VPN service does. */
	private void connected() throws Exception {
		DeviceVpn device = DeviceVpn.get(app);
		device.setProfile(Util.VPN_NAME, "127.0.0.1", ACCOUNT, ACCOUNT);
		device.connect(Util.VPN_NAME);
		// Waits until vpn reports connected, so the menu actions that follow meet a connected app.
		waitFor(() -> vpn.isConnect());
	}

	@Test
	public void logOutDisconnectsAndOpensLogin() throws Exception {
		MainActivity main = openMain();
		connected();

		shadowOf(main).clickMenuItem(MENU_LOG_OUT);
		// Lets the work that the menu click posted to the main looper finish before the checks.
		ShadowLooper.idleMainLooper();

		assertFalse(DeviceVpn.isTunnelUp());
		assertFalse(vpn.isLogin());
		assertFalse(vpn.isConnect());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitYesDisconnectsAndClearsTheFlags() throws Exception {
		SettingActivity settings = openFromMenu(openMain(), MENU_SETTINGS, SettingActivity.class);
		connected();

		shadowOf(settings).clickMenuItem(MENU_EXIT);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.btn_quit), shadowOf(exit).getTitle().toString());
		// Exit asks first, and the positive button confirms it.
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(DeviceVpn.isTunnelUp());
		assertFalse(vpn.isConnect());
		assertFalse(vpn.isConnecting());
		assertFalse(vpn.isPowerOn());
		// Exit keeps the login flag, unlike Log out.
		assertTrue(vpn.isLogin());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void aCountryDownloadPausedMidwayStillClosesItsProgress() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// MainActivity is built from the Intent that LoginActivity started during setup.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		// Backdated by two hours, so the Country click downloads again and shows a progress
		// dialog.
		prefs.setDownloadCountriesTime(System.currentTimeMillis() - 2 * 3600000L);

		shadowOf(main.get()).clickMenuItem(MENU_COUNTRY);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Paused and resumed while the download runs; the progress dialog must still close once
		// the answer is handled.
		main.pause().resume();

		waitFor(() -> !progress.isShowing());
	}

	@Test
	public void backOnAMenuScreenReturnsToLogin() {
		DataUsageActivity usage = openFromMenu(openMain(), MENU_MY_DATA_USAGE, DataUsageActivity.class);
		// Its own menu entry does nothing here.
		assertTrue(shadowOf(usage).clickMenuItem(MENU_MY_DATA_USAGE));
		assertFalse(usage.isFinishing());

		usage.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		Intent login = shadowOf(usage).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// CLEAR_TASK is set, so the login screen starts in a fresh task.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(usage.isFinishing());
	}
}
