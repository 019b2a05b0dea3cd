/*
 * Records each license response and judges whether the license is still valid. a counts an
 * unbroken run of 291 responses as retries, stores the VT, GT and GR extras carried by 256 and 561
 * responses, passes the code to handleCode and then commits the preferences. b compares the
 * current time against the stored expiry plus a fixed offset.
 */
package com.norledor.forscandemo;

import android.content.Context;

import app.prefs.Obfuscator;
import app.prefs.PackedValue;

import com.norledor.forscancore.BaseLicenseChecker;

import java.util.Map;

public class DemoLicenseChecker extends BaseLicenseChecker {

	public DemoLicenseChecker(Context context, Obfuscator obfuscator) {
		super(context, obfuscator);
	}
	
	@Override
	public void a(int response, PackedValue data) {

		// Any code other than 291 resets the count, so retryCount tracks only consecutive 291
		// responses.
		if (response == 291)
			setRetryCount(retryCount + 1);
		else
			setRetryCount(0);

		if (response == 256 ||
				response == 561) {
			
			Map<String, String> extras = parseResponse(data);

			String vt			= extras.get("VT");
			String gt			= extras.get("GT");
			String gr			= extras.get("GR");
			
			saveVt(vt);
			saveGt(gt);
			saveGr(gr);
			
		}
		
		handleCode(response);

		// The commit comes last so that the retry count and extras set above are written together.
		preferences.commit();
		
	}
	
	@Override
	public boolean b() {
		
		long currentTime = System.currentTimeMillis();

		// Long.MAX_VALUE marks an expiry that never lapses. Checking it first also keeps the
		// addition below from overflowing into a negative value.
		if (expiry == Long.MAX_VALUE)
			return true;
		
		return currentTime < (expiry + 25917408000000L);
	}

}
