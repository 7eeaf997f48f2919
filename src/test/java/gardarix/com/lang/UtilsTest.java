package gardarix.com.lang;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gardarix.com.util.Utils;

/** The e-mail rule the login screen checks before sending (message codes: requests.RequestRulesTest). */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void emailAddressMustBeWellFormed() {
		assertTrue(Utils.isValidEmailAddress("jane.doe@mail.example"));
		assertFalse(Utils.isValidEmailAddress("jane.doe"));
		assertFalse(Utils.isValidEmailAddress("jane@"));
		assertFalse(Utils.isValidEmailAddress("jane doe@mail.example"));
		assertFalse(Utils.isValidEmailAddress(""));
	}
}
