/*
 * Shared base for the screen tests. Before each test it resets the app, starts the request server
 * and writes the login, VPN profile, licence and bandwidth preferences. Its helpers open screens
 * the way the app's own intents start them. Robolectric only records started intents, so each
 * helper pops the next recorded one, checks it names the expected class and builds that activity
 * from it. Helpers must therefore be called in the order the screens start.
 */
package gardarix.com.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;

import gardarix.com.activity.LoginActivity;
import gardarix.com.activity.MainActivity;
import gardarix.com.bandwidth.BandwidthHelper;
import gardarix.com.requests.RequestsTestSupport;
import gardarix.com.util.Preferences;

/**
 * A run of the screens starts logged in with a licence that is still good (expiration date ahead,
 * bandwidth left) and the account server stand-in up; screens are opened as a user opens them.
 */
abstract class ScreenFixture {

	/**
	 * The same account number goes into the VPN preferences and the BandwidthHelper, and tests use
	 * it to look up that account's database rows.
	 */
	static final String ACCOUNT = "7654321";

	/** BaseActivity's menu ids. */
	static final int MENU_COUNTRY = 3, MENU_SETTINGS = 4, MENU_MY_DATA_USAGE = 6, MENU_LOG_OUT = 7,
			MENU_SUPPORT = 8, MENU_ABOUT = 9, MENU_JOIN_US = 10, MENU_EXIT = 12;

	Application app;
	VpnPreferences vpn;
	Preferences prefs;
	BandwidthHelper bandwidth;

	@Before
	public void licensed() throws Exception {
		// Runs before anything is read from the application, so state written by an earlier test
		// does not leak into this one.
		RequestsTestSupport.resetApp();
		app = RuntimeEnvironment.getApplication();
		RequestsTestSupport.startServer();
		vpn = new VpnPreferences(app);
		prefs = new Preferences(app);
		vpn.setLogin(true);
		vpn.setPowerOn(true);
		vpn.setEmail("user@example.com");
		vpn.setAccountNumber(ACCOUNT);
		vpn.setId(Util.VPN_NAME);
		vpn.setIp("127.0.0.1");
		vpn.setIpWithCert("127.0.0.1");
		vpn.setCountry("Testland");
		prefs.setFirstRun(true);
		prefs.setExpirationDate("12/31/2099");
		prefs.setAccountStatus("Active");
		bandwidth = new BandwidthHelper(app, ACCOUNT);
		// 5000000 bytes left keeps the licence usable. Tests that need it used up lower this value
		// before opening Main.
		bandwidth.setRemainBandwidth(5000000);
	}

	/** Starts the app from the launcher: a logged-in user goes on to Main. */
	MainActivity openMain() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return open(shadowOf(login).getNextStartedActivity(), MainActivity.class);
	}

	/** Picks a menu entry and opens the screen it starts. */
	<T extends Activity> T openFromMenu(Activity from, int menuId, Class<T> screen) {
		shadowOf(from).clickMenuItem(menuId);
		return open(shadowOf(from).getNextStartedActivity(), screen);
	}

	<T extends Activity> T open(Intent intent, Class<T> screen) {
		// Fails at once if the previous screen started some other class, instead of building the
		// wrong activity. A null intent, meaning nothing was started, fails here with a
		// NullPointerException.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static String text(Activity activity, int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	String string(int resId) {
		return app.getString(resId);
	}
}
