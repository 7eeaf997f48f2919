/*
 * A platform Dialog without a title bar that shows dialog_layout and offers setters for its title,
 * message and two buttons. Both buttons start hidden, and each button's setter makes it visible,
 * so the dialog shows only the buttons the caller set.
 */
package gardarix.com.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import gardarix.com.R;

/**
 * The app's own dialog (layout dialog_layout): a title with an icon, a message and up to two
 * buttons, each hidden until it is set.
 */
public class DialogControl extends Dialog {

	private final TextView mTitle;
	private final TextView mMessage;
	private final Button mFirstButton;
	private final Button mSecondButton;

	public DialogControl(Context context) {
		super(context);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_layout);
		mTitle = (TextView) findViewById(R.id.tvDialogTitle);
		mMessage = (TextView) findViewById(R.id.tvDialogContent);
		mFirstButton = (Button) findViewById(R.id.btnFirstButton);
		mSecondButton = (Button) findViewById(R.id.btnSecondButton);
		mFirstButton.setVisibility(View.GONE);
		mSecondButton.setVisibility(View.GONE);
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setMessageDisplay(String message) {
		mMessage.setText(message);
	}

	public void setFirstButton(String text, View.OnClickListener listener) {
		mFirstButton.setText(text);
		// The listener replaces any earlier one, and nothing here dismisses the dialog when the
		// button is clicked.
		mFirstButton.setOnClickListener(listener);
		mFirstButton.setVisibility(View.VISIBLE);
	}

	public void setSecondButton(String text, View.OnClickListener listener) {
		mSecondButton.setText(text);
		mSecondButton.setOnClickListener(listener);
		mSecondButton.setVisibility(View.VISIBLE);
	}

	/** Leaves only the message and the buttons. */
	public void hideTitleAndIcon() {
		mTitle.setVisibility(View.GONE);
		// The icon is looked up on each call because no field holds it.
		findViewById(R.id.dialogIcon).setVisibility(View.GONE);
	}
}
