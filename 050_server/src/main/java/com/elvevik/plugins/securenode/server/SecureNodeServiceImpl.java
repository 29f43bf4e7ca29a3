/*
 * Tracks which secure nodes are connected over SSH and gives each new node a generated key pair
 * and a default route. After startup, a listener on the SSH library's global event service handles
 * three connection events. On connection start it finds the node record from the client username
 * and marks the connection with it. On authentication it records the live connection and publishes
 * a connected event. On close it drops the node from both maps and publishes a disconnected event.
 * The status map feeds getConnectionStatus and the status icon drawn by renderColumn.
 */
package com.elvevik.plugins.securenode.server;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Html;
import com.elvevik.plugins.securenode.server.events.SecureNodeConnectedEvent;
import com.elvevik.plugins.securenode.server.events.SecureNodeDisconnectedEvent;
import com.elvevik.utils.Utils;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.events.Event;
import com.sshtools.common.events.EventServiceImplementation;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.synergy.ssh.Connection;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.jline.utils.Log;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SecureNodeServiceImpl extends AbstractUUIDObjectServceImpl<SecureNodeClient> implements SecureNodeService, StartupAware {

	/**
	 * Holds the live status of each node: it is put as CONNECTING when a connection starts,
	 * overwritten with CONNECTED on authentication and removed on close. A missing entry reads as
	 * DISCONNECTED.
	 */
	Map<SecureNodeClient,SecureNodeStatus> currentStatus = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Holds only authenticated connections, added and removed alongside currentStatus; each single
	 * map call is synchronized.
	 */
	Map<SecureNodeClient,Connection<?>> currentConnections = Collections.synchronizedMap(new HashMap<>());
	
	@Autowired
	private TenantService tenantService; 
	
	@Autowired
	private TenantAwareObjectDatabase<SecureNodeClient> nodeService; 
	
	@Autowired
	private EventService eventService;
	
	@Override
	public void onApplicationStartup() {
		// The listener is added here, so connection events fired before onApplicationStartup runs
		// are not tracked.
		EventServiceImplementation.getInstance().addListener(evt -> {
			Connection<?> con = (Connection<?>) getConnection(evt);
			try {
				// numeric ids of the SSH connection events tracked for nodes
				switch(evt.getId()) {
				case Event.CONNECTION_STARTED:
					// Every started connection is flagged and gets its node stored here. The
					// authenticated and closed cases depend on these two properties, so this case
					// must have run first for a connection.
					con.setProperty("node", Boolean.TRUE);
					var opened = getNode(getConnection(evt));
					con.setProperty("secureNode", opened);
					currentStatus.put(opened, SecureNodeStatus.CONNECTING);
					break;
				case Event.CONNECTION_AUTHENTICATED:
					if(con.getProperty("node") == Boolean.TRUE) {
						// The node is looked up again from the username, rather than read from the
						// secureNode property set at start.
						SecureNodeClient node = getNode(getConnection(evt));
						currentStatus.put(node, SecureNodeStatus.CONNECTED);
						currentConnections.put(node, con);
						eventService.publishEvent(new SecureNodeConnectedEvent(node));
					}
					break;
				case Event.CONNECTION_CLOSED:
					if(con.getProperty("node") == Boolean.TRUE) {
						// Uses the node stored when the connection started, so closing needs no
						// database lookup.
						SecureNodeClient node = (SecureNodeClient) con.getProperty("secureNode");
						currentStatus.remove(node);
						currentConnections.remove(node);
						eventService.publishEvent(new SecureNodeDisconnectedEvent(node));
					}
					break;
				} 
			} catch(Throwable t) {
				// Any failure, including a bad cast or a failed lookup, is logged here and not
				// thrown back to the event service.
				Log.warn("Error during secure node event processing", t);
			}
		});		
	}
	
	private SshConnection getConnection(Event evt) {
		return (SshConnection) evt.getAttribute("CONNECTION");
	}
	
	/**
	 * Splits the client username at "@": the part after it picks the tenant by domain and the part
	 * before it is the node name matched against the "name" field.
	 */
	private SecureNodeClient getNode(SshConnection con) {
		var username = ((SshClientContext) con.getContext()).getUsername();
		var tenantDomain = Utils.after(username, "@");
		var tenant = tenantService.getTenantByDomainOrDefault(tenantDomain);
		var nodeName = Utils.before(username, "@");
		
		// The query runs inside tenantService.executeAs, so the tenant-aware database searches
		// only that tenant's nodes.
		return tenantService.executeAs(tenant, new Callable<SecureNodeClient>() {

			@Override
			public SecureNodeClient call() throws Exception {
				return nodeService.get(SecureNodeClient.class, SearchField.eq("name", nodeName));
			}
		});
	}
	
	@Override
	protected Class<SecureNodeClient> getResourceClass() {
		return SecureNodeClient.class;
	}

	@Override
	protected void setupDefaults(SecureNodeClient object) {
		try {
			var pair = SshKeyPairGenerator.generateKeyPair("ed25519");
			var passphrase = Utils.generateRandomAlphaNumericString(32);
			object.setPrivateKey(SshKeyUtils.getFormattedKey(pair, passphrase));
			object.setPublicKey(SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey()));
			object.setPassphrase(passphrase);
			
			var route = new SecureNodeRoute();
			route.setUuid(UUID.randomUUID().toString());
			route.setName("Default Route");
			route.setSystem(true);
			// A "*" host and a "*" port make the default route a wildcard over all hosts and
			// ports.
			route.setHosts(Arrays.asList("*"));
			route.setPorts(Arrays.asList("*"));
			object.setRoutes(Arrays.asList(route));
			
		} catch (IOException | SshException e) {
			// Key generation and formatting failures are rethrown as ObjectException, keeping the
			// original as the cause.
			throw new ObjectException(e.getMessage(), e);
		}	
	}

	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		var client = getObjectByUUID(obj.getUuid());
		
		// CONNECTING shows a fading amber icon, CONNECTED a green one, and DISCONNECTED falls to
		// the red default.
		switch(getConnectionStatus(client)) {
		case CONNECTING:
			return Html.i("fa-solid", "fa-ethernet", "text-warning", "fa-fade");
		case CONNECTED:
			return Html.i("fa-solid", "fa-ethernet", "text-success");
		default:
			return Html.i("fa-solid", "fa-ethernet", "text-danger");
		} 
	}

	@Override
	public SecureNodeStatus getConnectionStatus(SecureNodeClient client) {
		var status = currentStatus.get(client);
		if(Objects.isNull(status)) {
			return SecureNodeStatus.DISCONNECTED;
		}
		return status;
	}

	@Override
	public Connection<?> getConnectedClient(SecureNodeClient client) {
		return currentConnections.get(client);
	}
}
