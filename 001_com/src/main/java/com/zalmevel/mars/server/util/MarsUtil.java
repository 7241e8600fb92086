/*
 * Null-tolerant conversions: null bytes and null strings become empty values, and failed parses
 * fall back to a default, so callers need no null checks.
 */
package com.zalmevel.mars.server.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * String helpers of the mars bridge. Binary bodies that travel as Strings (the login body kept in
 * Redis) use ISO-8859-1, which maps every byte to one char and back.
 */
public class MarsUtil {

	public static byte[] getBytes(String str) {
		return getBytes(str, StandardCharsets.ISO_8859_1);
	}

	public static byte[] getBytes(String str, Charset charset) {
		// null gives an empty array rather than an exception.
		return str == null ? new byte[0] : str.getBytes(charset);
	}

	public static String getString(byte[] bytes, Charset charset) {
		return bytes == null ? "" : new String(bytes, charset);
	}

	/** null gives "", anything else is trimmed. */
	public static String getStringValue(String str) {
		return getStringValue(str, "");
	}

	public static String getStringValue(String str, String dflt) {
		return str == null ? dflt : str.trim();
	}

	/**
	 * The text is trimmed before parsing, so " 12 " gives 12, while null or "1.5" give dflt.
	 */
	public static int getIntValue(String str, int dflt) {
		try {
			return Integer.parseInt(getStringValue(str));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** A packet id from a client; one without an id gets a new one, so its reply can be matched. */
	public static String fixMsgID(String msgId) {
		String id = getStringValue(msgId);
		// A blank id also gets a new one: a random UUID with its dashes removed, 32 hex
		// characters.
		return id.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : id;
	}
}
