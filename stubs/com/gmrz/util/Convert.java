/*
 * Stand-in for the UAF server library that this client was written against. No registry serves
 * that library, so this is the project's own replacement with only the members the client calls.
 */
package com.gmrz.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** UAF's encodings: UTF-8 text and base64url without padding. */
public class Convert {
	public static byte[] toUtf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public static String toBase64(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	public static byte[] fromBase64(String encoded) {
		return Base64.getUrlDecoder().decode(encoded);
	}
}
