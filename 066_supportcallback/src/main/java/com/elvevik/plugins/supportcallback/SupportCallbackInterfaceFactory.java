/*
 * Runs the support callback SSH server. At startup it loads or creates an ed25519 host key, which
 * createServerKeys and the cluster provider later use. When an agent connects without its own
 * device record, a temporary device is made from the named credentials and an expiry task is
 * scheduled for it. The task is cancelled when the connection raises its close event or when the
 * device is deleted. The tasks map, keyed by device UUID, links expiry tasks to those deletion
 * events.
 */
package com.elvevik.plugins.supportcallback;

import com.elvevik.api.app.ConfigLocations;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.proxy.callback.CallbackCredentials;
import com.elvevik.plugins.proxy.callback.CallbackDevice;
import com.elvevik.plugins.proxy.callback.CallbackInterfaceFactory;
import com.elvevik.plugins.proxy.callback.CallbackOrigin;
import com.elvevik.plugins.proxy.callback.CallbackService;
import com.elvevik.plugins.proxy.callback.ConnectedCallback;
import com.elvevik.utils.Utils;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.nio.SshEngine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class SupportCallbackInterfaceFactory 
		extends CallbackInterfaceFactory<TemporaryCallback,ConnectedCallback> implements StartupAware {

	private static final Logger LOG = LoggerFactory.getLogger(SupportCallbackInterfaceFactory.class);
	
	@Autowired
	private SSHDeviceService deviceService; 
	
	@Autowired
	private EventService eventService;
	
	@Autowired
	private CallbackService callbackService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private TenantAwareObjectDatabase<CallbackCredentials> credentialsDatabase;
	
	private ScheduledExecutorService executor;
	/**
	 * Holds expiry tasks by device UUID so the deleting listener can cancel them.
	 */
	private final Map<String,ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
	
	/**
	 * Set only in onApplicationStartup.
	 */
	private SshKeyPair serverKey;
	
	@Override
	public TemporaryCallback createFallbackDevice(String agentName, SshConnection con) {
		// A credentials record with this agent name must exist, because its tags, users and roles
		// are read below.
		var creds = credentialsDatabase.get(CallbackCredentials.class, 
				SearchField.eq("name", agentName));
		
		var tmp = new TemporaryCallback(creds);
		// An agent named "kiosk" gives a device name of "kiosk-" followed by six random
		// alphanumerics, so repeat connections get distinct devices.
		tmp.setName(String.format("%s-%s",  agentName,
				Utils.generateRandomAlphaNumericString(6)));
		
		tmp.setTags(creds.getTags());
		tmp.setUsers(creds.getUsers());
		tmp.setRoles(creds.getRoles());
		
		// The device is saved before the expiry task is scheduled, so the task always refers to a
		// stored record.
		deviceService.saveOrUpdate(tmp);
		
		var task = setupExpiryTask(tmp);
		
		// Events whose state is false are ignored.
		con.addEventListener((evt) -> {
			if(!evt.getState()) {
				return;
			}
			
			/* Connection closed: remove the temporary device */
			if(evt.getId() == 0xFF0000FF) {
				// Deleting the device also fires the deleting listener registered at startup.
				deviceService.deleteObject(tmp);
				task.cancel(false);
			}
		});
		
		return tmp;
	}
	
	@PostConstruct
	private void postConstruct() {
		// One thread runs every expiry task in turn.
		executor = Executors.newSingleThreadScheduledExecutor();
	}
	
	@PreDestroy
	private void preDestroy() {
		// Pending expiries are dropped at shutdown and do not run.
		executor.shutdownNow();
	}
	
	/**
	 * The delay is the device expiry in milliseconds from now. An expiry of zero or less never
	 * runs the delete.
	 */
	private ScheduledFuture<?> setupExpiryTask(TemporaryCallback device) {
		var task = executor.schedule(() -> {
			// The delete runs on the executor thread under the system tenant and a system
			// permission context, which try-with-resources closes afterwards.
			tenantService.asSystem(() -> {
				try(var ctx = permissionService.systemContext()) {
					LOG.info("Expiring agent {}", device.getName());
					deviceService.deleteObject(device);
				}
			});
		}, device.getExpiry() > 0 ? device.getExpiry() : Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		tasks.put(device.getUuid(), task);
		return task;
	}
	
	@Override
	public void onApplicationStartup() {
		try {
			    // The key file is read from the drop-in config folder if present, or created there
			    // otherwise.
			    serverKey = new SshServerContext(new SshEngine()).loadOrGenerateHostKey(
				ConfigLocations.Defaults.get().getDropInConfig().
						resolve("callback_host_key_ed25519").toFile(),  "ssh-ed25519", 0);
		} catch (Exception e) {
			// Any key failure aborts startup instead of leaving the server without a host key.
			throw new IllegalStateException(e);
		}
		
		eventService.deleting(CallbackDevice.class, (event) -> {
			@SuppressWarnings("unchecked")
			var evt = (ObjectEvent<CallbackDevice>) event;

			try {
				// If the deleted device still has a live connection, that connection is closed.
				var cb = callbackService.getConnectedCallbackByDevice(evt.getObject());
				if(Objects.nonNull(cb)) {
					cb.getConnection().disconnect("Device deleted.");
				}
			}
			finally {
				// Runs in finally so the expiry task is cancelled even if the disconnect throws.
				var task = tasks.remove(evt.getObject().getUuid());
				if(Objects.nonNull(task)) {
					task.cancel(false);
				}
			}
		});
	}

	@Override
	protected void createServerKeys(SshServerContext ctx) throws IOException, SshException {
			// Depends on onApplicationStartup having set serverKey first.
			ctx.addHostKey(serverKey);
	}

	@Override
	public ConnectedCallback completeRegistration(SshConnection con, String memo, 
			CallbackOrigin origin) {
		
		// The origin argument is not used.
		return new ConnectedCallback(con, memo);
		
	}

	@Override
	protected String getCallbackIdentifier() {
		return "CallbackSupport";
	}

	@Override
	protected String getWelcomeText() {
		// The ${version} token is passed on literally.
		return BANNER + "\r\nSupport Server ${version}\r\nType 'help' for a list of commands.\r\n";
	}

	public SshKeyPair serverKey() {
		return serverKey;
	}


}
