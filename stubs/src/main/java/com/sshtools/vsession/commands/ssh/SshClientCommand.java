/*
 * Stand-in for the maker's virtual shell commands (com.sshtools.vsession.commands.ssh): the shell's
 * ssh command, "ssh destination [command]". The destination is resolved to a connection by the
 * resolvers; the command runs there (or a shell, where none is given) with the console's input and
 * output.
 */
package com.sshtools.vsession.commands.ssh;

import com.sshtools.client.SessionChannelNG;
import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.Channel;
import com.sshtools.common.ssh.ChannelEventListener;
import com.sshtools.server.vsession.ShellCommand;
import com.sshtools.server.vsession.UsageException;
import com.sshtools.server.vsession.VirtualConsole;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * This stub takes only a destination and an optional command, unlike the real ssh command, which
 * also accepts options such as a port or a user name.
 */
public class SshClientCommand extends ShellCommand {

	public SshClientCommand() {
		super("ssh", SUBSYSTEM_SHELL, "ssh destination [command]", "Connect to a destination");
	}

	@Override
	public void run(String[] args, VirtualConsole console) throws IOException, UsageException {
		if (args.length < 2) {
			throw new UsageException(getUsage());
		}
		var arguments = new SshClientArguments();
		arguments.setDestination(args[1]);
		if (args.length > 2) {
			arguments.setCommand(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
		}
		for (var resolver : SshClientOptionsEvaluator.getResolvers()) {
			if (resolver.resolveOptions(args[1], arguments, console)) {
				break;
			}
		}
		if (arguments.getConnection() == null) {
			console.println("ssh: " + args[1] + ": no such destination");
			return;
		}
		try {
			var session = SshClient.SshClientBuilder.create(arguments.getConnection()).build().openSessionChannel(true);
			var done = new CountDownLatch(1);
			session.addEventListener(new ChannelEventListener() {
				@Override
				public void onChannelDataIn(Channel channel, ByteBuffer data) {
					write(console, data);
				}

				@Override
				public void onChannelExtendedData(Channel channel, ByteBuffer data, int type) {
					write(console, data);
				}

				@Override
				public void onChannelClose(Channel channel) {
					done.countDown();
				}
			});
			var started = arguments.getCommand() == null ? session.startShell() : session.executeCommand(arguments.getCommand());
			if (!started.waitFor(30000L).isSuccess()) {
				console.println("ssh: " + args[1] + ": the session could not start");
				return;
			}
			if (arguments.getCommand() == null) {
				var in = new Thread(() -> {
					var buf = new byte[1024];
					try {
						int r;
						while (done.getCount() > 0 && (r = console.getInputStream().read(buf)) != -1) {
							session.sendChannelData(Arrays.copyOf(buf, r));
						}
					} catch (IOException e) {
						// the session has gone
					}
				}, "ssh-command-in");
				in.setDaemon(true);
				in.start();
			}
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (com.sshtools.common.ssh.SshException e) {
			console.println("ssh: " + e.getMessage());
		}
	}

	private static void write(VirtualConsole console, ByteBuffer data) {
		var bytes = new byte[data.remaining()];
		data.get(bytes);
		try {
			console.getOutputStream().write(bytes);
			console.getOutputStream().flush();
		} catch (IOException e) {
			// the console has gone
		}
	}
}
