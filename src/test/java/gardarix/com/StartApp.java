/*
 * Runs as a program. main hands the class to JUnit, prints each failure's trace and exits with 0
 * or 1. The one test starts the request server and builds the launcher activity. It then pumps the
 * main looper so that answers reach the screen, and walks the view tree, printing one indented
 * line per visible view that has text or an id.
 */
package gardarix.com;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import gardarix.com.activity.LoginActivity;
import gardarix.com.requests.RequestsTestSupport;

/**
 * Starts the app under Robolectric, its host here: the account server stand-in on loopback, then
 * the launcher activity as the launcher opens it; waits for its start-up requests and prints what
 * the screen shows. Run with `mvn -q test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) {
		int failures = 0;
		for (Failure failure : JUnitCore.runClasses(StartApp.class).getFailures()) {
			System.out.println(failure.getTrace());
			failures++;
		}
		// A status of 1 on any failure lets scripts detect it. System.exit also ends any threads
		// still running, such as the request server's.
		System.exit(failures == 0 ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		RequestsTestSupport.startServer();

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// layout exists before printing.
		Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		// Lets the start-up requests (the country list) come back and be shown.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName()
				+ " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// A hidden or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = "";
		// The order of the checks matters. EditText and CompoundButton are TextView subclasses and
		// Button is one too, so the most specific form must be tested before the plain TextView
		// case.
		if (view instanceof EditText) {
			text = " field \"" + ((EditText) view).getText() + "\" (" + ((EditText) view).getHint() + ")";
		} else if (view instanceof CompoundButton) {
			text = " \"" + ((TextView) view).getText() + "\" " + (((CompoundButton) view).isChecked() ? "[x]" : "[ ]");
		} else if (view instanceof Button) {
			text = " [" + ((TextView) view).getText() + "]";
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text = " \"" + ((TextView) view).getText() + "\"";
		}
		String id = "";
		// Views without an id (NO_ID is -1) are skipped. An id with no resource entry throws and
		// is printed without an id.
		if (view.getId() > 0) {
			try {
				id = " #" + view.getResources().getResourceEntryName(view.getId());
			} catch (Exception e) {
				id = "";
			}
		}
		// A view with neither text nor id prints nothing, but its children are still visited,
		// indented two more spaces.
		if (text.length() > 0 || id.length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + id + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
