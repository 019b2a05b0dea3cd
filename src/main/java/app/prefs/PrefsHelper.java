package app.prefs;

/**
 * The callback that a Releasable licence check reports to; the callbacks it gets are those of d_2.
 */
public interface PrefsHelper {
}
