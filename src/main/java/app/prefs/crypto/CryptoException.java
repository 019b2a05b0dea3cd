/*
 * Checked exception carrying only a message string.
 */
package app.prefs.crypto;

public class CryptoException extends Exception {
	public CryptoException(String s) {
		super(s);
	}
}
