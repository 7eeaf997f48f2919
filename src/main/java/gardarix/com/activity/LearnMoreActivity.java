package gardarix.com.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import zensato.com.vpn4.OcsVpnApi;

import gardarix.com.R;

@SuppressLint("NewApi")
public class LearnMoreActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getActionBar is only called behind IS_ICS, and the window feature must be requested
		// before setContentView.
		if (OcsVpnApi.IS_ICS) {
			ActionBar action = getActionBar();
			action.hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.learn_more);
		WebView wv = (WebView) findViewById(R.id.wvContent);
		wv.setBackgroundColor(Color.TRANSPARENT);
		if (OcsVpnApi.IS_ICS) {
			wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// remote pages are opened in the external browser
		if (getString(R.string.url_learn_more).contains("http://")) {
			wv.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView view, String url, Bitmap bitmap) {
					// Whatever http page starts, the intent carries the learn-more URL, not the
					// url that started.
					if (url.contains("http://")) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_learn_more)));
						startActivity(i);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Reloading the learn-more page itself would start it, and the browser, again
					// without end.
					if (!url.equals(getString(R.string.url_learn_more))) {
						view.loadUrl(getString(R.string.url_learn_more));
					}
				}
			});
		}
		// The client is attached before this first load, so this load also passes through it.
		wv.loadUrl(getString(R.string.url_learn_more));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back starts MainActivity as a new activity, and finish then closes this screen.
			// Other keys get default handling.
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
