/*
 * Stand-in for the maker's SSH library (com.sshtools.server.vsession): the terminal a shell and
 * its commands read from and write to. Lines end with CR LF; typed characters are echoed where the
 * console echoes.
 */
package com.sshtools.server.vsession;

import com.sshtools.common.ssh.SshConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class VirtualConsole {

	private final SshConnection connection;
	private final Map<String, Object> environment;
	private final InputStream in;
	private final OutputStream out;
	private final boolean echo;

	public VirtualConsole(SshConnection connection, Map<String, Object> environment, InputStream in,
			OutputStream out, boolean echo) {
		this.connection = connection;
		this.environment = environment;
		this.in = in;
		this.out = out;
		this.echo = echo;
	}

	public SshConnection getConnection() {
		return connection;
	}

	public Map<String, Object> getEnvironment() {
		return environment;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void print(String text) throws IOException {
		out.write(text.replaceAll("\r?\n", "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	public void println(String text) throws IOException {
		print(text + "\r\n");
	}

	public void println() throws IOException {
		print("\r\n");
	}

	/**
	 * Reads one line after the prompt; null at the end of input.
	 */
	public String readLine(String prompt) throws IOException {
		print(prompt);
		var bytes = new java.io.ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\r' || b == '\n') {
				if (echo) {
					print("\r\n");
				}
				return bytes.toString(StandardCharsets.UTF_8);
			}
			if (b == 0x04 && bytes.size() == 0) {
				return null;
			}
			if (b == 0x7f || b == 0x08) {
				var text = bytes.toString(StandardCharsets.UTF_8);
				if (!text.isEmpty()) {
					bytes.reset();
					bytes.writeBytes(text.substring(0, text.length() - 1).getBytes(StandardCharsets.UTF_8));
					if (echo) {
						print("\b \b");
					}
				}
				continue;
			}
			bytes.write(b);
			if (echo) {
				out.write(b);
				out.flush();
			}
		}
		return bytes.size() > 0 ? bytes.toString(StandardCharsets.UTF_8) : null;
	}
}
