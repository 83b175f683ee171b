/*
 * Encrypts and decrypts strings with password-based DES and returns ciphertext as Base64. Both
 * directions derive the key from the same fixed passphrase and use this device's identifier as
 * salt with 20 iterations, so text encrypted on one device decrypts only where getDeviceId returns
 * the same value.
 */
package pl.evtario.lib;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class SimpleEncryptLib {

	private static final String SEKRIT = "SECRET_PLACEHOLDER";

	/**
	 * @return Encrypted data in BASE64
	 */
	public static String encrypt(Context context, String text) {
		try {
			// A null text is encrypted as zero bytes.
			byte[] data = (text != null) ? text.getBytes("UTF8") : new byte[]{};
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(
					new PBEKeySpec(SEKRIT.toCharArray()));
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.ENCRYPT_MODE, key,
					new PBEParameterSpec(getDeviceId(context).getBytes("UTF8"), 20));
			byte[] encrypted = cipher.doFinal(data);
			return Base64.encode(encrypted);
		} catch (Exception e) {
			// Any failure, from encoding through cipher errors, is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param text Encrypted data in BASE64
	 * @return Plain string data
	 */
	public static String decrypt(Context context, String text) {
		try {
			// A null text becomes zero bytes of ciphertext.
			byte[] data = (text != null) ? Base64.decode(text) : new byte[]{};
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(
					new PBEKeySpec(SEKRIT.toCharArray()));
			Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
			cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(
					getDeviceId(context).getBytes("UTF8"), 20));
			byte[] plaintext = cipher.doFinal(data);
			return new String(plaintext, "UTF8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Prefers the Settings.Secure ANDROID_ID, then the telephony device ID, then a fixed fallback
	 * string; any exception on the way is ignored and leads to the fallback.
	 */
	private static String getDeviceId(Context context) {
		String value = null;
		try {
			value = android.provider.Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (value == null) {
				value = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			}
		} catch (Exception e) {
			// fall back to the default value below
		}

		if (value == null) {
			value = "DEVICE_ID_PLACEHOLDER";
		}
		return value;
	}
}
