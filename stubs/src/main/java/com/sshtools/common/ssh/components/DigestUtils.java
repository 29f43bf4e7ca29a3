/*
 * Stand-in for the maker's SSH library (com.sshtools.common.ssh.components): digests as hex, by
 * commons-codec.
 */
package com.sshtools.common.ssh.components;

public class DigestUtils {

	public static String sha1Hex(String text) {
		return org.apache.commons.codec.digest.DigestUtils.sha1Hex(text);
	}
}
