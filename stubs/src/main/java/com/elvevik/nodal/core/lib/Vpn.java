/*
 * Stand-in for the VPN library's VPN: a configuration brought up as an adapter on a platform.
 */
package com.elvevik.nodal.core.lib;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;

public class Vpn implements Closeable {

	public static final int DEFAULT_PORT = 51820;

	private final PlatformService<?> platform;
	private final String interfaceName;
	private final VpnConfiguration configuration;
	private Optional<VpnAdapter> adapter = Optional.empty();

	public Vpn(PlatformService<?> platform, String interfaceName, VpnConfiguration configuration) {
		this.platform = platform;
		this.interfaceName = interfaceName;
		this.configuration = configuration;
	}

	public synchronized void open() throws IOException {
		if (adapter.isPresent())
			throw new IOException(interfaceName + " is already open");
		adapter = Optional.of(platform.start(interfaceName, configuration));
	}

	public synchronized boolean started() {
		return adapter.isPresent();
	}

	public synchronized VpnAdapter adapter() {
		return adapter.orElseThrow(() -> new IllegalStateException(interfaceName + " is not open"));
	}

	public VpnConfiguration configuration() {
		return configuration;
	}

	public VpnAdapterInformation information() throws IOException {
		return adapter().information();
	}

	@Override
	public synchronized void close() throws IOException {
		if (adapter.isPresent()) {
			platform.stop(adapter.get());
			adapter = Optional.empty();
		}
	}
}
