package app.prefs;

/**
 * An exception that is throw when validation fails.
 */
public class ValidationException extends Exception {

	/**
	 * Thrown on failed validation. getString catches it and returns the default.
	 */
	public ValidationException(String s) {
		super(s);
	}

}
