package com.norledor.forscancore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.ObfuscatedPreferences;
import app.prefs.PackedValue;
import app.prefs.a_2;

import com.norledor.forscandemo.DemoLicenseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LicensePolicyTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private a_2 obfuscator() {
		return new a_2(new byte[20], context.getPackageName(), "device");
	}

	private DemoLicenseChecker checker() {
		return new DemoLicenseChecker(context, obfuscator());
	}

	private static PackedValue answer(String extra) {
		// Builds a server answer whose extras, as parseResponse reads them, are exactly extra.
		return PackedValue.parse("1|0|pkg|256||0:" + extra);
	}

	@Test
	public void parsesExtrasIntoMap() {
		Map<String, String> extras = checker().parseResponse(answer("VT=123&GT=456&GR=7"));
		assertEquals(3, extras.size());
		assertEquals("123", extras.get("VT"));
		assertEquals("7", extras.get("GR"));
		// Both an empty extra and a null answer give an empty map rather than an error.
		assertTrue(checker().parseResponse(answer("")).isEmpty());
		assertTrue(checker().parseResponse(null).isEmpty());
	}

	@Test
	public void keepsValuesAcrossInstances() {
		assertEquals(0, checker().expiry);

		long vt = System.currentTimeMillis() + 60000;
		checker().a(256, answer("VT=" + vt + "&GT=0&GR=0"));
		assertEquals(vt, checker().expiry);

		checker().a(291, null);
		checker().a(291, null);
		// Two answers from separate instances give 2, which holds only if each new instance reads
		// the count the previous one stored.
		assertEquals(2, checker().retryCount);

		checker().a(561, answer(""));
		// This answer has no VT, so expiry is stored as 0, as saveVt does for a missing value. The
		// retry count is also back to 0.
		assertEquals(0, checker().expiry);
		assertEquals(0, checker().retryCount);
	}

	@Test
	public void rejectsValueStoredUnderAnotherKey() {
		SharedPreferences sp = context.getSharedPreferences("test", Context.MODE_PRIVATE);
		ObfuscatedPreferences prefs = new ObfuscatedPreferences(sp, obfuscator());
		prefs.putString("a", "secret");
		prefs.commit();
		// The raw encoded string is copied to "b" unchanged, so only its key differs from "a".
		sp.edit().putString("b", sp.getString("a", null)).commit();

		assertEquals("secret", prefs.getString("a", "none"));
		// Decoding under "b" fails, and getString returns the default instead.
		assertEquals("none", prefs.getString("b", "none"));
	}
}
