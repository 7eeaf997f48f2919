package gardarix.com.util.lang;

import android.content.Context;

import java.text.Collator;
import java.util.Locale;

import gardarix.com.R;

/**
 * The Class LangList.
 */
public class LangList {
	
	/** The f context. */
	private final Context fContext;
	
	/** The Constant DEFAULT. */
	private static final int DEFAULT = 0x0000;
	
	/** The Constant ENGLAND. */
	private static final int ENGLAND = 0x0001;
	
	/** The Constant GERMAN. */
	private static final int GERMAN = 0x0002;
	
	/** The Constant FRENCH. */
	private static final int FRENCH = 0x0003;
	
	/** The Constant RUSSIA. */
	private static final int RUSSIA = 0x0004;
	
	/** The Constant SPANISH. */
	private static final int SPANISH = 0x0005;
	
	/** The Constant LANGUAGES_NUM. */
	private static final int LANGUAGES_NUM = 6;
	
	/** The f languages. */
	private final CharSequence[] fLanguages;
	
	/** The f sorted languages. */
	private final CharSequence[] fSortedLanguages;
	
	/**
	 * Instantiates a new lang list.
	 *
	 * @param context
	 */
	public LangList(Context context) {
		// The ids DEFAULT..SPANISH (0..5) double as indexes into fLanguages.
		this.fContext = context;
		// LANGUAGES_NUM must equal the number of ids. Adding a language means a new constant, an
		// assignment below and a larger count.
		this.fLanguages = new CharSequence[LANGUAGES_NUM];
		this.fSortedLanguages = new CharSequence[LANGUAGES_NUM];
		
		// Until getOrderedLangList runs, fSortedLanguages holds this same id order.
		this.fLanguages[DEFAULT] = context.getString(R.string.default_locale);
		this.fLanguages[ENGLAND] = context.getString(R.string.english_locale);
		this.fLanguages[GERMAN] = context.getString(R.string.german_locale);
		this.fLanguages[FRENCH] = context.getString(R.string.french_locale);
		this.fLanguages[RUSSIA] = context.getString(R.string.russia_locale);
		this.fLanguages[SPANISH] = context.getString(R.string.spanish_locale);
		
		
		//init sorted list as default
		System.arraycopy(fLanguages, 0, fSortedLanguages, 0, fLanguages.length);
	}
	
	/**
	 * Gets Lang number by Lang Name.
	 *
	 * @param langName
	 * @return the lang id by lang name
	 */
	public int getLangIdByLangName(CharSequence langName) {
		// If no name matches, the result is 0, which cannot be told apart from a match on the
		// DEFAULT entry. Matching ignores case. A null langName throws NullPointerException.
		int langId = 0;
		
		for(int i = 0; i < LANGUAGES_NUM; i++) {
			CharSequence lName = fLanguages[i];
			if(lName.toString().equalsIgnoreCase(langName.toString())) {
				langId = i;
				break;
			}
		}
		
		return langId;
	}
	
	/**
	 * Gets lang number by lang name (from the list already sorted in alphabetical order).
	 *
	 * @param langName
	 * @return the sorted lang id by lang name
	 */
	public int getSortedLangIdByLangName(CharSequence langName) {
		// Returns a position in the order produced by the last getOrderedLangList call, or the
		// plain id order if it was never called. For example, after sorting, an index here need
		// not equal the same language's id.
		int langId = 0;
		
		for(int i = 0; i < LANGUAGES_NUM; i++) {
			CharSequence lName = fSortedLanguages[i];
			if(lName.toString().equalsIgnoreCase(langName.toString())) {
				langId = i;
				break;
			}
		}
		
		return langId;
	}
	
	/**
	 * Gets locale by lang number.
	 *
	 * @param langId
	 * @return the locale by lang id
	 */
	public String getLocaleByLangId(int langId) {
		// DEFAULT and any id outside 1..5 fall back to the language code of the current resource
		// configuration.
		String lang = fContext.getResources().getConfiguration().locale.getLanguage();
		switch (langId) {
		case GERMAN:
			lang = "de";
			break;
		case ENGLAND:
			lang = "en";
			break;
		case FRENCH:
			lang = "fr";
			break;
		case RUSSIA:
			lang = "ru";
			break;
		case SPANISH:
			lang = "es";
			break;
		}
		
		return lang;
	}
	
	/**
	 * Gets list of sorted languages.
	 * @param langId - language id used to pick the Collator locale.
	 * Function sorts list of languages in alphabetical order using Collator with locale "langId". 
	 *
	 * @return the ordered lang list
	 */
	public CharSequence[] getOrderedLangList(int langId) {
		// Sorts a copy, so fLanguages keeps its id order and getLangNameByLangId stays correct.
		CharSequence[] items = new CharSequence[fLanguages.length];
		System.arraycopy(fLanguages, 0, items, 0, fLanguages.length);
		Collator coll = null;
		
		// DEFAULT collates with the device locale. The other ids use a fixed language-and-country
		// locale.
		switch (langId) {
		case DEFAULT:
			coll = Collator.getInstance(fContext.getResources().getConfiguration().locale);
			break;
		case GERMAN:
			coll = Collator.getInstance(new Locale("de", "DE"));
			break;
		case ENGLAND:
			coll = Collator.getInstance(new Locale("en", "GB"));
			break;
		case FRENCH:
			coll = Collator.getInstance(new Locale("fr", "FR"));
			break;
		case RUSSIA:
			coll = Collator.getInstance(new Locale("ru", "RU"));
			break;
		case SPANISH:
			coll = Collator.getInstance(new Locale("es", "ES"));
			break;
		}
		LangUtils.sortCharSequence(coll, items);
		// Side effect: the sorted order is remembered for getSortedLangIdByLangName. The returned
		// array is a separate array from fSortedLanguages.
		System.arraycopy(items, 0, fSortedLanguages, 0, items.length);
		return items;
	}
	
	/**
	 * Gets lang name by lang number.
	 *
	 * @param langId
	 * @return the lang name by lang id
	 */
	public CharSequence getLangNameByLangId(int langId) {
		// Out-of-range ids, e.g. -1 or 6, return the DEFAULT name instead of throwing.
		return (langId >= 0 && langId < fLanguages.length) ? fLanguages[langId] : fLanguages[0];
	}
	

}
