/*
 * Wires four buttons: two open the set-up and uninstall web pages, one mails the diagnostic log
 * and one clears it. sendLog reads the whole log file into memory through readLog and hands it to
 * an e-mail chooser as plain text. When readLog gives null, the user sees a failure toast and
 * nothing is sent.
 */
package gardarix.com.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import zensato.com.util.LogFile;
import zensato.com.util.Logger;

import gardarix.com.R;

/**
 * Support: the set-up and uninstall pages, and the diagnostic log (send by e-mail, clear).
 */
public class SupportActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = SupportActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.support_activity);

		findViewById(R.id.btnHowToSetupVPN).setOnClickListener(this);
		findViewById(R.id.btnHowToUninstall).setOnClickListener(this);
		findViewById(R.id.btnSendLog).setOnClickListener(this);
		findViewById(R.id.btnClearLog).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHowToSetupVPN:
			// The page address comes from a string resource, and ACTION_VIEW lets the system pick
			// the app that opens it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_howto_install))));
			break;
		case R.id.btnHowToUninstall:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_howto_uninstall))));
			break;
		case R.id.btnSendLog:
			sendLog();
			break;
		case R.id.btnClearLog:
			LogFile.clear();
			Toast.makeText(this, getString(R.string.log_support_success), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the log's text as the body of an e-mail, through a chooser. The text goes in the body
	 * because newer systems refuse to hand a file: address to another app.
	 */
	private void sendLog() {
		String log = readLog(LogFile.getFile());
		if (log == null) {
			Toast.makeText(this, getString(R.string.sendmail_support_failed), Toast.LENGTH_LONG).show();
			return;
		}
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("text/plain");
		mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_support_log));
		mail.putExtra(Intent.EXTRA_TEXT, log);
		// The chooser offers every app that accepts a plain-text send, not only mail apps.
		startActivity(Intent.createChooser(mail, getString(R.string.select_email_app)));
	}

	/**
	 * The file's text, or null when it can't be read.
	 */
	private static String readLog(File file) {
		// A missing file gives null, the same as a read error, so sendLog shows one failure
		// message for both.
		if (file == null || !file.exists()) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine strips line endings, so each line gets '\n' added back. An empty
					// file gives an empty string rather than null, and it is still sent.
					text.append(line).append('\n');
				}
			} finally {
				// The reader is closed in finally, so it is released even when readLine throws.
				reader.close();
			}
		} catch (IOException e) {
			Logger.e(TAG, "readLog", e);
			return null;
		}
		return text.toString();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This screen's own menu item is consumed with no action.
		case MENU_SUPPORT:
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
