/*
 * Stand-in for the maker's identity library (com.identity4j.util.crypt): an encoder of secrets,
 * known by its id, that tells whether a plain value matches an encoded one.
 */
package com.identity4j.util.crypt;

public interface Encoder {

	String getId();

	boolean match(byte[] encodedData, byte[] unencodedData, byte[] passphrase, String charset);
}
