/*
 * Shows the app version in the title and opens three web pages outside the app. onCreate registers
 * this activity as the click listener of the three buttons; onClick maps the button id to a URL
 * string resource and starts an ACTION_VIEW intent, returning without action for any other id. The
 * version comes from PackageManager's package info.
 */
package gardarix.com.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import zensato.com.util.Logger;

import gardarix.com.R;

/**
 * About: the about, privacy policy and terms pages, and the app's version.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = AboutActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		findViewById(R.id.btnAboutOCS).setOnClickListener(this);
		findViewById(R.id.btnPPS).setOnClickListener(this);
		findViewById(R.id.btnTOS).setOnClickListener(this);

		// Empty default, so the title is still formatted, with no version, when the package lookup
		// fails.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(TAG, "onCreate", e);
		}
		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.version_number, version));
	}

	@Override
	public void onClick(View v) {
		int url;
		switch (v.getId()) {
		case R.id.btnAboutOCS:
			url = R.string.url_about_ocs;
			break;
		case R.id.btnPPS:
			url = R.string.url_privacy_policy;
			break;
		case R.id.btnTOS:
			url = R.string.url_howto_tos;
			break;
		default:
			return;
		}
		// Opens the URL in whatever app handles ACTION_VIEW; startActivity throws
		// ActivityNotFoundException if none does.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(url))));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This screen's own menu item is consumed with no action.
		case MENU_ABOUT:
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
