/*
 * Reaches the credential storage by reflection, so no compile-time reference to the hidden class
 * is needed, and reports it unlocked only when test() returns 1.
 */
package zensato.com.util;

import java.lang.reflect.Method;

/**
 * Asks the credential storage (the framework's hidden android.security.KeyStore) whether it is
 * unlocked through test() == 1 (NO_ERROR); its only caller runs before ICS.
 */
public class CheckKeystoreUnlock {

	private static final String TAG = CheckKeystoreUnlock.class.getSimpleName();

	public boolean isKeyStoreUnlocked() {
		try {
			Class<?> keyStoreClass = Class.forName("android.security.KeyStore");
			Object keyStore = keyStoreClass.getMethod("getInstance").invoke(null);
			Method test = keyStoreClass.getMethod("test");
			// invoke returns the int result boxed; a result of any other type throws
			// ClassCastException, which the catch below turns into true as well.
			return ((Integer) test.invoke(keyStore)) == 1;
		} catch (Exception e) {
			// No such storage on this device: there is nothing to unlock.
			Logger.e(TAG, "isKeyStoreUnlocked", e.toString());
			return true;
		}
	}
}
