/*
 * Robolectric tests of the Support and About screens, opened from Main's menu. Their link buttons
 * must start VIEW intents on the pages held in string resources. Send Log must mail the log text
 * through a chooser, and Clear Log must delete the log file. About must show the package's version
 * name.
 */
package gardarix.com.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zensato.com.util.LogFile;

import gardarix.com.R;
import gardarix.com.activity.AboutActivity;
import gardarix.com.activity.SupportActivity;

@RunWith(RobolectricTestRunner.class)
public class SupportAboutTest extends ScreenFixture {

	/** Clicks the button and returns the page the started view intent opens. */
	private String pageOf(Activity screen, int button) {
		// Each call consumes one started intent and fails unless it is a VIEW intent, then returns
		// its data string.
		screen.findViewById(button).performClick();
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}

	@Test
	public void supportOpensTheHowToPages() {
		SupportActivity support = openFromMenu(openMain(), MENU_SUPPORT, SupportActivity.class);
		assertEquals(string(R.string.url_howto_install), pageOf(support, R.id.btnHowToSetupVPN));
		assertEquals(string(R.string.url_howto_uninstall), pageOf(support, R.id.btnHowToUninstall));
	}

	@Test
	public void supportSendsTheLogByMailAndClearsIt() {
		// A known line is written first so the mailed text can be checked to contain it.
		LogFile.writeLog("tunnel test line");
		SupportActivity support = openFromMenu(openMain(), MENU_SUPPORT, SupportActivity.class);

		support.findViewById(R.id.btnSendLog).performClick();
		Intent chooser = shadowOf(support).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("tunnel test line"));

		support.findViewById(R.id.btnClearLog).performClick();
		// After clearing, the log file must not exist at all. That is why the next Send Log starts
		// nothing and shows the failure toast.
		assertFalse(LogFile.getFile().exists());
		assertEquals(string(R.string.log_support_success), ShadowToast.getTextOfLatestToast());

		// With no log left there is nothing to send.
		support.findViewById(R.id.btnSendLog).performClick();
		assertNull(shadowOf(support).getNextStartedActivity());
		assertEquals(string(R.string.sendmail_support_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutOpensItsPagesAndShowsTheVersion() throws Exception {
		AboutActivity about = openFromMenu(openMain(), MENU_ABOUT, AboutActivity.class);
		// The expected title is the installed package's versionName formatted into the version
		// string, so it follows the build. The contains check then requires that version to
		// include 1.0.
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals(app.getString(R.string.version_number, version), text(about, R.id.tvTitle));
		assertTrue(text(about, R.id.tvTitle).contains("1.0"));
		assertEquals(string(R.string.url_about_ocs), pageOf(about, R.id.btnAboutOCS));
		assertEquals(string(R.string.url_privacy_policy), pageOf(about, R.id.btnPPS));
		assertEquals(string(R.string.url_howto_tos), pageOf(about, R.id.btnTOS));
	}
}
