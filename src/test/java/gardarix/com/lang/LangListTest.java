/*
 * For each of six language ids, checks that LangList orders the language names the way that id's
 * locale Collator does. It also checks that getSortedLangIdByLangName returns each name's position
 * in that order.
 */
package gardarix.com.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gardarix.com.util.lang.LangList;

@RunWith(RobolectricTestRunner.class)
public class LangListTest {

	@Test
	public void eachLanguageOrdersTheListWithItsOwnCollator() {
		Context ctx = RuntimeEnvironment.getApplication();
		LangList list = new LangList(ctx);
		// The array index is the language id: 0 is the device locale, then en, de, fr, ru and es.
		Locale[] locales = { ctx.getResources().getConfiguration().locale, new Locale("en", "GB"),
				new Locale("de", "DE"), new Locale("fr", "FR"), new Locale("ru", "RU"), new Locale("es", "ES") };
		for (int id = 0; id < locales.length; id++) {
			String[] expected = new String[locales.length];
			// The expected names are read for ids 0 to 5, one per locale, and then sorted with the
			// Collator of the locale under test.
			for (int i = 0; i < expected.length; i++) {
				expected[i] = list.getLangNameByLangId(i).toString();
			}
			Arrays.sort(expected, Collator.getInstance(locales[id]));

			CharSequence[] ordered = list.getOrderedLangList(id);
			// Compared as Strings, because the list may hold CharSequence types whose equals
			// differs from String's.
			assertArrayEquals(expected, Arrays.stream(ordered).map(CharSequence::toString).toArray());
			for (int i = 0; i < ordered.length; i++) {
				assertEquals(i, list.getSortedLangIdByLangName(ordered[i]));
			}
		}
	}
}
