/*
 * Shows a screen of six buttons, each handing the user to another app through an intent: the
 * app-store listing, a prefilled SMS, an email chooser, or one of three social pages opened by
 * URL. A single click handler dispatches on the pressed view's id. The SMS path is started for a
 * result, so onActivityResult can show a success toast when the composer reports RESULT_OK. Menu
 * selections go to the base class, except this screen's own item.
 */
package gardarix.com.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import gardarix.com.R;

public class JoinUsActivity extends BaseActivity implements View.OnClickListener {
	private static final String FACEBOOK_LINK = "http://www.facebook.com/exampleapp";
	private static final String TWITTER_LINK = "https://twitter.com/#!/exampleapp";
	private static final String GOOGLE_LINK = "https://plus.google.com/000000000000000000000/posts";
	/**
	 * onActivityResult matches on this value to pick out the result of the SMS launch.
	 */
	private static final int REQUEST_CODE_SMS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they would find no
		// buttons to attach the listener to.
		setContentView(R.layout.join_us_activity);

		// The activity is the one listener for all six buttons, and onClick tells them apart by
		// id.
		findViewById(R.id.btnGiveUs5Star).setOnClickListener(this);
		findViewById(R.id.btnSendSMS).setOnClickListener(this);
		findViewById(R.id.btnSendEmail).setOnClickListener(this);
		findViewById(R.id.btnFacebook).setOnClickListener(this);
		findViewById(R.id.btnTwitter).setOnClickListener(this);
		findViewById(R.id.btnGooglePlus).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnGiveUs5Star:
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=gardarix.com"));
			// As on the SMS path, a missing app-store app shows a toast instead of crashing.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, getString(R.string.notification_error_toast), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnSendSMS:
			Intent iSMS = new Intent(Intent.ACTION_VIEW, Uri.parse("telph:"));
			String smsBody = getString(R.string.sms_body);
			// The prefilled text travels in the "sms_body" extra, which messaging apps read as the
			// draft body.
			iSMS.putExtra("sms_body", smsBody);
			iSMS.setType("vnd.android-dir/mms-sms");
			
			try {
				// Started for a result so that onActivityResult can react when the composer
				// returns.
				startActivityForResult(iSMS, REQUEST_CODE_SMS);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, getString(R.string.sms_app_nf), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnSendEmail:
			Intent iMail = new Intent(Intent.ACTION_SEND);
			iMail.setType("text/html");
			String emailContent = getString(R.string.email_content);
			iMail.putExtra(android.content.Intent.EXTRA_TEXT, emailContent);

			// The chooser lets the user pick among the apps that accept ACTION_SEND with this
			// type.
			startActivity(Intent.createChooser(iMail, getString(R.string.select_email_app)));
			break;
		case R.id.btnFacebook:
			// The three social buttons each open their fixed URL in whatever app handles that Uri.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_LINK)));
			break;
		case R.id.btnTwitter:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_LINK)));
			break;
		case R.id.btnGooglePlus:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_LINK)));
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any other request code get no toast, but every result still reaches the
		// super call below.
		switch (requestCode) {
		case REQUEST_CODE_SMS:
			// A cancelled or failed send returns a code other than RESULT_OK and shows nothing.
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, getString(R.string.send_sms_success), Toast.LENGTH_LONG).show();
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// This screen's own item is swallowed here; every other id falls through to the base class.
		case MENU_JOIN_US:
			// consumed here without further action
			result = true;
			break;

		default:
			// Every id other than this screen's own goes to BaseActivity, and its return value is
			// passed back unchanged.
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
}
