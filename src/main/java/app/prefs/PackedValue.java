/*
 * Holds one stored preference record of six pipe-separated fields plus an optional trailing part
 * after the first colon; parse builds it from a string and toString writes the six fields back.
 */
package app.prefs;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Class to represent the packed value structure.
 */
public class PackedValue {
	public int versionCode;

	public int flags;

	public String key;

	public String value;

	public String hash;

	public long timestamp;

	public String extra;

	/**
	 * Example: "3|0|k|v|h|100:x" gives versionCode 3, flags 0, key "k", value "v", hash "h",
	 * timestamp 100, extra "x". Fewer than six fields throws; fields past the sixth are ignored; a
	 * non-numeric number field throws NumberFormatException.
	 */
	public static PackedValue parse(String storedValue) {
		String extra = "";
		int colonPos = storedValue.indexOf(':');
		if (-1 != colonPos) {
			String mainData = storedValue.substring(0, colonPos);
			if (colonPos < storedValue.length()) {
				extra = storedValue.substring(colonPos + 1);
			}
			storedValue = mainData;
		}
		// Pattern.quote makes the bar a literal separator, not regex alternation.
		String tokens[] = TextUtils
				.split(storedValue, Pattern.quote("|"));
		if (tokens.length < 6) {
			throw new IllegalArgumentException("Wrong number of fields.");
		}
		PackedValue result = new PackedValue();
		result.extra = extra;
		result.versionCode = Integer.parseInt(tokens[0]);
		result.flags = Integer.parseInt(tokens[1]);
		result.key = tokens[2];
		result.value = tokens[3];
		result.hash = tokens[4];
		result.timestamp = Long.parseLong(tokens[5]);
		return result;
	}

	@Override
	public String toString() {
		// The extra part is not written here.
		return TextUtils.join("|", new Object[] { this.versionCode,
				this.flags, this.key, this.value, this.hash, this.timestamp });
	}
}
