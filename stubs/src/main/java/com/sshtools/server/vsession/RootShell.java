/*
 * Stand-in for the maker's SSH library (com.sshtools.server.vsession): the shell's loop. It reads
 * a line, splits it into words (quotes keep words together) and runs the command of the first
 * word. "help" lists the commands; "exit" ends the shell.
 */
package com.sshtools.server.vsession;

import com.sshtools.common.permissions.PermissionDeniedException;
import com.sshtools.common.ssh.SshConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RootShell {

	private final CommandFactory<? extends Command> commandFactory;
	private final SshConnection con;
	private final List<MshListener> listeners = new ArrayList<>();

	public RootShell(CommandFactory<? extends Command> commandFactory, SshConnection con) {
		this.commandFactory = commandFactory;
		this.con = con;
	}

	public void addListener(MshListener listener) {
		listeners.add(listener);
	}

	/**
	 * Runs lines until "exit" or the end of input.
	 */
	public void run(VirtualConsole console) throws IOException {
		String line;
		while ((line = console.readLine("> ")) != null) {
			if (line.trim().equals("exit")) {
				return;
			}
			execute(line, console);
		}
	}

	/**
	 * Runs one line; 0 where the command succeeded.
	 */
	public int execute(String line, VirtualConsole console) throws IOException {
		var args = split(line);
		if (args.length == 0) {
			return 0;
		}
		if (args[0].equals("help")) {
			for (var name : commandFactory.getSupportedCommands()) {
				console.println(name);
			}
			return 0;
		}
		try {
			var command = commandFactory.createCommand(args[0], con);
			if (command == null) {
				console.println(args[0] + ": command not found");
				return 127;
			}
			listeners.forEach(l -> l.commandStarted(command, args, console));
			try {
				command.run(args, console);
				return 0;
			} finally {
				listeners.forEach(l -> l.commandFinished(command, args, console));
			}
		} catch (UsageException e) {
			console.println(e.getMessage());
			return 1;
		} catch (PermissionDeniedException e) {
			console.println(args[0] + ": " + e.getMessage());
			return 1;
		} catch (RuntimeException e) {
			console.println(args[0] + ": " + e.getMessage());
			return 1;
		}
	}

	static String[] split(String line) {
		var words = new ArrayList<String>();
		var word = new StringBuilder();
		char quote = 0;
		boolean inWord = false;
		for (var c : line.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					word.append(c);
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
				inWord = true;
			} else if (Character.isWhitespace(c)) {
				if (inWord) {
					words.add(word.toString());
					word.setLength(0);
					inWord = false;
				}
			} else {
				word.append(c);
				inWord = true;
			}
		}
		if (inWord) {
			words.add(word.toString());
		}
		return words.toArray(String[]::new);
	}
}
