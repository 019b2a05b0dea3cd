package app.prefs;

/**
 * Reversible encoding of the values that ObfuscatedPreferences stores. The key is the
 * preference's name, so a value copied under another name does not decode.
 */
public interface Obfuscator {

	/**
	 * Encodes value for storage under key.
	 */
	String obfuscate(String value, String key);

	/**
	 * Decodes a value stored under key. Throws when it is malformed or was stored under another
	 * key or by another obfuscator.
	 */
	String unobfuscate(String stored, String key) throws ValidationException;
}
