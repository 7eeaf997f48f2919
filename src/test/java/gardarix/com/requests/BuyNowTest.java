/*
 * Exercises Buy Now against the local request server. Without an account, the login screen shows a
 * message and opens nothing. With one, it opens BuyNowActivity, whose product radio buttons swap
 * the billing-cycle list and whose name checkboxes show the name fields. With a purchase injected
 * through IabHelper, the button sends a buy-licence request. The test then waits for the server's
 * refusal to re-enable the button and close the progress dialog while the screen stays open.
 */
package gardarix.com.requests;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.util.Base64;
import android.widget.Spinner;

import com.baseapi.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;
import com.vpn4allapi.data.requestmanager.BaseRequestManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static gardarix.com.requests.RequestsTestSupport.text;
import static gardarix.com.requests.RequestsTestSupport.waitFor;

import gardarix.com.R;
import gardarix.com.activity.BuyNowActivity;
import gardarix.com.activity.LoginActivity;
import gardarix.com.billingutil.IabHelper;
import gardarix.com.billingutil.Purchase;

/** Buy Now from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class BuyNowTest {

	@Before
	public void setUp() throws Exception {
		// State is reset first and the server started second, so each test begins with empty
		// preferences and a running server.
		RequestsTestSupport.resetApp();
		RequestsTestSupport.startServer();
	}

	/** The buy screen as the login screen's Buy Now opens it, with an e-mail account on the device. */
	private BuyNowActivity openBuyScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The account is added after the login screen is built but before the click, so the
		// click's account lookup sees it.
		shadowOf(AccountManager.get(login)).addAccount(new Account("a@b.com", "com.google"));
		login.findViewById(R.id.btnBuyNow).performClick();
		// The started intent is only recorded, so the buy screen is built from it by hand and sees
		// the same extras.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(BuyNowActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(BuyNowActivity.class, next).setup().get();
	}

	@Test
	public void withoutEmailAccountAsksToAddOne() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnBuyNow).performClick();
		assertEquals(text(R.string.buy_now_no_account),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Null: no activity was started.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void buyScreenSwitchesListsAndAnswersUnpaid() {
		BuyNowActivity activity = openBuyScreen();
		Spinner cycle = (Spinner) activity.findViewById(R.id.spBillingCycle);
		String[] cycles50 = activity.getResources().getStringArray(R.array.billing_cycle_50gb);
		String[] cycles5 = activity.getResources().getStringArray(R.array.billing_cycle_5gb);
		// The 5 GB cycles show first. Checking 50 GB swaps the adapter to the 50 GB list, and
		// checking 5 GB again swaps it back.
		assertEquals(cycles5[0], cycle.getAdapter().getItem(0));
		((RadioButton) activity.findViewById(R.id.radio_button_50gb)).setChecked(true);
		assertEquals(cycles50[0], cycle.getAdapter().getItem(0));
		((RadioButton) activity.findViewById(R.id.radio_button_5gb)).setChecked(true);
		assertEquals(cycles5[0], cycle.getAdapter().getItem(0));

		((CheckBox) activity.findViewById(R.id.cbFirstName)).setChecked(true);
		// Checking a name box makes its field VISIBLE, and unchecking makes it GONE rather than
		// INVISIBLE.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.etFirstName).getVisibility());
		((CheckBox) activity.findViewById(R.id.cbFirstName)).setChecked(false);
		assertEquals(View.GONE, activity.findViewById(R.id.etFirstName).getVisibility());
		((CheckBox) activity.findViewById(R.id.cbLastName)).setChecked(true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.etLastName).getVisibility());

		// Unpaid: no request, so no progress dialog and the button stays usable.
		activity.findViewById(R.id.btnBuyNow).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(activity.findViewById(R.id.btnBuyNow).isEnabled());
	}

	@Test
	public void purchaseSendsBuyLicenceWhichIsRefused() throws Exception {
		BuyNowActivity activity = openBuyScreen();
		String json = "{\"productId\":\"billing_monthly\"}";
		// Injected before the click; the expected request below is built from the same JSON and
		// signature.
		IabHelper.setTestPurchase(new Purchase(BuyNowActivity.SKU_DONATE_MONTHLY, json, "signature"));
		activity.findViewById(R.id.btnBuyNow).performClick();
		// The request running is one with the Base64 purchase data (requests are equal by values).
		Request sent = BaseRequestFactory.getBuyLicenseRequest().put("email", "a@b.com")
				.put("cycle", BuyNowActivity.SKU_DONATE_MONTHLY).put("first_name", null)
				.put("last_name", null).put("purchase_data", Base64.encodeToString(json.getBytes(), 0))
				.put("purchase_signature", "signature");
		// The running request must match field for field: the e-mail of the added account, the
		// monthly SKU as cycle, null names, and the JSON Base64-encoded with flags 0 (DEFAULT,
		// which ends the output with a line break).
		assertTrue(BaseRequestManager.from(activity, 1).isRequestInProgress(sent));
		// While the request runs, the button is disabled and the progress dialog is showing.
		assertFalse(activity.findViewById(R.id.btnBuyNow).isEnabled());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Blocks until the button is enabled again, which happens once the refused answer has been
		// handled.
		waitFor(() -> activity.findViewById(R.id.btnBuyNow).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A refusal leaves the buy screen open instead of finishing it.
		assertFalse(activity.isFinishing());
	}
}
