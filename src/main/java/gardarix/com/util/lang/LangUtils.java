/*
 * Sorts an array of character sequences in place in a caller-supplied Collator's order, comparing
 * their String forms so that locale rules decide the order.
 */
package gardarix.com.util.lang;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Helpers for the language list.
 */
public class LangUtils {

	/**
	 * Sorts the array in place in the order the collator gives.
	 *
	 * @param collator
	 * @param items
	 */
	public static void sortCharSequence(final Collator collator, CharSequence[] items) {
		Arrays.sort(items, new Comparator<CharSequence>() {
			@Override
			public int compare(CharSequence lhs, CharSequence rhs) {
				// Collator compares Strings, so each element is converted first; a null element
				// throws here and stops the sort.
				return collator.compare(lhs.toString(), rhs.toString());
			}
		});
	}
}
