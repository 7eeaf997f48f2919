/*
 * Robolectric tests of the Main screen, opened the way a logged-in user reaches it, through
 * LoginActivity via ScreenFixture. They cover the on/off switch connecting through
 * ICSConnectActivity and disconnecting, and refusal when bandwidth is used up. They also cover the
 * country, compression and 3G figures, the Learn More page, the certificate install result and the
 * exit dialog. Connection changes are awaited with waitFor on the VpnPreferences flags before the
 * screen text, notification icon and BandwidthService start or stop are checked.
 */
package gardarix.com.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static gardarix.com.requests.RequestsTestSupport.notificationIcon;
import static gardarix.com.requests.RequestsTestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import zensato.com.vpn4.ICSConnectActivity;
import zensato.com.vpn4.OcsVpnApi;

import gardarix.com.R;
import gardarix.com.activity.LearnMoreActivity;
import gardarix.com.activity.MainActivity;
import gardarix.com.bandwidth.BandwidthService;
import gardarix.com.bandwidth.DatabaseManagement;
import gardarix.com.model.Account;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ScreenFixture {

	@Test
	public void switchConnectsAndDisconnectsFollowingTheState() throws Exception {
		// An account row for the logged-in email and account number must exist before connecting.
		// The disconnect stores the session's mobile bytes there, and the last assertion reads
		// that row back.
		Account account = new Account();
		account.email = vpn.getEmail();
		account.ocsNumber = ACCOUNT;
		DatabaseManagement db = new DatabaseManagement(app);
		db.open();
		db.insert(account);
		final MainActivity main = openMain();
		final CheckBox onOff = (CheckBox) main.findViewById(R.id.cbONOFF);
		assertEquals(string(R.string.tv_not_active), text(main, R.id.tvProtectionStatus));

		// The first click records the first connect, shows the connecting text and starts
		// ICSConnectActivity. Robolectric only records started activities, so the test builds that
		// screen itself to make the connection happen.
		onOff.performClick();
		assertTrue(prefs.getFirstConnect());
		assertEquals(string(R.string.vpn_connecting), text(main, R.id.tvProtectionStatus));
		open(shadowOf(main).getNextStartedActivity(), ICSConnectActivity.class);
		waitFor(() -> vpn.isConnect());
		assertEquals(string(R.string.tv_vpn_actived), text(main, R.id.tvProtectionStatus));
		assertTrue(onOff.isChecked());
		assertTrue(OcsVpnApi.isTunRoute());
		// Connected means a green notification icon and a started BandwidthService. Switching off
		// must give a red icon and stop that same service.
		assertEquals(R.drawable.icon_notification_green, notificationIcon());
		assertEquals(BandwidthService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The 3G bytes of the session are kept in the account's row.
		bandwidth.setMobileBandwith(5000);
		onOff.performClick();
		waitFor(() -> !onOff.isChecked());
		assertEquals(string(R.string.tv_not_active), text(main, R.id.tvProtectionStatus));
		assertFalse(vpn.isConnect());
		assertFalse(OcsVpnApi.isTunRoute());
		assertEquals(R.drawable.icon_notification_red, notificationIcon());
		assertEquals(BandwidthService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// getAll returns this email's rows for the account. The row inserted at the start is
		// expected first, holding the 5000 bytes set just before switching off.
		assertEquals(5000, db.getAll(vpn.getEmail(), ACCOUNT).get(0).mobilebw);
		db.close();
	}

	@Test
	public void switchRefusedWhenBandwidthIsUsedUp() {
		// The fixture's 5000000 bytes left lets a connect start; 900000 must refuse it. So the box
		// stays unchecked, no connect screen starts, first connect stays unset, and a dialog says
		// the bandwidth is expired.
		bandwidth.setRemainBandwidth(900000);
		MainActivity main = openMain();
		CheckBox onOff = (CheckBox) main.findViewById(R.id.cbONOFF);

		onOff.performClick();

		assertFalse(onOff.isChecked());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(prefs.getFirstConnect());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.bandwidth_expired),
				((TextView) dialog.findViewById(R.id.tvDialogContent)).getText().toString());
	}

	@Test
	public void showsCountryCompressionAndDataAgainstBothLimitForms() {
		// 50000000 bytes used shows as 50.00 Mb, and against the 250Mb limit leaves 200.00 Mb, so
		// a Mb here is 1000000 bytes. The later 1Gb limit leaves 950.00 Mb, so 1Gb counts as 1000
		// Mb.
		bandwidth.setMobileBandwith(50000000);
		prefs.setDataCompress(false);
		prefs.setCellularDataLimit("250Mb");
		MainActivity main = openMain();
		assertTrue(text(main, R.id.countryTitle).endsWith("Testland"));
		assertTrue(text(main, R.id.tvCompression).endsWith(string(R.string.compress_off)));
		assertTrue(text(main, R.id.tv3gData).endsWith(" 50.00 Mb"));
		assertTrue(text(main, R.id.tv3gDataLeft).endsWith(" 200.00 Mb"));

		prefs.setCellularDataLimit("1Gb");
		// The figures are checked on a newly built Main after each change, since the test expects
		// them to be filled in as the activity sets up.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(text(main, R.id.tv3gDataLeft).endsWith(" 950.00 Mb"));

		// Used beyond the limit leaves nothing, not a negative amount.
		bandwidth.setMobileBandwith(2000000000L);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 2000000000 bytes are shown in Gb as 2.00, not as a Mb figure.
		assertTrue(text(main, R.id.tv3gData).endsWith(" 2.00 Gb"));
		assertTrue(text(main, R.id.tv3gDataLeft).endsWith(" 0.00 Mb"));
	}

	@Test
	public void learnMoreLoadsItsPageAndBackOpensMain() {
		MainActivity main = openMain();
		// Learn More finishes Main before opening its page. Back on that page starts Main again
		// and finishes itself, so the two screens replace each other rather than stacking.
		main.findViewById(R.id.btnLearnMore).performClick();
		assertTrue(main.isFinishing());
		LearnMoreActivity learnMore = open(shadowOf(main).getNextStartedActivity(),
				LearnMoreActivity.class);
		WebView page = (WebView) learnMore.findViewById(R.id.wvContent);
		assertEquals(string(R.string.url_learn_more), shadowOf(page).getLastLoadedUrl());

		learnMore.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(),
				shadowOf(learnMore).getNextStartedActivity().getComponent().getClassName());
		assertTrue(learnMore.isFinishing());
	}

	@Test
	public void installEncryptionSetsTheCertificateFlags() {
		MainActivity main = openMain();
		// Only offered before ICS; this machine's system is newer.
		assertEquals(View.GONE, main.findViewById(R.id.layout_encryption).getVisibility());

		// The button is clicked even though its layout is hidden. The install intent's OK result
		// is fed back with receiveResult so the activity's result handler runs, and that handler
		// must set both the VPN and the app certificate flags.
		main.findViewById(R.id.btnInstallEncryption).performClick();
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("android.credentials.INSTALL", install.getAction());
		shadowOf(main).receiveResult(install, Activity.RESULT_OK, null);

		assertTrue(vpn.getCertIsInstall());
		assertTrue(prefs.getInstallCert());
	}

	@Test
	public void backShowsTheExitDialog() {
		MainActivity main = openMain();
		// A true return means Main consumed back instead of finishing. Idling the main looper lets
		// the negative button's dismissal complete, and after it Main must still be open.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK)));

		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals(string(R.string.btn_quit), shadowOf(exit).getTitle().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());
	}
}
