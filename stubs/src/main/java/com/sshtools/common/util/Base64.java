/*
 * Stand-in for the maker's SSH library (com.sshtools.common.util): Base64, by the JDK.
 */
package com.sshtools.common.util;

public class Base64 {

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
