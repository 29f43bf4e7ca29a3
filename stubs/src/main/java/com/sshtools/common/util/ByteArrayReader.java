/*
 * Stand-in for the maker's utility library (com.sshtools.common.util), not to be fetched: reads
 * bytes and strings (a 4-byte big-endian length, then that many UTF-8 bytes) from a byte array.
 */
package com.sshtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ByteArrayReader extends ByteArrayInputStream {

	public ByteArrayReader(byte[] data) {
		super(data);
	}

	/**
	 * The bytes as UTF-8 text.
	 */
	public static String decode(byte[] data) {
		return new String(data, java.nio.charset.StandardCharsets.UTF_8);
	}

	public String readString() throws IOException {
		return new String(readBinaryString(), StandardCharsets.UTF_8);
	}

	/**
	 * The bytes of a string (its length first).
	 */
	public byte[] readBinaryString() throws IOException {
		var in = new DataInputStream(this);
		var data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	/**
	 * An unsigned 64-bit integer, big-endian.
	 */
	public java.math.BigInteger readUINT64() throws IOException {
		var data = new byte[8];
		new DataInputStream(this).readFully(data);
		return new java.math.BigInteger(1, data);
	}
}
