package com.torleto.platform.libs;

import com.torleto.client.natives.WorkFactory;

/**
 * Encrypts request fields through the WorkEngine library, the same way HashUtils does: encrypt
 * uses the client encoding, encryptAlt the encoding keyed by the current session.
 */
public class CryptoUtils {

	public static String encrypt(String source, int mode) {
		return WorkFactory.getInstance().ByClent(source, 1, mode);
	}

	public static String encryptAlt(String source, int mode) {
		return HashUtils.encodeUserMode(source, mode);
	}
}
