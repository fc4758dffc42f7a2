/*
 * Wraps java.util.Base64's basic encoder, so the output is padded standard Base64 on one line.
 */
package com.syderio.billing.util;

public class Base64 {
	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
