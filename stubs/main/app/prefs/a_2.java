/*
 * Stand-in for the licence library's obfuscator (outside code that cannot be had). It encrypts
 * each stored value with AES-GCM under a key derived (PBKDF2) from the salt, the package name and
 * the device id; the preference name is bound to the ciphertext as associated data, so a value
 * copied under another name, or from another device or app, does not decode.
 */
package app.prefs;

import android.util.Base64;

import app.prefs.crypto.CryptoException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class a_2 implements Obfuscator {
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final SecretKeySpec secret;
	private final SecureRandom random = new SecureRandom();

	public a_2(byte[] salt, String packageName, String deviceId) {
		try {
			PBEKeySpec spec = new PBEKeySpec((packageName + "|" + deviceId).toCharArray(), salt, 1000, 256);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			secret = new SecretKeySpec(key, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("No key derivation: " + e.getMessage());
		}
	}

	@Override
	public String obfuscate(String value, String key) {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		try {
			byte[] data = crypt(Cipher.ENCRYPT_MODE, iv, value.getBytes(StandardCharsets.UTF_8), key);
			byte[] out = new byte[IV_LENGTH + data.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(data, 0, out, IV_LENGTH, data.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (CryptoException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	@Override
	public String unobfuscate(String stored, String key) throws ValidationException {
		try {
			byte[] in = Base64.decode(stored, Base64.NO_WRAP);
			if (in.length <= IV_LENGTH)
				throw new ValidationException("Too short: " + key);
			byte[] iv = new byte[IV_LENGTH];
			System.arraycopy(in, 0, iv, 0, IV_LENGTH);
			byte[] data = new byte[in.length - IV_LENGTH];
			System.arraycopy(in, IV_LENGTH, data, 0, data.length);
			return new String(crypt(Cipher.DECRYPT_MODE, iv, data, key), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | CryptoException e) {
			throw new ValidationException("Invalid value for " + key + ": " + e.getMessage());
		}
	}

	private byte[] crypt(int mode, byte[] iv, byte[] data, String key) throws CryptoException {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(mode, secret, new GCMParameterSpec(TAG_BITS, iv));
			cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new CryptoException(e.getMessage());
		}
	}
}
