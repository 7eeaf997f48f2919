/*
 * Robolectric tests of the Join Us screen, opened from Main's menu with ScreenFixture's licensed
 * setup. Each button must start an intent whose data, type or extras match its target. When no app
 * can take the market or SMS intent, the screen must start nothing and show the matching error
 * toast.
 */
package gardarix.com.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import gardarix.com.R;
import gardarix.com.activity.JoinUsActivity;

@RunWith(RobolectricTestRunner.class)
public class JoinUsTest extends ScreenFixture {

	/**
	 * Clicks the view, then pops the next intent the activity started, so each call consumes
	 * exactly one intent. A click that starts nothing returns null here.
	 */
	private Intent click(JoinUsActivity joinUs, int button) {
		joinUs.findViewById(button).performClick();
		return shadowOf(joinUs).getNextStartedActivity();
	}

	@Test
	public void eachButtonSendsItsIntent() {
		JoinUsActivity joinUs = openFromMenu(openMain(), MENU_JOIN_US, JoinUsActivity.class);

		assertEquals("market://details?id=gardarix.com", click(joinUs, R.id.btnGiveUs5Star).getDataString());
		Intent sms = click(joinUs, R.id.btnSendSMS);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(string(R.string.sms_body), sms.getStringExtra("sms_body"));
		// The email button wraps its SEND intent in a chooser, so the mail intent is read from the
		// chooser's EXTRA_INTENT extra rather than checked directly.
		Intent chooser = click(joinUs, R.id.btnSendEmail);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(string(R.string.email_content), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("www.facebook.com", click(joinUs, R.id.btnFacebook).getData().getHost());
		assertEquals("twitter.com", click(joinUs, R.id.btnTwitter).getData().getHost());
		assertEquals("plus.google.com", click(joinUs, R.id.btnGooglePlus).getData().getHost());
	}

	@Test
	public void withNoAppTheToastIsShown() {
		JoinUsActivity joinUs = openFromMenu(openMain(), MENU_JOIN_US, JoinUsActivity.class);
		// With activity checking on, Robolectric throws ActivityNotFoundException for an intent
		// that no registered activity resolves. This is what drives the screen into its toast
		// paths below.
		shadowOf(app).checkActivities(true);

		joinUs.findViewById(R.id.btnGiveUs5Star).performClick();
		assertNull(shadowOf(joinUs).getNextStartedActivity());
		assertEquals(string(R.string.notification_error_toast), ShadowToast.getTextOfLatestToast());

		joinUs.findViewById(R.id.btnSendSMS).performClick();

		assertNull(shadowOf(joinUs).getNextStartedActivity());
		assertEquals(string(R.string.sms_app_nf), ShadowToast.getTextOfLatestToast());
	}
}
