/*
 * Gathers string transforms. Several wrappers forward to WorkFactory's methods with fixed flag and
 * mode arguments, and the rest compute MD5 or SHA-1 hex digests and URL-encode text with standard
 * Java APIs. The user-bound variants pass UserSession.sessionKey from getDefaultUser as the first
 * argument.
 */
package com.torleto.platform.libs;

import com.torleto.client.constant.UserSession;
import com.torleto.client.natives.WorkFactory;
import com.torleto.platform.tools.AppLogs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
	
	static String getDefaultUser() {
		return UserSession.sessionKey;
	}
	
	public static String getByIndex(int index)
	{
		return WorkFactory.getInstance().ByGet(index);
	}
	
	/**
	 * encodeClient and decodeClient differ only in the second argument to ByClent, 1 versus 0; the
	 * mode is the third argument.
	 */
	public static String encodeClient(String source)
	{
		return WorkFactory.getInstance().ByClent(source,1,0);
	}
	
	public static String decodeClient(String source)
	{
		return WorkFactory.getInstance().ByClent(source,0,0);
	}
	
	public static String encodeClientMode(String source,int mode)
	{
		return WorkFactory.getInstance().ByClent(source,0,mode);
	}
	
	public static String encodeUser(String source)
	{
		return encodeUserMode(source,0);
	}
	
	public static String encodeUserMode(String source,int mode)
	{
		return encodeWithUser(getDefaultUser(), source, mode);
	}
	
	/**
	 * ByUser receives 1 here and 0 in decodeWithUser as its third argument; decodeUser places the
	 * session key first and oat second.
	 */
	public static String encodeWithUser(String oat,String passwordStr,int mode)
	{
		return WorkFactory.getInstance().ByUser(oat,passwordStr,1,mode);
	}
	
	public static String decodeUser(String oat,int mode)
	{
		return decodeWithUser(getDefaultUser(), oat, mode);
	}
	
	public static String decodeWithUser(String oat,String passwordStr,int mode)
	{
		return WorkFactory.getInstance().ByUser(oat,passwordStr,0,mode);
	}
	
	public static String encodeOnly(String source)
	{
		return encodeOnlyMode(source,0);
	}
	
	public static String encodeOnlyMode(String source,int mode)
	{
		return WorkFactory.getInstance().ByOnly(source,mode);
	}
	
	/**
	 * A null string yields an empty string; any other string is hashed as its UTF-8 bytes.
	 */
	public static String md5Hex(String str) { 
		try {
			if (str != null) {
				return md5Hex(str.getBytes("UTF-8"));
			} else {
				return "";
			}
		} catch (UnsupportedEncodingException e) {
		} catch (Exception e) {
		}
		return "";
	}
	
	public static String md5Hex(byte[] input) {
		// Null or zero-length input returns an empty string rather than the digest of no bytes.
		if (input != null && input.length > 0) {
			byte[] in;
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.reset();
				md.update(input);
				in = md.digest();
			} catch (Exception e) {
				return "";
			}
			StringBuffer strBuf = new StringBuffer();
			for (int i = 0; i < in.length; i++) {
				// Each byte is masked to 0-255 and left-padded to two hex digits, so 0x0A becomes
				// 0a and a digest always gives 32 characters.
				if (Integer.toHexString((0xFF & in[i])).length() == 1) {
					strBuf.append("0").append(Integer.toHexString((0xFF & in[i])));
				} else {
					strBuf.append(Integer.toHexString((0xFF & in[i])));
				}
			}
			return strBuf.toString().toLowerCase();
		} else {
			return "";
		}
	}
	
	public static String sha1Hex(String str) {
		try {
			if (str != null) {
				return sha1Hex(str.getBytes("UTF-8"));
			} else {
				return "";
			}
		} catch (UnsupportedEncodingException e) {
		} catch (Exception e) {
		}
		return "";
	}
	
	public static String sha1Hex(byte[] input) {
		if (input != null && input.length > 0) {
			byte[] sum;
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(input);
				sum = md.digest();
			} catch (NoSuchAlgorithmException e) {
				return "";
			}
			return toHex(sum).toLowerCase();
		}
		return "";		
	}
	
	private static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		final char[] d = "0123456789abcdef".toCharArray();
		for (int i = 0; i < bytes.length; i++) {
			final int bi = bytes[i] & 0xff;
			// The high nibble, then the low nibble, indexes the digit table, so byte 0xAB appends
			// a then b.
			builder.append(d[bi >>> 4]);
			builder.append(d[bi & 0xf]);
		}
		return builder.toString();
	}
	
	public static String urlEncode(String value) {
		try {
			// Uses form encoding, so spaces become + rather than %20.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			AppLogs.logException(e);
		}
		return "";
	}
	
	public static String decodeOnly(String input, int mode) {
		return WorkFactory.getInstance().GetOnly(input, mode);
	}
	
}
