/*
 * Stand-in for the maker's virtual shell commands (com.sshtools.vsession.commands.ssh): the resolvers
 * the ssh command asks for a destination, in the order added.
 */
package com.sshtools.vsession.commands.ssh;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SshClientOptionsEvaluator {

	private static final List<SshClientOptionResolver> resolvers = new CopyOnWriteArrayList<>();

	public static void addResolver(SshClientOptionResolver resolver) {
		resolvers.add(resolver);
	}

	public static List<SshClientOptionResolver> getResolvers() {
		return resolvers;
	}
}
