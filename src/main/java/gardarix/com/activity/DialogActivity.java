/*
 * A titleless window that shows the "title" and "message" intent extras; a missing extra leaves
 * its text view blank. The layout has two buttons: the first is relabelled and made visible as a
 * close button that finishes the activity, and the second is hidden.
 */
package gardarix.com.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import gardarix.com.R;

/**
 * Shows a message (extras "title" and "message") from outside a screen, e.g. a VPN error, with a
 * close button.
 */
public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_layout);
		((TextView) findViewById(R.id.tvDialogTitle)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.tvDialogContent)).setText(getIntent().getStringExtra("message"));
		Button closeButton = (Button) findViewById(R.id.btnFirstButton);
		closeButton.setText(R.string.dialoghint_btn_close);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnSecondButton).setVisibility(View.GONE);
	}
}
