/*
 * Checks e-mail syntax against the platform's Patterns.EMAIL_ADDRESS, and maps server message
 * codes and the two local STR_ codes to localized strings. getMessage compares codes exactly, case
 * included, and passes any other text through unchanged.
 */
package gardarix.com.util;

import android.content.Context;
import android.util.Patterns;

import gardarix.com.R;

/**
 * Input checks and the texts for the server's message codes.
 */
public class Utils {

	/** Shown when the login form has no e-mail address. */
	public static final String STR_EMAIL_IS_REQUIRED_PARAMETER = "EMAIL_IS_REQUIRED";

	/** Shown when the login form has no account number. */
	public static final String STR_LICENSE_IS_REQUIRED_PARAMETER = "LICENSE_IS_REQUIRED";

	/**
	 * Checks that the text is a well-formed e-mail address.
	 *
	 * @param emailAddress
	 * @return true when it is one
	 */
	public static boolean isValidEmailAddress(String emailAddress) {
		// matches needs the whole text to be an address, so a trailing space fails. A null address
		// gives false rather than throwing.
		return emailAddress != null && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
	}

	/**
	 * Gives the text for a server message code or one of the STR_ codes above. Any other text is
	 * returned as it is; null gives the general error text.
	 *
	 * @param message
	 * @param context
	 * @return the text to show
	 */
	public static String getMessage(String message, Context context) {
		if (message == null) {
			return context.getString(R.string.mes_error_1);
		}
		// Android resource ids are never 0, so 0 marks that no code matched.
		int resId = 0;
		if (message.equals("LICENSE_NOT_FOUND")) {
			resId = R.string.license_not_found;
		} else if (message.equals("INVALID_LOGIN")) {
			resId = R.string.invalid_login;
		} else if (message.equals("EMAIL_EXISTS")) {
			resId = R.string.email_exists;
		} else if (message.equals("TRIAL_EXPIRED")) {
			resId = R.string.trial_expired;
		} else if (message.equals("CODE_WRONG")) {
			resId = R.string.str_code_wrong;
		} else if (message.equals("NOT_YET_ACTIVATED")) {
			resId = R.string.not_yet_actived;
		} else if (message.equals(STR_EMAIL_IS_REQUIRED_PARAMETER)) {
			resId = R.string.msg_type_email;
		} else if (message.equals(STR_LICENSE_IS_REQUIRED_PARAMETER)) {
			resId = R.string.msg_type_account_number;
		}
		// An unlisted code, such as a server message added later, is shown to the user as it came.
		return (resId != 0) ? context.getString(resId) : message;
	}
}
