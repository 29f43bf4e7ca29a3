/*
 * Stand-in for the maker's SSH library (com.sshtools.server.vsession): the base of shell commands,
 * with their name, group, usage and description.
 */
package com.sshtools.server.vsession;

public abstract class ShellCommand implements Command {

	public static final String SUBSYSTEM_SHELL = "Shell";

	private final String name;
	private final String subsystem;
	private final String usage;
	private final String description;

	protected ShellCommand(String name, String subsystem, String usage, String description) {
		this.name = name;
		this.subsystem = subsystem;
		this.usage = usage;
		this.description = description;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getSubsystem() {
		return subsystem;
	}

	@Override
	public String getUsage() {
		return usage;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
