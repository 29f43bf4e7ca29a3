/*
 * Tracks secure node connections in memory by listening to SSH engine events and keeping two
 * synchronized maps keyed by node UUID: the latest status and the authenticated connection. A
 * connection becomes a node when CONNECTION_STARTED finds a matching record and tags it; only
 * tagged connections update the maps and publish connected or disconnected events later. New node
 * records get a generated key pair, and a table column shows each node's status as a colored icon.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Html;
import com.elvevik.plugins.windows.connect.events.SecureNodeConnectedEvent;
import com.elvevik.plugins.windows.connect.events.SecureNodeDisconnectedEvent;
import com.elvevik.utils.Utils;
import com.sshtools.client.SshClientContext;
import com.sshtools.common.events.Event;
import com.sshtools.common.events.EventServiceImplementation;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.synergy.ssh.Connection;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SecureNodeServiceImpl extends AbstractUUIDObjectServceImpl<SecureNodeClient> implements SecureNodeService, StartupAware {

	private final Map<String,SecureNodeStatus> nodeStatus = Collections.synchronizedMap(new HashMap<>());
	private final Map<String,Connection<?>> currentConnections = Collections.synchronizedMap(new HashMap<>());
	
    private static final Logger LOG = LoggerFactory.getLogger(SecureNodeServiceImpl.class);
	
	@Autowired
	private TenantService tenantService;

	@Autowired
	private TenantAwareObjectDatabase<SecureNodeClient> nodeDatabase;

	@Autowired
	private EventService eventService;
	
	public void onApplicationStartup() {
		
		// The listener is added to the process-wide event singleton, so it sees every SSH
		// connection; the node property set on start is what separates node connections from
		// others.
		EventServiceImplementation.getInstance().addListener(evt -> {
			
			Connection<?> con = (Connection<?>) getConnection(evt);
			try {
				switch(evt.getId()) {
				// connection opened
				case Event.CONNECTION_STARTED:
					SecureNodeClient node = getNode(getConnection(evt));
					if(Objects.isNull(node)) {
						// A connection whose username matches no node record is dropped right
						// away.
						getConnection(evt).disconnect(9999, "Node configuration is missing! Stop connecting");
					} else {
						// Storing the record on the connection lets CONNECTION_CLOSED update state
						// without another lookup.
						con.setProperty("node", Boolean.TRUE);
						con.setProperty("secureNode", node);
						cacheState(node, SecureNodeStatus.CONNECTING);
					}
					break;
				// connection authenticated
				case Event.CONNECTION_AUTHENTICATED:
					// Identity comparison holds because the property is set to the Boolean.TRUE
					// constant above; untagged connections return no property and are skipped.
					if(con.getProperty("node") == Boolean.TRUE) {
						node = getNode(getConnection(evt));
						cacheState(node, SecureNodeStatus.CONNECTED);
						currentConnections.put(node.getUuid(), con);
						eventService.publishEvent(new SecureNodeConnectedEvent(node));
					}
					break;
				// connection closed
				case Event.CONNECTION_CLOSED:
					if(con.getProperty("node") == Boolean.TRUE) {
						// Uses the record stored at start rather than looking it up again.
						node = (SecureNodeClient) con.getProperty("secureNode");
						cacheState(node, SecureNodeStatus.DISCONNECTED);
						currentConnections.remove(node.getUuid());
						eventService.publishEvent(new SecureNodeDisconnectedEvent(node));
					}
					break;
				}
			}
			catch(Throwable t) {
				// Exceptions are never passed back to the event service; the stack trace is logged
				// only when debug logging is on, otherwise just the message.
				if (LOG.isDebugEnabled()) {
	                LOG.warn("Error during secure node event processing", t);
	            } else {
	            	LOG.warn("Error during secure node event processing. {}", t.getMessage());
	            }
			}
		});
	}

	private void cacheState(SecureNodeClient node, SecureNodeStatus status) {
		nodeStatus.put(node.getUuid(), status);
	}
	
	private SshConnection getConnection(Event evt) {
		return (SshConnection) evt.getAttribute("CONNECTION");
	}

	private SecureNodeClient getNode(SshConnection con) {

		var username = ((SshClientContext) con.getContext()).getUsername();
		String tenantDomain = Utils.after(username, "@");
		Tenant tenant = tenantService.getTenantByDomainOrDefault(tenantDomain);
		String nodeName = Utils.before(username, "@");
		return tenantService.executeAs(tenant, new Callable<SecureNodeClient>() {

			@Override
			public SecureNodeClient call() throws Exception {
					return nodeDatabase.get(SecureNodeClient.class, SearchField.eq("name", nodeName));
			}
		});
	}

	
	protected Class<SecureNodeClient> getResourceClass() {
		return SecureNodeClient.class;
	}	
	
	@Override
	protected void setupDefaults(SecureNodeClient object) {

		try {
			SshKeyPair pair = SshKeyPairGenerator.generateKeyPair("ed25519");
			// The private key is stored in formatted form locked with this 32-character random
			// passphrase; the passphrase is kept on the record so the key can be reopened later.
			var passphrase = Utils.generateRandomAlphaNumericString(32);
			object.setPrivateKey(SshKeyUtils.getFormattedKey(pair, passphrase));
			object.setPublicKey(SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey()));
			object.setPassphrase(passphrase);
		} catch (IOException | SshException e) {
			// Key generation failures surface as ObjectException.
			throw new ObjectException(e.getMessage(), e);
		}
	}

	/**
	 * The column name is ignored; every dynamic column shows the status icon: fading warning while
	 * connecting, success when connected, danger otherwise.
	 */
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		SecureNodeClient client = getObjectByUUID(obj.getUuid());
		switch(getConnectionStatus(client.getUuid())) {
		case CONNECTING:
			return Html.i("fa-solid", "fa-ethernet",
					"text-warning", "fa-fade");
		case CONNECTED:
			return Html.i("fa-solid", "fa-ethernet",
					"text-success");
		default:
			return Html.i("fa-solid", "fa-ethernet",
					"text-danger");
		
		}
	}

	@Override
	public SecureNodeStatus getConnectionStatus(SecureNodeClient node) {
		return getConnectionStatus(node.getUuid());
	}
	
	public SecureNodeStatus getConnectionStatus(String uuid) {
		var status = nodeStatus.get(uuid);
		// Nodes with no entry, such as ones not seen since startup, count as DISCONNECTED because
		// the map lives only in memory.
		if(Objects.isNull(status)) {
			return SecureNodeStatus.DISCONNECTED;
		}
		return status;
	}

	@Override
	public Connection<?> getConnectedClient(SecureNodeClient client) {
		// Null unless the node has an authenticated connection that has not yet closed.
		return currentConnections.get(client.getUuid());
	}
}
