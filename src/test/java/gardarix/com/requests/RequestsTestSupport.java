/*
 * Gives the Robolectric tests what they share. resetApp clears BaseActivity's static preference
 * fields and the device VPN state before each test. The module also reads the account server
 * address from the manifest and starts that server. waitFor polls a condition while idling the
 * main looper. Small readers return the latest dialog's message, a string resource and the
 * notification icon. Tests call resetApp first and startServer when they need the server, and
 * waitFor is what lets requests on worker threads deliver their answers to the UI.
 */
package gardarix.com.requests;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.vpn.DeviceVpn;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import accountserver.AccountServer;
import gardarix.com.R;

/** What the request tests share: a fresh app state, the server address, waiting for requests. */
public final class RequestsTestSupport {

	private RequestsTestSupport() {
	}

	/** BaseActivity keeps its preferences in static fields; each test starts from its own app. */
	public static void resetApp() throws Exception {
		// The class is found by name and its fields are set by reflection because they are static
		// and private. Without this, preference objects built in one test would be kept into the
		// next.
		Class<?> base = Class.forName("gardarix.com.activity.BaseActivity");
		for (String name : new String[] { "mPreferences", "mVpnPreferences" }) {
			Field field = base.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		DeviceVpn.reset();
	}

	/** The account server address from the manifest meta-data. */
	static String serverUrl() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString("account_server");
	}

	public static void startServer() throws Exception {
		AccountServer.ensureStarted(serverUrl());
	}

	/** Lets worker threads and the main looper run until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 20 ms give the 10 s limit. The condition is checked only after a sleep and
		// an idle, so even one that is already true costs one round.
		for (int i = 0; i < 500; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out");
	}

	/** The icon of the app's one notification. */
	public static int notificationIcon() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first notification and throws when none has been posted.
		return shadowOf(nm).getAllNotifications().get(0).getSmallIcon().getResId();
	}

	/** The message of the latest DialogControl shown, or null when none is showing. */
	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that was shown and then closed counts as none, so a wait for a new message is
		// not satisfied by an old dialog.
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		TextView message = (TextView) dialog.findViewById(R.id.tvDialogContent);
		// Dialogs without a tvDialogContent view also give null.
		return message == null ? null : message.getText().toString();
	}

	static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}
}
