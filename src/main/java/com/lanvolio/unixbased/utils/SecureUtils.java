/*
 * Encrypts strings to single-line Base64 text and decrypts them back through ConvertUtils' AES
 * calls with a key and IV fixed in this class. Failures in either direction print a stack trace
 * and return null.
 */
package com.lanvolio.unixbased.utils;

import android.util.Base64;

import com.lanvolio.unixbased.libs.ConvertUtils;

import java.nio.charset.StandardCharsets;

public class SecureUtils {
	private static final byte[] AES_KEY = "YOUR_AES_256_KEY_32_CHARACTERS__".getBytes();
		/*	the length should 16, 24 or 32	*/
	private static final byte[] AES_IV = "developerslavery".getBytes();
		/*	the length should 16 -> AES will use 128bit as block	*/
	
	
	
	
	public static String encrypt(String string) {
		try {
			byte[] encoded;
			
			// null input is encrypted as an empty string instead of failing.
			if(string == null) {
				string = "";
			}
			
			encoded = ConvertUtils.encryptAES256(AES_IV, AES_KEY, string.getBytes());
			// Line breaks added by Base64.DEFAULT are stripped so the result is a single line.
			return new String(Base64.encode(encoded, Base64.DEFAULT)).replace("\n", "").replace("\r", "").trim();
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}	// end of encrypt(String)
	
	
	
	public static String decrypt(String encrypted) {
		// null and empty input come back unchanged without decryption.
		if(encrypted == null || encrypted.isEmpty()) {
			return encrypted;
		}
		
		try {
			byte[] decoded;
			byte[] decrypted;
			
			decoded = Base64.decode(encrypted, Base64.DEFAULT);
			decrypted = ConvertUtils.decryptAES256(AES_IV, AES_KEY, decoded);
			// Bytes are read as UTF-8, the charset getBytes uses by default on Android; a null
			// result from decryptAES256 gives null.
			return (decrypted != null) ? new String(decrypted, StandardCharsets.UTF_8) : null;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}   // end of SecureUtils
