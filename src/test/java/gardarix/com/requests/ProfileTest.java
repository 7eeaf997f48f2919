/*
 * Follows the Profile menu entry from LoginActivity into ProfileActivity, against an account
 * server that refuses both the statistic request sent on opening and the auto-login link that
 * Renew now asks for. It checks that a refusal stores no profile data, keeps the login, leaves
 * Manage disabled and opens no browser. It also checks that each progress dialog closes, including
 * when the answer arrives while the screen is paused.
 */
package gardarix.com.requests;

import android.app.ProgressDialog;
import android.content.Intent;

import com.baseapi.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vpn4allapi.data.requestmanager.BaseRequestManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static gardarix.com.requests.RequestsTestSupport.waitFor;

import gardarix.com.R;
import gardarix.com.activity.LoginActivity;
import gardarix.com.activity.ProfileActivity;
import gardarix.com.util.Preferences;
import zensato.com.util.VpnPreferences;

/** The Profile screen behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** BaseActivity's menu id of Profile. */
	private static final int MENU_PROFILE = 5;

	@Before
	public void setUp() throws Exception {
		RequestsTestSupport.resetApp();
		RequestsTestSupport.startServer();
	}

	@Test
	public void statisticAndAutoLoginLinkAreRefused() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		VpnPreferences vpn = new VpnPreferences(login);
		// The account number goes with the screen's requests; the link request below is rebuilt
		// with the same value.
		vpn.setAccountNumber("4711");
		vpn.setLogin(true);
		shadowOf(login).clickMenuItem(MENU_PROFILE);
		// Robolectric only records the started Intent, so the test builds ProfileActivity from it
		// itself.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());

		// Opening sends the statistic request; the refusal stores nothing and closes the progress.
		ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class, next).setup();
		ProfileActivity profile = screen.get();
		// (setup() may already have let the loopback answer in)
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(profile.findViewById(R.id.btnManageMyAccount).isEnabled());
		assertEquals("", new Preferences(profile).getFirstName());
		assertTrue(vpn.isLogin());

		// Renew (Manage stays disabled until a statistic succeeds) asks for the auto-login link;
		// refused, no browser opens.
		profile.findViewById(R.id.btnRenewNow).performClick();
		// The link request opens a new progress dialog at once; the dialog closes when the refusal
		// arrives.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(profile).getNextStartedActivity());

		// The answer comes while the screen is paused: resuming replays it and closes the progress.
		profile.findViewById(R.id.btnRenewNow).performClick();
		// Paused right after the click, so the answer arrives while the screen cannot handle it.
		screen.pause();
		Request link = BaseRequestFactory.getGetAutoLoginLinkRequest().put("license", "4711");
		waitFor(() -> !BaseRequestManager.from(profile, 1).isRequestInProgress(link));
		// The request has ended but the progress still shows, because the paused screen holds the
		// answer back until resume.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		screen.resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
