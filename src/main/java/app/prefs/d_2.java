package app.prefs;

/**
 * Receives the result of a licence check.
 */
public interface d_2 extends PrefsHelper {

	/**
	 * Access is not allowed. code is the server's response code.
	 */
	void a(int code);

	/**
	 * Access is allowed. code is the server's response code.
	 */
	void b(int code);

	/**
	 * The check could not be made (application error).
	 */
	void c(int code);
}
