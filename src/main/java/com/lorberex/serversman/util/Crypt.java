package com.lorberex.serversman.util;

/**
 * crypt(3) as the web server's htpasswd files expect it: the salt chooses the scheme
 * (two characters for DES, "$1$..." for MD5).
 */
public class Crypt {

	public static String crypt(String salt, String plain) {
		return org.apache.commons.codec.digest.Crypt.crypt(plain, salt);
	}
}
