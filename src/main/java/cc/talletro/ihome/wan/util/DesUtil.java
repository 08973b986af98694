/*
 * Encrypts and decrypts text with a single DES key, so setKey must be called first. Encode turns
 * UTF-8 text into one Base64 string of ciphertext, and Decode reverses it. On any failure, such as
 * bad Base64 or wrong padding, both print the stack trace and return null instead of throwing.
 */
package cc.talletro.ihome.wan.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES/ECB/PKCS5Padding over UTF-8 text, carried as one Base64 line.
 */
public class DesUtil {
	private SecretKeySpec key;

	public void setKey(String key) {
		this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "DES");
	}

	public String Encode(String str) {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(str.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String Decode(String str) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(str)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A new Cipher on each call means Encode and Decode share only the key, not any cipher state.
	 */
	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		return cipher;
	}
}
