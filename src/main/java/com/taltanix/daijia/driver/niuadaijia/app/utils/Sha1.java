/*
 * Hashes bytes with SHA-1 and returns the digest as lowercase hex, two characters per byte, so 40
 * characters.
 */
package com.taltanix.daijia.driver.niuadaijia.app.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 摘要, 小写十六进制
 */
public class Sha1 {

	public String getDigestOfString(byte[] bytes) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte into 0 to 255, so each byte prints as
				// two hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
