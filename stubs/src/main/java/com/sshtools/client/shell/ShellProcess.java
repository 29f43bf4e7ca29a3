/*
 * Stand-in for the maker's SSH library (com.sshtools.client.shell): one command run in an
 * ExpectShell. Its input stream gives what the command printed and ends where the command ended;
 * its output stream writes to the command's input.
 */
package com.sshtools.client.shell;

import com.sshtools.client.SessionChannelNG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ShellProcess {

	private final ExpectShell shell;
	private final String marker;
	private final SessionChannelNG session;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private byte[] line = new byte[0];
	private int pos;
	private boolean ended;
	private int exitCode = -1;

	private final InputStream in = new InputStream() {
		@Override
		public int read() throws IOException {
			if (!fill()) {
				return -1;
			}
			return line[pos++] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			if (!fill()) {
				return -1;
			}
			int n = Math.min(len, line.length - pos);
			System.arraycopy(line, pos, b, off, n);
			pos += n;
			return n;
		}
	};

	ShellProcess(ExpectShell shell, String marker, SessionChannelNG session) {
		this.shell = shell;
		this.marker = marker;
		this.session = session;
	}

	/**
	 * Takes the next line of output where the current one is used up; false at the command's end.
	 */
	private boolean fill() throws IOException {
		while (!ended && pos >= line.length) {
			var next = shell.nextLine();
			var text = next == null ? null : new String(next, StandardCharsets.ISO_8859_1).trim();
			if (text == null || text.startsWith(marker)) {
				ended = true;
				var status = text == null ? "" : text.substring(marker.length());
				exitCode = status.equals("True") || status.equals("0") ? 0 : 1;
			} else {
				line = next;
				output.write(next);
				pos = 0;
			}
		}
		return !ended;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				session.sendChannelData(java.util.Arrays.copyOfRange(b, off, off + len));
			}
		};
	}

	/**
	 * All the command printed (once it has ended).
	 */
	public String getCommandOutput() {
		waitFor();
		return output.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Reads past the rest of the output to the command's end.
	 */
	public void waitFor() {
		try {
			while (fill()) {
				pos = line.length;
			}
		} catch (IOException e) {
			ended = true;
		}
	}

	/**
	 * 0 where the command succeeded, else 1 (once it has ended).
	 */
	public int getExitCode() {
		return exitCode;
	}
}
