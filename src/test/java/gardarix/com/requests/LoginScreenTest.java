/*
 * Checks LoginActivity's login form against the account server. It covers validation before
 * anything is sent, the Clear button, the Remember box across restarts, a licence refusal, the
 * replay of an answer that arrives while the screen is paused, and the connection-error dialog
 * when the server is down. start() builds a fresh activity and keeps its controller in mScreen so
 * a test can pause and resume it; type() and field() reach the two EditTexts. setUp only resets
 * the app, so each test decides for itself whether the server runs.
 */
package gardarix.com.requests;

import android.app.Dialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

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
import static gardarix.com.requests.RequestsTestSupport.dialogMessage;
import static gardarix.com.requests.RequestsTestSupport.text;
import static gardarix.com.requests.RequestsTestSupport.waitFor;

import accountserver.AccountServer;
import gardarix.com.R;
import gardarix.com.activity.LoginActivity;
import zensato.com.util.VpnPreferences;

/** The login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	/**
	 * Kept so that a test can pause and resume the screen while a request is out.
	 */
	private ActivityController<LoginActivity> mScreen;

	private LoginActivity mActivity;

	@Before
	public void setUp() throws Exception {
		RequestsTestSupport.resetApp();
	}

	/**
	 * Called again in the middle of a test to act as the next start. Both fields are replaced, so
	 * every later lookup uses the new screen.
	 */
	private void start() {
		mScreen = Robolectric.buildActivity(LoginActivity.class).setup();
		mActivity = mScreen.get();
	}

	private void type(String email, String number) {
		((EditText) mActivity.findViewById(R.id.etEmailAddress)).setText(email);
		((EditText) mActivity.findViewById(R.id.etOCSAccountNumber)).setText(number);
	}

	private String field(int id) {
		return ((EditText) mActivity.findViewById(id)).getText().toString();
	}

	@Test
	public void clearRememberAndValidation() throws Exception {
		RequestsTestSupport.startServer();
		start();
		// Validation order: e-mail, account number, e-mail form; nothing is sent.
		type("", "123");
		mActivity.findViewById(R.id.btnLogin).performClick();
		assertEquals(text(R.string.msg_type_email), dialogMessage());
		type("a@b.com", "");
		mActivity.findViewById(R.id.btnLogin).performClick();
		assertEquals(text(R.string.msg_type_account_number), dialogMessage());
		type("a@b", "123");
		mActivity.findViewById(R.id.btnLogin).performClick();
		assertEquals(text(R.string.msg_type_verify_email), dialogMessage());
		// None of the refused attempts stored an e-mail.
		assertNull(new VpnPreferences(mActivity).getEmail());

		mActivity.findViewById(R.id.btnClear).performClick();
		assertEquals("", field(R.id.etEmailAddress));
		assertEquals("", field(R.id.etOCSAccountNumber));

		// Remember starts checked; a sent login keeps the data for the next start.
		assertTrue(((CheckBox) mActivity.findViewById(R.id.cbRemember)).isChecked());
		type("me@example.com", "4711");
		mActivity.findViewById(R.id.btnLogin).performClick();
		// The answer's dialog marks the end of the round trip. Starting again before it shows
		// would read the fields before the login had finished.
		waitFor(() -> dialogMessage() != null);
		start();
		assertEquals("me@example.com", field(R.id.etEmailAddress));
		assertEquals("4711", field(R.id.etOCSAccountNumber));

		// Unchecked, the next login forgets them.
		((CheckBox) mActivity.findViewById(R.id.cbRemember)).setChecked(false);
		// The fields still hold the remembered values, so this login sends them again, this time
		// with Remember off.
		mActivity.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> dialogMessage() != null);
		start();
		assertEquals("", field(R.id.etEmailAddress));
		assertFalse(((CheckBox) mActivity.findViewById(R.id.cbRemember)).isChecked());
	}

	@Test
	public void loginRefusedByLicenceServer() throws Exception {
		RequestsTestSupport.startServer();
		start();
		type("me@example.com", "4711");
		mActivity.findViewById(R.id.btnLogin).performClick();
		// The button is disabled while the request is out and is enabled again once the answer's
		// dialog shows.
		assertFalse(mActivity.findViewById(R.id.btnLogin).isEnabled());
		waitFor(() -> dialogMessage() != null);
		assertEquals(text(R.string.license_not_found), dialogMessage());
		assertTrue(mActivity.findViewById(R.id.btnLogin).isEnabled());
		assertFalse(new VpnPreferences(mActivity).isLogin());

		// The answer comes while the screen is paused: resuming replays it.
		ShadowDialog.getLatestDialog().dismiss();
		mActivity.findViewById(R.id.btnLogin).performClick();
		mScreen.pause();
		// Rebuilt with the same e-mail and licence as the screen's own request, so
		// isRequestInProgress can match it.
		Request login = BaseRequestFactory.getLoginRequest().put("email", "me@example.com").put("license", "4711");
		// Waits while the screen is paused until the manager no longer runs that login.
		waitFor(() -> !BaseRequestManager.from(mActivity, 1).isRequestInProgress(login));
		mScreen.resume();
		// The dialog appears only after resume, built from the answer that was held while paused.
		assertEquals(text(R.string.license_not_found), dialogMessage());
	}

	@Test
	public void serverDownShowsConnectionError() throws Exception {
		// Stops any server left running by an earlier test, so the login cannot reach one.
		AccountServer.stop();
		start();
		type("me@example.com", "4711");
		mActivity.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> dialogMessage() != null);
		assertEquals(text(R.string.connect_problem), dialogMessage());
		// The error dialog offers Try again and Cancel, and the login button is usable again.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.btn_try_again),
				((Button) dialog.findViewById(R.id.btnFirstButton)).getText().toString());
		assertEquals(text(R.string.btn_cancel),
				((Button) dialog.findViewById(R.id.btnSecondButton)).getText().toString());
		assertTrue(mActivity.findViewById(R.id.btnLogin).isEnabled());
	}
}
