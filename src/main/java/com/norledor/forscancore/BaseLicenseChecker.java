package com.norledor.forscancore;

import android.content.Context;

import app.prefs.ObfuscatedPreferences;
import app.prefs.Obfuscator;
import app.prefs.PackedValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Licence policy: it keeps what the licence server last answered, obfuscated in a private
 * preferences file, so that a new instance reads it back. Subclasses decide from these values.
 * Nothing stored means nothing validated: expiry 0, no retries.
 */
public abstract class BaseLicenseChecker {
	private static final String PREFS_FILE = "com.norledor.forscancore.license";
	private static final String KEY_LAST_RESPONSE = "lastResponse";
	private static final String KEY_RETRY_COUNT = "retryCount";
	private static final String KEY_VALIDITY = "validityTimestamp";
	private static final String KEY_GRACE_TIME = "graceTime";
	private static final String KEY_GRACE_RETRIES = "graceRetries";

	/**
	 * All five keys are written through this as decimal strings, and readLong turns them back into
	 * numbers.
	 */
	protected ObfuscatedPreferences preferences;

	protected long retryCount;
	/** Validity timestamp (ms) given by the server. */
	protected long expiry;

	public BaseLicenseChecker(Context context, Obfuscator obfuscator) {
		preferences = new ObfuscatedPreferences(
				context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE), obfuscator);

		retryCount = readLong(KEY_RETRY_COUNT);
		expiry = readLong(KEY_VALIDITY);
	}

	/**
	 * Takes the server's answer: response code and its data (extras may be empty, data may be
	 * null). Called before b().
	 */
	public abstract void a(int response, PackedValue data);

	/**
	 * Whether access is allowed with the values kept now.
	 */
	public abstract boolean b();

	/**
	 * The answer's extras "K=V&K=V" as a map; empty when there are none.
	 */
	protected Map<String, String> parseResponse(PackedValue data) {
		Map<String, String> result = new HashMap<String, String>();
		if (data == null || data.extra == null || data.extra.length() == 0)
			return result;

		// Later duplicates overwrite earlier ones, so "A=1&A=2" gives A=2. Empty pieces from "&&"
		// are skipped.
		for (String pair : data.extra.split("&")) {
			if (pair.length() == 0)
				continue;
			// Only the first '=' splits, so "K=a=b" gives K="a=b", and a piece with no '=' maps
			// its whole text to "".
			int eq = pair.indexOf('=');
			if (eq < 0)
				result.put(pair, "");
			else
				result.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return result;
	}

	protected void setRetryCount(long count) {
		retryCount = count;
		preferences.putString(KEY_RETRY_COUNT, Long.toString(count));
	}

	/** Stores the validity timestamp; a missing or malformed value stores 0 (not valid). */
	protected void saveVt(String vt) {
		expiry = toLong(vt);
		preferences.putString(KEY_VALIDITY, Long.toString(expiry));
	}

	protected void saveGt(String gt) {
		// Grace time and grace retries are stored but never loaded into fields here. A malformed
		// value stores "0", as with saveVt.
		preferences.putString(KEY_GRACE_TIME, Long.toString(toLong(gt)));
	}

	protected void saveGr(String gr) {
		preferences.putString(KEY_GRACE_RETRIES, Long.toString(toLong(gr)));
	}

	protected void handleCode(int code) {
		preferences.putString(KEY_LAST_RESPONSE, Integer.toString(code));
	}

	private long readLong(String key) {
		return toLong(preferences.getString(key, null));
	}

	/**
	 * Any text Long.parseLong rejects, such as "12x", "" or a number past the long range, becomes
	 * 0. A corrupt stored value therefore reads as not validated and as zero retries.
	 */
	private static long toLong(String value) {
		if (value == null)
			return 0;
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
