/*
 * Drives the login screen under Robolectric to check languages. The language dialog lists the
 * names sorted, with the device entry checked, and picking one asks for a restart. A saved
 * language, or otherwise the device locale, decides the texts the screen shows. resetApp before
 * each test clears saved state, so one test's choice cannot carry into the next.
 */
package gardarix.com.lang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import gardarix.com.R;
import gardarix.com.requests.RequestsTestSupport;
import gardarix.com.activity.LoginActivity;
import gardarix.com.util.Preferences;

/** The language chosen from the menu is applied when a screen starts. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	@Before
	public void forgetSharedPreferences() throws Exception {
		RequestsTestSupport.resetApp();
	}

	@Test
	public void choosingALanguageAsksToRestart() {
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		// Language is menu item 11, the same id looked up in the prepared menu below.
		shadowOf(activity).clickMenuItem(11); // Menu > Language
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = languages.getListView();
		String[] shown = new String[list.getCount()];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = list.getItemAtPosition(i).toString();
		}
		// With the default English device locale the names sort alphabetically, and the Cyrillic
		// name comes last.
		assertEquals("[Deutsch, Device language, English, Español, Français, Русский]",
				java.util.Arrays.toString(shown));
		// Nothing is saved yet, so the device entry is the checked one.
		assertEquals("Device language", shown[list.getCheckedItemPosition()]);

		// Position 0 in the shown order is Deutsch.
		shadowOf(languages).clickOnItem(0); // Deutsch
		// Yes would save it and end the process with System.exit, so it is not pressed here.
		assertEquals(activity.getString(R.string.require_resteart),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void screenStartedWithGermanSavedShowsGerman() {
		// Saved language id 2 is German, the same id order that LangListTest uses (0 device, 1 en,
		// 2 de).
		new Preferences(RuntimeEnvironment.getApplication()).setLanguage(2);
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		assertEquals("Anmelden", ((TextView) activity.findViewById(R.id.btnLogin)).getText().toString());
		assertEquals("Angemeldet bleiben", ((TextView) activity.findViewById(R.id.cbRemember)).getText().toString());
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		// onPrepareOptionsMenu fills in the titles in the saved language: Sprache for Language and
		// Beenden for item 12.
		assertEquals("Sprache", menu.findItem(11).getTitle().toString());
		assertEquals("Beenden", menu.findItem(12).getTitle().toString());
	}

	@Test
	@Config(qualifiers = "fr")
	public void defaultLanguageFollowsTheDevice() {
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		assertEquals("Se connecter", ((TextView) activity.findViewById(R.id.btnLogin)).getText().toString());
	}
}
