package com.bumptech.bumpapi;

import java.io.UnsupportedEncodingException;

/**
 * URL-encodes text as form fields are: UTF-8 bytes, letters, digits and "-_.*" kept, space as
 * "+", every other byte as %XX.
 */
class MobileUrlEncoder {

	private static final String HEX = "0123456789ABCDEF";

	public static String urlEncode(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		StringBuffer out = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '*') {
				out.append((char) b);
			} else if (b == ' ') {
				out.append('+');
			} else {
				out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
			}
		}
		return out.toString();
	}
}
