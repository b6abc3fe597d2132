package com.torleto.platform.libs;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 of the UTF-8 bytes of a text; flags are those of android.util.Base64. The result is one
 * line, since it goes into a header value.
 */
public class CodecUtils {

	public static String encode(String source, int flags) {
		if (source == null) {
			return "";
		}
		return Base64.encodeToString(source.getBytes(StandardCharsets.UTF_8), flags | Base64.NO_WRAP);
	}
}
