package app.prefs;

/**
 * A licence check that runs in the background and must be released with its screen.
 */
public interface Releasable {

	/**
	 * Starts a check. The result reaches callback later, on the main thread.
	 */
	void start(PrefsHelper callback);

	/**
	 * Drops the pending check; no callback follows.
	 */
	void release();
}
