package app.prefs;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Wrapper class that adds a layer of obfuscation on top of a SharedPreferences
 * object.
 * <p>
 * This class does not implement the SharedPreferences interface. Only the
 * functionality that is necessary is abstracted.
 */
public class ObfuscatedPreferences {
	private final SharedPreferences prefs;
	private final Obfuscator obfuscator;

	private SharedPreferences.Editor editor;

	/**
	 * Constructs an ObfuscatedPreferences object using the delegate
	 * SharedPreferences object to store the preferences.
	 * 
	 * @param sp
	 *            The SharedPreferences that will actually hold the preferences
	 *            data.
	 * @param o
	 *            A Cipher-like object responsible for the actual obfuscation.
	 */
	public ObfuscatedPreferences(SharedPreferences sp, Obfuscator o) {
		prefs = sp;
		obfuscator = o;
		editor = null;
	}

	/**
	 * Writes all queued puts in one commit, then drops the editor so the next put starts a fresh
	 * one. With no put since the last commit, this does nothing.
	 */
	public void commit() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}

	public String getString(String key, String defValue) {
		String result; // A spot for the cleartext value.

		// Get the preference.
		String value = prefs.getString(key,  /* default */ null);
		// A stored value that fails validation is treated like a missing one, so the caller gets
		// defValue in both cases.
		if (value != null) {
			try {
				// Try to recover the cleartext value from the stored value.
				result = obfuscator.unobfuscate(value, key);
			} catch (ValidationException e) {
				Log.w("PreferenceObfuscator",
						"Validation error while reading preference: " + key);
				result = defValue;
			}
		} else {
			// No such preference (null) so set the value to the default.
			result = defValue;
		}
		return result;
	}

	public void putString(String key, String value) {
		// Create an editor, if necessary, to save.
		if (editor == null) {
			editor = prefs.edit();
		}
		// Obfuscate the cleartext value being saved.
		String savedValue = obfuscator.obfuscate(value, key);
		// And save it under the original key.
		editor.putString(key, savedValue);
	}
}
