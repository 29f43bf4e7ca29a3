package com.elvevik.api.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.EnumSet;
import java.util.function.BooleanSupplier;

import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;

/**
 * Waiting, piping and running commands, as the tests of several parts do.
 */
public final class TestIO {

	private TestIO() {
	}

	/**
	 * Waits up to ten seconds for the condition.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Copies in to out on a thread of its own.
	 */
	public static void pipe(InputStream in, OutputStream out) {
		var thread = new Thread(() -> {
			try {
				in.transferTo(out);
				out.close();
			} catch (IOException e) {
				// one side ended
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Runs the command over the session and returns what it wrote, output and errors together.
	 */
	public static String exec(ClientSession session, String command) throws Exception {
		var out = new ByteArrayOutputStream();
		try (var channel = session.createExecChannel(command)) {
			channel.setOut(out);
			channel.setErr(out);
			channel.open().verify(Duration.ofSeconds(10));
			channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Duration.ofSeconds(10));
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
