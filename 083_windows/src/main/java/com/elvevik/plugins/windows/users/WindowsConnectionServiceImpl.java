/*
 * Decides whether an Active Directory connection is available and hands one out, either by
 * building a new SSH client from the stored settings or by reusing a secure node that already has
 * a live client. The connector type in WindowsUserConfiguration picks the path. Both public
 * methods are synchronized on the service, so they never run at the same time. Each SSH client
 * built here stays in sshClients until its connection reports closed.
 */
package com.elvevik.plugins.windows.users;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.plugins.securenode.server.SecureNodeService;
import com.sshtools.client.SshClient;
import com.sshtools.common.events.Event;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WindowsConnectionServiceImpl implements WindowsConnectionService {

	static Logger log = LoggerFactory.getLogger(WindowsConnectionServiceImpl.class);
	
	@Autowired
	private SingletonObjectDatabase<WindowsUserConfiguration> config;
	
	@Autowired
	private SecureNodeService secureNodeService;
	
	SshConnection developmentConnection;
	
	List<SshClient> sshClients = Collections.synchronizedList(new ArrayList<>());
	
	@Override
	public synchronized boolean isConnected() {
		// Boolean.getBoolean reads a JVM system property, so a true value reports connected
		// without loading the configuration.
		if(Boolean.getBoolean("windows.ad.development"))
			return true;
		
		var cfg = config.getObject(WindowsUserConfiguration.class);
		// SSH connections are made on demand by getConnection, so no node is needed.
		if(cfg.getConnectorType() == ADConnectorType.SSH)
			return true;
		// For the node connector, the first node with a live client is enough; an empty node set
		// gives false.
		for(var client : cfg.getNodes()) {
			if(Objects.nonNull(secureNodeService.getConnectedClient(client))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized SshConnection getConnection(WindowsUserConfiguration cfg) throws IOException {
		// Each SSH call builds a new client from the passed configuration; nothing is reused
		// between calls.
		if(cfg.getConnectorType() == ADConnectorType.SSH) {
			try {
				
				var builder = SshClient.SshClientBuilder
						.create()
						.withHost(cfg.getHostname())
						.withPort(cfg.getPort())
						.withUsername(cfg.getUsername());
				
				// Key and password are each optional and both are added when non-blank, so one
				// client can offer either credential.
				if(StringUtils.isNotBlank(cfg.getPrivateKey())) {
					builder.withIdentities(SshKeyUtils.getPrivateKey(cfg.getPrivateKey(), cfg.getPassphrase()));
				}
				
				if(StringUtils.isNotBlank(cfg.getPassword())) {
					builder.withPassword(cfg.getPassword());
				}
					
				var client = builder.build();
				
				// The client is tracked while its connection is open; the listener below removes
				// it once the connection closes.
				sshClients.add(client);

				client.getConnection().addEventListener((evt) -> {
					// disconnect event code
					if(evt.getId() == Event.CONNECTION_CLOSED) {
						log.info("Windows SSH connection disconnected");
						sshClients.remove(client);
					}
				});
				
				return client.getConnection();
			} catch (IOException | SshException | InvalidPassphraseException e) {
				// Key parsing failures, including a wrong passphrase, reach the caller as the same
				// IOException as connect failures.
				throw new IOException("Unable to connect to Active Directory using SSH connection", e);
			}
		}
		
		var nodes = cfg.getNodes();
		
		// Nodes are tried in the set's iteration order and the first connected one is returned.
		for(var client : nodes) {
			var sshCon = secureNodeService.getConnectedClient(client);
			if(Objects.nonNull(sshCon)) {
				return sshCon;
			}
		}
		
		throw new IOException("Active Directory connection not available!");
	}

}
