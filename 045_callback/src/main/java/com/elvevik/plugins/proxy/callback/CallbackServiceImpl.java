/*
 * Keeps a live registry of callback agents connected over SSH and links each agent's connection to
 * a stored CallbackDevice. When an agent connects, findOrigin resolves its user, device and tenant
 * and caches them on the connection. registerCallbackClient then saves the device, and
 * setupRegistration records the callback in callbacksByUUID. Inbound users reach an agent in one
 * of two ways: setupProxiedConnection picks a device or callback from the requested name, and
 * resolveOptions handles ssh commands that name a callback UUID. Listing, search and deletion all
 * read the same map, scoped to the current tenant, and download links for the agent come from an
 * update feed.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.app.App;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ObjectEvent;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.UUIDDocument;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.template.SortOrder;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.elvevik.plugins.proxy.ProxyCallback;
import com.elvevik.plugins.proxy.SSHProxyHelper;
import com.elvevik.plugins.proxy.SSHProxyInterface;
import com.elvevik.plugins.proxy.SshProxyContext;
import com.elvevik.plugins.sshd.UserSpec;
import com.elvevik.utils.Utils;
import com.sshtools.client.SshClient;
import com.sshtools.common.events.Event;
import com.sshtools.common.events.EventListener;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.jaul.UpdateDescriptor;
import com.sshtools.server.callback.Callback;
import com.sshtools.server.vsession.VirtualConsole;
import com.sshtools.vsession.commands.ssh.SshClientArguments;
import com.sshtools.vsession.commands.ssh.SshClientOptionsEvaluator;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.UncheckedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CallbackServiceImpl implements CallbackService, StartupAware {

	static final String CALLBACK_SIGNING_KEYS = "signing-keys@elvevik.com";
	static final String CALLBACK_SIGN_PAYLOAD = "sign-payload@elvevik.com";
	
	/**
	 * The system property naming the agent's update feed.
	 */
	public static final String UPDATE_URL = "elvevik.callback.updateUrl";

	/**
	 * Shared by the anonymous listeners in resolveOptions as well as the service methods.
	 */
	static Logger log = LoggerFactory.getLogger(CallbackServiceImpl.class);

	/**
	 * Stays null until a check4Updates call succeeds; volatile so a list published by one thread
	 * is seen by getDownloads on another.
	 */
	private volatile Collection<CallbackDownload> downloads;
	
	/**
	 * The one registry of connected callbacks, keyed by callback UUID and shared by every lookup,
	 * listing and delete; a concurrent map because agents register and drop on connection threads
	 * while other threads read it.
	 */
	private final Map<String, ProxyCallback> callbacksByUUID = new ConcurrentHashMap<>();
	
	@Autowired
	private App applicationService; 
	
	@AutowiredExtension
	private SSHDeviceService deviceService;
	
	@Autowired
	private PermissionService permissionService; 

	@Autowired
	private TenantService tenantService;

	@Autowired
	private EventService eventService;
	
	@Autowired
	private SSHProxyHelper proxyHelper;
	
	@Autowired
	private UserService userService;
	
	@Autowired
	private RoleService roleService;

	@PostConstruct
	private void postConstruct() {
		// Registers this service as a resolver with SshClientOptionsEvaluator, so that evaluator
		// can consult it when resolving ssh destinations.
		SshClientOptionsEvaluator.addResolver(this);
	}
	
    @Override
    public void onApplicationStartup() {
        // When a CallbackDevice is deleted, any agent still connected for it is disconnected, so
        // no live callback is left pointing at a removed device.
        eventService.deleting(CallbackDevice.class, (ObjectEvent evt) -> {
            ProxyCallback cb = getConnectedCallbackByDevice((CallbackDevice) evt.getObject());
            if(cb!=null) {
                cb.getConnection().disconnect("Device deleted.");
            }
        });
    }
    
	@Override
	public Collection<ProxyCallback> getCallbacks() {
		// A read-only view over the live map, so callers see later registrations and removals but
		// cannot modify the registry.
		return Collections.unmodifiableCollection(callbacksByUUID.values());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <CB extends Callback> CB registerCallbackClient(SshConnection con, String memo) {

		// The origin is cached on the connection, so later key lookups for this connection reuse
		// the same device.
		CallbackOrigin origin = findOrigin(con.getUsername(), con);

		CallbackDevice device = origin.device();
		// The memo sent by the agent is stored as device info and saved before the callback is
		// recorded in the registry.
		device.setDeviceInfo(memo);
		deviceService.saveOrUpdate(origin.device());

		return (CB) setupRegistration(device, con, origin, memo);
		
	}

	private ProxyCallback setupRegistration(SSHDevice device, SshConnection con, CallbackOrigin origin, String memo) {
		ProxyCallback client = getInterfaceFactory(con).completeRegistration(con, memo, origin);
		// A blank UUID is rejected before any state is attached to the connection or added to the
		// map, so a failed registration leaves nothing behind.
		if(StringUtils.isBlank(client.getUuid())) {
			throw new IllegalStateException("UUID may not be blank.");
		}
		
		proxyHelper.setProxy(con, device);
		proxyHelper.setCallback(con, client);
		// The UUID is the map key; a second registration with the same UUID replaces the earlier
		// entry.
		callbacksByUUID.put(client.getUuid(), client);
		
		if(log.isInfoEnabled()) {
			log.info("Registered callback for device {} @ {}", 
					device.getName(), origin.tenant().getName());
		}
		
		return client;
	}
	
	@Override
	public void unregisterCallbackClient(String uuid) {
		// Matches on the connection's UUID rather than the map key; the two are equal for
		// ConnectedCallback, whose UUID is copied from its connection.
		callbacksByUUID
			.values()
			.stream()
			.filter(cb -> cb.getConnection().getUUID().equals(uuid))
			.findFirst()
			.ifPresent(cb -> {
				deleteObject(cb);
			});
	}

	public boolean isRegistered(String uuid) {
		return callbacksByUUID.containsKey(uuid);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <P extends Callback> P getCallbackByUUID(String uuid) {
		// Returns null when the UUID is unknown, unlike getObjectByUUID, which throws.
		return (P) callbacksByUUID.get(uuid);
	}

	@Override
	public boolean resolveOptions(String destination, SshClientArguments arguments, VirtualConsole console) {
		
		if (log.isInfoEnabled())
			log.info("Looking for callback with destination {}", destination);
		// Only an exact callback UUID resolves here; returning false leaves the destination to
		// other resolvers.
		Callback c = getCallbackByUUID(destination);
		if (Objects.nonNull(c)) {
			if (log.isInfoEnabled())
				log.info("Found callback with uuid {}", destination);
			arguments.setConnection(c.getConnection());
			if (log.isInfoEnabled())
				log.info("Attaching callback connection {} as current proxied connection", c.getUuid());
			// Puts an SshClient built over the agent's connection on the console connection, so
			// later ssh commands in this console run through the agent.
			console.getConnection().setProperty("sshClient",
					SshClient.SshClientBuilder.create(c.getConnection()).build());
			var consoleCon = console.getConnection();
			var prevListener = consoleCon.getProperty("sshClientListener");
			var prevCallback = consoleCon.getProperty("sshClientCallback");
			// If this console was already attached to a callback, the old close listener is
			// removed from that earlier callback connection. Otherwise this is the first
			// attachment, and a single console-close listener is added to unhook whichever
			// callback listener is current when the console closes.
			if(prevListener instanceof EventListener pl && prevCallback instanceof SshConnection pc) {
				pc.removeEventListener(pl);
			}
			else {
				consoleCon.addEventListener(new EventListener() {
					@Override
					public void processEvent(Event evt) {
						// the console connection was closed
						if(evt.getId() == Event.CONNECTION_CLOSED
								&& consoleCon.getProperty("sshClientListener") instanceof EventListener l
								&& consoleCon.getProperty("sshClientCallback") instanceof SshConnection cc) {
							cc.removeEventListener(l);
						}
					}
				});
			}
			// When the agent's connection closes, the console's sshClient is cleared, so the
			// console no longer proxies through a dead connection.
			var listener = new EventListener() {
				@Override
				public void processEvent(Event evt) {
					// the callback connection was closed
					if(evt.getId() == Event.CONNECTION_CLOSED) {
						var con = (SshConnection)evt.getAttribute("CONNECTION");
						if (log.isInfoEnabled())
							log.info("Detaching callback connection {} from current proxied connection", c.getUuid());
						console.getConnection().setProperty("sshClient", null);						
					}
				}
			};
			c.getConnection().addEventListener(listener);
			// The listener and callback connection are stored on the console connection so that
			// the next attach, or the console-close listener, can find and remove them.
			consoleCon.setProperty("sshClientListener", listener);
			consoleCon.setProperty("sshClientCallback", c.getConnection());
			
			return true;
		}
		return false;
	}

	@Override
	public Collection<String> matchDestinations(String destination) {
		// A blank destination returns the live key set of every callback. Otherwise the result is
		// a prefix match, so "3f" matches every UUID that starts with "3f".
		return StringUtils.isBlank(destination) ? 
				callbacksByUUID.keySet() :
				callbacksByUUID.keySet().stream().filter(uuid -> uuid.startsWith(destination)).toList();
	}
	
	@Override
	public ProxyCallback getObjectByUUID(String uuid) {
		return Optional.ofNullable(callbacksByUUID.get(uuid)).orElseThrow(() -> new ObjectNotFoundException("Callback client with uuid " + uuid + " not found"));
	}

	@Override
	public String saveOrUpdate(ProxyCallback object) {
		// Callbacks exist only in memory, so nothing is saved and only the UUID is returned.
		return object.getUuid();
	}

	@Override
	public void deleteObject(ProxyCallback object) {
		if(log.isInfoEnabled()) {
			log.info("Disconnecting callback {}", object.getMemo());
		}
		try {
			// The entry is removed in finally, so the callback leaves the registry even if closing
			// its connection fails; the IOException is rethrown unchecked.
			object.close();
		} catch (IOException e) {
			throw new UncheckedException(e);
		} finally {
			callbacksByUUID.remove(object.getUuid());
		}
	}

	@Override
	public void deleteAll() {
		// Only callbacks in the current tenant are deleted, because allObjects goes through
		// filter.
		allObjects().forEach(this::deleteObject);
	}

	@Override
	public Iterable<ProxyCallback> allObjects() {
		// Each iteration builds a fresh filtered stream, so it reflects the registry and tenant at
		// that moment.
		return () -> filter().iterator();
	}

	@Override
	public ProxyCallback getConnectedCallbackByMemo(String memo) {
		return callbacksByUUID
				.values()
				.stream()
				.filter(r -> memo.equalsIgnoreCase(r.getMemo().toLowerCase()))
				.findFirst().orElse(null);
	}

	@Override
	public ProxyCallback deleteObjectByUUID(String uuid) {
		// Throws ObjectNotFoundException for an unknown UUID before anything is closed.
		var objectByUUID = getObjectByUUID(uuid);
		deleteObject(objectByUUID);
		return objectByUUID;
	}

	@Override
	public ProxyCallback getConnectedCallbackByRemoteIp(String remoteIp) {
		return callbacksByUUID
				.values()
				.stream()
				.filter(r -> remoteIp.equals(r.getRemoteAddress()))
				.findFirst()
				.orElse(null);
	}
	
	@Override
	public Collection<? extends UUIDDocument> searchTable(int start, int length, SortOrder sort, String sortField,
			SearchField... fields) {
		
		// Paging is skip and limit over the tenant-scoped stream, so start 20 with length 10
		// yields the 21st to 30th matches.
		return filter(fields)
				.skip(start)
				.limit(length)
				.toList();
	}

	@Override
	public long countTable(SearchField... fields) {
		return filter(fields).count();
	}

	protected Stream<ProxyCallback> filter(SearchField... fields) {
		// A callback is visible only when the tenant on its connection equals the current tenant,
		// compared with Objects.equals.
		Tenant ten = tenantService.getCurrentTenant();
		return SearchField.filter(
				callbacksByUUID
					.values()
					.stream()
					.filter(cb -> Objects.equals(ten, proxyHelper.getTenant(cb.getConnection()))),
				fields);
	}
	
	@Override
	public ProxyCallback getConnectedCallbackByDevice(CallbackDevice callback) {
		
		for(ProxyCallback client : callbacksByUUID.values()) {
			
			SSHDevice otherDevice = proxyHelper.getProxy(client.getConnection());
			if(Objects.isNull(otherDevice)) {
				log.warn("There is a callback connected that is not assosiated with any device!");
				continue;
			}

			// Devices are matched by UUID, not by name, so a renamed device still finds its
			// callback.
			if(callback.getUuid().equals(otherDevice.getUuid())) {					
				return client;
			}
		}

		return null;
	}	
	
	@Override
	public void rename(CallbackDevice device, String newName) {
		try {
			
			// A name equal to the current one is rejected, and so is a name another device already
			// uses. Only getDevice throwing ObjectNotFoundException lets the rename go ahead.
			if(newName.equals(device.getName()))
				throw new IllegalArgumentException(MessageFormat.format("The device is already named ''{0}''.", newName));
					
			deviceService.getDevice(newName);
			throw new IllegalArgumentException(MessageFormat.format("A device named ''{0}'' already exists.", newName));
		}
		catch(ObjectNotFoundException onfe) {
			//ok, does not exist
			device.setName(newName);
			deviceService.saveOrUpdate(device);
		}
		
		// Runs only after a successful rename, because both rejections throw before this point.
		updateCallbackDevice(device);
	}

	private void updateCallbackDevice(CallbackDevice device) {
		for(ProxyCallback client : callbacksByUUID.values()) {

			CallbackDevice otherDevice = (CallbackDevice) proxyHelper.getProxy(client.getConnection());
			if(Objects.isNull(otherDevice)) {
				continue;
			}
			if(device.getUuid().equals(otherDevice.getUuid())) {					
				// Replaces the device stored on the agent's connection, so lookups through the
				// proxy helper see the new name; at most one connection is updated.
				proxyHelper.setProxy(client.getConnection(), device);
				return;
			}
		}
	}

	@Override
	public void setupProxiedConnection(SshConnection con) throws AccessDeniedException {
		
		var ctx = (SshProxyContext)con.getContext();

		// Does nothing unless the connection came through an SSHProxyInterface and the user spec
		// names a target device.
		if(ctx.getIface() instanceof SSHProxyInterface iface) {

			UserSpec spec = proxyHelper.userSpec(con);
			// The lookups below run in the tenant taken from the user spec; try-with-resources
			// ends that context on every return or throw.
			try(var tctx = proxyHelper.tryAsTenant(spec)) {
				var username = spec.username();
				if(spec.deviceOr().isPresent()) {

					var proxyName = spec.device();

					//first look for devices
					for(var device : iface.getDevices()) {
						User user = userService.getUser(username);

						// Device names are compared case-insensitively. A matching device the user
						// may not use ends the search with no proxy set and no exception thrown.
						if(proxyName.toLowerCase().equals(device.getName().toLowerCase())) {
							if(permissionService.isAdministrator(user) || roleService.isAssigned(device, user)) {

								if(log.isInfoEnabled())
									log.info("Found valid device {} for user {}", device.getName(), username);

								proxyHelper.setProxy(con, device);
								return;
							}
							else {
								if(log.isInfoEnabled())
									log.info("{} does not have access to resource {}", username, device.getName());
								return;
							}
						}
					}

					//then call backs
					Callback client = null;	
					
					// Callback lookup order is UUID (tried only if the name is UUID-shaped), then
					// device name, then memo, then remote IP; the first hit wins.
					if(Utils.isUUID(proxyName)) {
						client = getCallbackByUUID(proxyName);
					}
					
					if(Objects.isNull(client)) {
						client = getConnectedCallbackByName(proxyName);
					}
					
					if(Objects.isNull(client)) {
						client = getConnectedCallbackByMemo(proxyName);
					}
					
					if(Objects.isNull(client)) {
						client = getConnectedCallbackByRemoteIp(proxyName);
					}
					
					if(Objects.nonNull(client)) {
						if(log.isInfoEnabled())
							log.info("Found valid callback {}",proxyName);

						proxyHelper.setCallback(con, client);
						return;
					}
					
					if(log.isInfoEnabled())
						log.info("No valid resource found from {}", proxyName);
					// Reached only when neither a device nor a callback matched the requested
					// name.
					throw new AccessDeniedException(String.format("No valid resource found from %s", proxyName));
				}	
			}
			
		}
	}

	@Override
	public CallbackOrigin findOrigin(String username, SshConnection con) {
		CallbackOrigin origin = proxyHelper.getOrigin(con);
		// The origin is resolved only once per connection. Later calls return the cached value and
		// ignore the username argument.
		if(Objects.isNull(origin)) {
			UserSpec spec = proxyHelper.userSpec(con, username);
			// The lookup runs in the spec's tenant, or in the system context if that tenant is
			// unavailable, and the origin records whichever tenant is current at that point.
			try(var ctx = proxyHelper.tryAsTenantOrSystem(spec)) {
				
				origin = new CallbackOrigin(spec.username(), 
						setupCallbackDeviceConnection(spec.device(), con),
						tenantService.getCurrentTenant());
				proxyHelper.setOrigin(con, origin);
			}
		}
		return origin;
	}
	
	@Override
	public SshKeyPair getPrivateKey(SshConnection con) {
		try {
			// The interface factory chooses the key for the connection's origin device; checked
			// key errors surface as IllegalStateException.
			return getInterfaceFactory(con).getPrivateKey(con, findOrigin(con.getUsername(), con).device());
		} catch (IOException | InvalidPassphraseException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

	}
	
	@Override
	public SshPublicKey getPublicKey(SshConnection con) {
		try {
			return getInterfaceFactory(con).getPublicKey(con, findOrigin(con.getUsername(), con).device());
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}

	}
	
	@Override
	public <T extends CallbackDevice> T getCallbackDeviceByName(String agentName, Class<T> deviceClz) {
		return deviceService.getDevice(agentName, deviceClz);
	}
	
	@Override
	public CallbackDevice setupCallbackDeviceConnection(String agentName, SshConnection con) {
		
		CallbackDevice device;
		try {
			// A device found under this name but not of type CallbackDevice fails with
			// ClassCastException.
			device = (CallbackDevice) deviceService.getDevice(agentName);
		}
		catch(ObjectNotFoundException e) {

			//create a new device
			device = getInterfaceFactory(con).createFallbackDevice(agentName, con);

		}
				
		return device;
	}

	@Override
	public CallbackDevice getCallbackDeviceByUUID(String uuid) {
		return (CallbackDevice) deviceService.getObjectByUUID(uuid);
	}

	@Override
	public ProxyCallback getConnectedCallbackByName(String proxyName) {
		try {
			// Returns null both when no such device exists and when the device has no agent
			// connected.
			return getConnectedCallbackByDevice(deviceService.getDevice(proxyName, CallbackDevice.class));
		}
		catch(ObjectNotFoundException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private CallbackInterfaceFactory<?, ?> getInterfaceFactory(SshConnection con) {
		return (CallbackInterfaceFactory<?, ?>) proxyHelper.getInterfaceFactory(con);
	}

	@Override
	public void check4Updates() {
		var url = System.getProperty(UPDATE_URL, "https://downloads.example/callback-service/stable/updates.xml");
		try {
			// Each media entry becomes one CallbackDownload carrying its URL, OS name and variant.
			// On failure the previous list, or null, is left untouched.
			downloads = UpdateDescriptor.get(URI.create(url)).getMediaUrls().entrySet().stream()
					.map(e -> new CallbackDownload(e.getValue().url().toExternalForm(), e.getKey().os().name(),
							e.getKey().variant()))
					.toList();
		} catch (IOException | RuntimeException e) {
			log.error("Failed to check for callback agent updates at {}", url, e);
		}
	}

	@Override
	public Collection<CallbackDownload> getDownloads() {
		// Fetches lazily on first use. After a failed fetch the list stays null, so the result is
		// empty and the next call tries again.
		if (Objects.isNull(downloads)) {
			check4Updates();
		}
		return Objects.isNull(downloads) ? Collections.emptyList() : downloads;
	}
}
