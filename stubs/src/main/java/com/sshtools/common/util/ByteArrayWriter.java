/*
 * Stand-in for the maker's SSH library (com.sshtools.common.util): writes values in SSH wire
 * encoding (big-endian integers, length-prefixed strings).
 */
package com.sshtools.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class ByteArrayWriter extends ByteArrayOutputStream {

	public void writeInt(long value) throws IOException {
		write(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}

	public void writeUINT64(long value) throws IOException {
		writeInt(value >>> 32);
		writeInt(value);
	}

	public void writeBoolean(boolean value) {
		write(value ? 1 : 0);
	}

	public void writeBinaryString(byte[] data) throws IOException {
		writeInt(data.length);
		write(data);
	}

	public void writeString(String value) throws IOException {
		writeBinaryString(value.getBytes(StandardCharsets.UTF_8));
	}

	public void writeString(String value, String charset) throws IOException {
		writeBinaryString(value.getBytes(charset));
	}

	public void writeBigInteger(BigInteger value) throws IOException {
		writeBinaryString(value.toByteArray());
	}
}
