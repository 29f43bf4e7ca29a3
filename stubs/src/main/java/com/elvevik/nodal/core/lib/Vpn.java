/*
 * Stand-in for the VPN library's VPN: a configuration brought up as an adapter on a platform. An
 * interface of its name already up on the platform counts as this VPN's adapter.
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
		return found().isPresent();
	}

	public synchronized VpnAdapter adapter() {
		return found().orElseThrow(() -> new IllegalStateException(interfaceName + " is not open"));
	}

	private Optional<VpnAdapter> found() {
		if (adapter.isEmpty())
			adapter = platform.adapters().stream().filter(a -> a.address().name().equals(interfaceName)).findFirst();
		return adapter;
	}

	public VpnConfiguration configuration() {
		return configuration;
	}

	public VpnAdapterInformation information() throws IOException {
		return adapter().information();
	}

	@Override
	public synchronized void close() throws IOException {
		if (found().isPresent()) {
			platform.stop(adapter.get());
			adapter = Optional.empty();
		}
	}
}
