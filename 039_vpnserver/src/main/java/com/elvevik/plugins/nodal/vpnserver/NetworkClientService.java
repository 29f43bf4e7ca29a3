/*
 * Lists every network client, of any subclass, whose network reference has the given network's
 * UUID. The database's iterable is gathered into an unmodifiable list in the order the database
 * yields the clients.
 */
package com.elvevik.plugins.nodal.vpnserver;

import java.util.List;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;

/**
 * The clients of a network.
 */
@Service
public class NetworkClientService {

	@Autowired
	private TenantAwareObjectDatabase<NetworkClient> clientDatabase;

	public List<NetworkClient> listClientsForNetwork(Network network) {
		return StreamSupport.stream(clientDatabase
				.list(NetworkClient.class, SearchField.eq("network.uuid", network.getUuid())).spliterator(), false)
				.toList();
	}
}
