/*
 * Keeps browser terminal connections in a concurrent map under random UUID ids, so registering and
 * looking up may happen on different request threads. A factory is stored as given. A connector is
 * wrapped in a factory that passes the terminal's id to the connector on each call. Looking up an
 * id that was never registered gives null.
 */
package com.elvevik.plugins.term;

import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class TerminalConnectionServiceImpl implements TerminalConnectionService {

	private final Map<String, SshSessionFactory> connections = new ConcurrentHashMap<>();

	@Override
	public String registerConnection(SshSessionFactory factory) {
		var id = UUID.randomUUID().toString();
		connections.put(id, factory);
		return id;
	}

	@Override
	public String registerConnection(SshClientConnector connector) {
		// The id is drawn before the wrapper is built, so the wrapper can capture it and pass the
		// same id to the connector on every call.
		var id = UUID.randomUUID().toString();
		connections.put(id, new SshSessionFactory() {

			@Override
			public String getConnectionInfo() {
				return connector.getConnectionInfo(id);
			}

			@Override
			public SshConnection getConnection() throws IOException, SshException {
				// Every call connects through the connector again, so each terminal socket that
				// opens gets a fresh connection from the connector.
				return connector.connect(id).getConnection();
			}

			@Override
			public boolean isDisconnectOnClose() {
				return connector.isDisconnectOnClose();
			}
		});
		return id;
	}

	@Override
	public SshSessionFactory getConnection(String id) {
		return connections.get(id);
	}
}
