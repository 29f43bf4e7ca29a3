/*
 * Stand-in for the maker's SSH library (com.sshtools.server.vsession): the channel factory of the
 * virtual shell, with the command providers its sessions get.
 */
package com.sshtools.server.vsession;

import com.sshtools.server.DefaultServerChannelFactory;

public class VirtualChannelFactory extends DefaultServerChannelFactory {

	private final CommandProvider[] providers;

	public VirtualChannelFactory(CommandProvider... providers) {
		this.providers = providers;
	}

	public CommandProvider[] getProviders() {
		return providers;
	}
}
