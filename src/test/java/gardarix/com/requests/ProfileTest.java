package gardarix.com.requests;

import android.app.ProgressDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

/** Issue 3, job 5: the Profile screen behind the licence. */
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
		vpn.setAccountNumber("4711");
		vpn.setLogin(true);
		shadowOf(login).clickMenuItem(MENU_PROFILE);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());

		// Opening sends the statistic request; the refusal stores nothing and closes the progress.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
		// (setup() may already have let the loopback answer in)
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(profile.findViewById(R.id.btnManageMyAccount).isEnabled());
		assertEquals("", new Preferences(profile).getFirstName());
		assertTrue(vpn.isLogin());

		// Renew (Manage stays disabled until a statistic succeeds) asks for the auto-login link;
		// refused, no browser opens.
		profile.findViewById(R.id.btnRenewNow).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(profile).getNextStartedActivity());
	}
}
