/*
 * Connects terminals to devices that are reachable through a live callback. The session factory it
 * creates uses the callback's existing SSH connection, looked up through CallbackService, instead
 * of dialing out. A jump host is followed to its callback device for both the connection and the
 * activity check, and its sessions use ProxySessionChannel. After injection it also records this
 * machine's host addresses.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.app.App;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.devices.SSHDeviceConnector;
import com.elvevik.plugins.proxy.ProxyCallback;
import com.elvevik.plugins.term.SshSessionFactory;
import com.sshtools.client.SessionChannelNG;
import com.sshtools.client.SshClient;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CallbackDeviceConnector implements SSHDeviceConnector {

	@Autowired
	protected CallbackService callbackService;

	@Autowired
	protected App applicationService;

	/**
	 * Textual host addresses of this machine, gathered once by setup after injection.
	 */
	private Set<String> localAddresses = new HashSet<>();

	@PostConstruct
	private void setup() {
		// Interfaces that are down or loopback are skipped, and of the rest only addresses that
		// are not wildcard, link-local or loopback are kept. A failure on one interface drops just
		// that interface, while a failure listing interfaces aborts startup as
		// UncheckedIOException.
		try {

			NetworkInterface.networkInterfaces()
			.forEach(nif -> {
				try {
					if (!nif.isLoopback() && nif.isUp()) {
						for (InterfaceAddress addr : nif.getInterfaceAddresses()) {
							InetAddress ipAddr = addr.getAddress();
							if (!ipAddr.isAnyLocalAddress() && !ipAddr.isLinkLocalAddress()
									&& !ipAddr.isLoopbackAddress()) {
								localAddresses.add(ipAddr.getHostAddress());
							}
						}
					}
				} catch (Exception e) {
					// interfaces that cannot be queried are skipped
				}
			});
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	/**
	 * Follows a jump host to its callback device. Any other non-callback device type fails with
	 * ClassCastException, and a device with no connected callback gives IOException.
	 */
	private SshClient getConnectedCallback(SSHDevice device) throws IOException {
		if(device instanceof CallbackJumpHost) {
			CallbackJumpHost routed = (CallbackJumpHost) device;
			return getConnectedCallback(routed.getCallback());
		}
		else {
			CallbackDevice callback = (CallbackDevice) device;
			ProxyCallback c = callbackService.getConnectedCallbackByDevice(callback);
			if(Objects.nonNull(c)) {
				// Each call builds a new client over the same callback connection.
				return SshClient.SshClientBuilder.create(c.getConnection()).build();
			}
			else {
				throw new IOException("The device is not currently connected to this service!");
			}
		}
	}

	@Override
	public SshSessionFactory createSessionFactory(SSHDevice device) {
		return new SshSessionFactory() {
			
			@Override
			public String getConnectionInfo() {
				return device.getName();
			}

			@Override
			public SessionChannelNG createSession(SshConnection con) {
				if(device instanceof CallbackJumpHost) {
					CallbackJumpHost routed = (CallbackJumpHost) device;
					return new ProxySessionChannel(routed, con);
				}
				else {
					return new SessionChannelNG(con);
				}
			}

			@Override
			public SshConnection getConnection() throws IOException {
				// Resolves at call time, so a callback that disconnected after the factory was
				// made gives IOException here.
				return getConnectedCallback(device).getConnection();
			}

			// The callback's connection outlives the terminal.
			@Override
			public boolean isDisconnectOnClose() {
				return false;
			}
		};
	}

	@Override
	public boolean isActive(SSHDevice device) {
		// A jump host resolves to its callback device, as in getConnectedCallback.
		if(device instanceof CallbackJumpHost) {
			return isActive(((CallbackJumpHost) device).getCallback());
		}
		return callbackService.getConnectedCallbackByDevice((CallbackDevice)device)!= null;
	}

	@Override
	public void validateConnection(SSHDevice device) throws IOException, SshException {

	}
}
