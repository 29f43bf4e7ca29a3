/*
 * Supplies host-level services for the local VPN node: external address detection, a shared
 * single-thread scheduled queue, process properties and environment, and UDP port allocation. The
 * external address comes from a JSON web service. It is cached in memory for a day and persisted
 * in the singleton VPNConfiguration, so a failed lookup can fall back to it. Port allocation walks
 * one counter kept for the system tenant, rejecting ports that any tenant's network is bound to,
 * ports that are reserved, and ports already bound locally. A task on the same queue releases each
 * reservation after ten minutes unless it is released earlier. Port testing is unsupported and
 * cluster connections are always empty.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.nodal.core.lib.Vpn;
import com.elvevik.plugins.nodal.vpnserver.remote.ClusterConnectionInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlatformServiceSupplementalImpl implements PlatformServiceSupplemental, TenantAware {
	
	private static Logger LOG = LoggerFactory.getLogger(PlatformServiceSupplementalImpl.class);

	/**
	 * Default lookup endpoint; calcWebIp uses it only when the elvevik.vpn.whatsMyIpUrl system
	 * property is unset.
	 */
	public final static String IP_WEBSERVICE_URL = "https://store.vendor.example/app/api/server/whatsMyIP";

	@Autowired
	private SingletonObjectDatabase<VPNConfiguration> config;
	
	@Autowired
	private TenantAwareObjectDatabase<Network> networkDatabase;
	
	@Autowired
	private TenantService tenantService;
	
	/**
	 * OK_INTERVAL is how long a successful lookup is cached; ERR_INTERVAL is the retry delay when
	 * no address is known at all, and also serves as the HTTP connect and request timeout.
	 */
	private final static long OK_INTERVAL = Duration.ofDays(1).toMillis();
	private final static long ERR_INTERVAL = Duration.ofMinutes(1).toMillis();
	
	/**
	 * Null until the first lookup; an empty Optional means a lookup failed with no known address
	 * to fall back on.
	 */
	private Optional<String> webIp;
	/**
	 * Epoch millis after which the next call repeats the lookup; zero forces a lookup.
	 */
	private long nextUpdate;
	/**
	 * One thread, so submitted work, including reservation expiry tasks, runs one task at a time.
	 */
	private final ScheduledExecutorService queue = Executors.newScheduledThreadPool(1);
	/**
	 * Reserved ports and scan counters keyed by tenant; the shown methods only use the system
	 * tenant's entries. The port methods lock on reserved itself, which is the same monitor the
	 * synchronized wrapper uses internally.
	 */
	private final Map<Tenant, Set<Integer>> reserved = Collections.synchronizedMap(new HashMap<>());
	private final Map<Tenant, AtomicInteger> currentPorts = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Pending auto-release task per reserved port; a plain HashMap, so it is only touched while
	 * holding the reserved lock.
	 */
	private final Map<Integer, ScheduledFuture<?>> reserveTasks = new HashMap<>();

	@Override
	public String[] getExternalAddresses() {
		// The reply is split on whitespace, so one reply can carry several addresses; with no
		// address an empty array is returned.
		return getWebIpOr().map(s -> s.split("\\s+")).orElse(new String[0]);
	}

	@Override
	public String getLocalHostname() {
		try {
			// If the local host name cannot be resolved, the loopback host name is returned
			// instead of failing.
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return InetAddress.getLoopbackAddress().getHostName();
		}
	}
	
	@Override
	public ScheduledExecutorService getQueue() {
		return queue;
	}

	@Override
	public void close() {
		// Always throws, so the shared instance cannot be shut down through Closeable.
		throw new IllegalStateException("Should never be closed.");
	}

	private Optional<String> getWebIpOr() {
		
		if(webIp == null || nextUpdate == 0 || System.currentTimeMillis() >= nextUpdate) {
			try {
				var newIp =  Optional.of(calcWebIp());
				// The configuration is written only when the address changes, so an unchanged
				// daily lookup causes no save.
				if(!Objects.equals(newIp, webIp)) {
					var cfg = config.getObject(VPNConfiguration.class);
					cfg.setLastWebIp(newIp.orElse(null));
					config.saveObject(cfg);
				}
				webIp = newIp;
				nextUpdate = System.currentTimeMillis() + OK_INTERVAL;
			} catch (Exception e) {
				// Falling back here leaves nextUpdate in the past, so every later call retries the
				// lookup until one succeeds; the stack trace is logged only at debug level.
				if(webIp != null) {
					if(LOG.isDebugEnabled()) {
						LOG.warn("Failed to update external address, using last known address {}.", webIp.orElse("<no address>"), e);
					}
					else {
						LOG.warn("Failed to update external address, using last known address {}. {}", webIp.orElse("<no address>"), e.getMessage());
					}
					return webIp;
				}
				// With nothing cached in memory, the address persisted by an earlier lookup is
				// used; webIp stays null, so the next call retries as well.
				var last = Optional.ofNullable(config.getObject(VPNConfiguration.class).getLastWebIp());
				if(last.isPresent()) {
					if(LOG.isDebugEnabled()) {
						LOG.warn("Failed to detect external address, using last known address {}.", last.get(), e);
					}
					else {
						LOG.warn("Failed to detect external address, using last known address {}. {}", last.get(), e.getMessage());
					}
					return last;
				}
				LOG.error("Failed to detect external address, and last address not known.", e);
				// Only when no address is known anywhere is the empty result cached, holding off
				// retries for one minute.
				webIp = Optional.empty();
				nextUpdate = System.currentTimeMillis() + ERR_INTERVAL;
			}
		}
		return webIp;
	}
	
	/**
	 * Two reply shapes are accepted: a root object with success true and a text resource field, or
	 * one with an ip field. A non-200 status or any other shape throws, and checked exceptions are
	 * wrapped so the single catch in getWebIpOr handles them all.
	 */
	private String calcWebIp() {
		try {
			HttpRequest request = HttpRequest.newBuilder()
			    .uri(new URI(System.getProperty("elvevik.vpn.whatsMyIpUrl", IP_WEBSERVICE_URL)))
			    .timeout(Duration.ofMillis(ERR_INTERVAL))
			    .GET()
			    .build();
			var response =
			  HttpClient
			    .newBuilder()
			    .connectTimeout(Duration.ofMillis(ERR_INTERVAL))
			    .build()
			    .send(request, HttpResponse.BodyHandlers.ofString());
	
			if (response.statusCode() != 200) {
				throw new IllegalStateException(String.format("Failed to get external address from web service @ %s", System.getProperty("elvevik.vpn.whatsMyIpUrl", IP_WEBSERVICE_URL)));
			}
	
			var mapper = new ObjectMapper();
			var reply = mapper.readTree(response.body());
			if (reply.has("resource") && reply.get("success").asBoolean()) {
				return reply.get("resource").asText();
			}
	
			if (!reply.has("ip")) {
				throw new IllegalStateException(
				    """
				    The web service returned a JSON response, but not one that we recognised.
				    The root JSON object must either contain an 'ip' field, or contain 'success'
				    field with a value of 'true' along with a text field named 'resource' that
				    contains the IP address.
				    """);
			}
	
			return reply.get("ip").asText();
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		} catch (InterruptedException | URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Map<String, String> getSystemProperties() {
		// Keys and values are cast to String and collected into a new map, not a live view of the
		// system properties.
		return System.getProperties().entrySet().stream().map(e -> new AbstractMap.SimpleEntry<>((String)e.getKey(), (String)e.getValue())).collect(Collectors.toMap(en -> en.getKey(), en -> en.getValue()));
	}

	@Override
	public Map<String, String> getEnvironment() {
		return System.getenv();
	}
	
	@Override
	public void startPortTest(int port) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean isPortTestRunning() {
		// No test can be started, so this always reports false.
		return false;
	}

	@Override
	public String awaitTestReply() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stopPortTest() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<ClusterConnectionInfo> getClusterConnections() {
		return Collections.emptySet();
	}
	
	@Override
	public int nextFreePort() {
		// Each tenant is made current in turn so the network lookup searches its networks. Each
		// port is checked against every tenant before the shared counter advances by one, and the
		// previous tenant is restored before returning. The loop ends only with a port or the
		// full-cycle exception.
		synchronized(reserved) {
			var was = tenantService.getCurrentTenant();
			var current = getCurrentPort(tenantService.getSystemTenant());
			int start = current.get();
			try {
				// Example: counter at 5000, tenants A and B, A has a network bound to 5000. A's
				// check fails and advances the counter to 5001, so the loop repeats; 5001 passes
				// for A, the counter is reset to 5001 for B, B passes, and 5001 is returned with
				// the counter left at 5002.
				while(true) {
					int port = current.get();
					int nextFree = port;
					for(var tenant : tenantService.allObjects()) {
						// Resetting the counter before each tenant makes every tenant test the
						// same port, since each check advances it.
						current.set(port);
						tenantService.setCurrentTenant(tenant);
						if(nextFreeTenantPort(tenantService.getSystemTenant(), start, true) == -1) {
							nextFree = -1;
							break;
						}
					}
					// With no tenants at all, the port is returned without any check and the
					// counter is not advanced.
					if(nextFree > -1) {
						return nextFree;
					}
				}
			} finally {
				tenantService.setCurrentTenant(was);
			}
		}
	}
	
	@Override
	public void releasePort(int port) {
		synchronized(reserved) {
			// Releasing a port that is not reserved, including a second release of the same port,
			// throws IllegalStateException.
			if(!getReserved(tenantService.getSystemTenant()).remove(port))
				throw new IllegalStateException("Not reserved.");
			// Cancelling the pending auto-release keeps it from firing later and hitting the
			// not-reserved exception above.
			reserveTasks.remove(port).cancel(false);
		}
	
	}
	
	@Override
	public int reservePort() {
		synchronized(reserved) {
			// The scan and the reservation happen under one lock, so concurrent callers cannot
			// receive the same port; the lock is reentrant, so nextFreePort can take it again.
			var port = nextFreePort();
			getReserved(tenantService.getSystemTenant()).add(port);
			// Unless released earlier, the reservation lapses after ten minutes through a task on
			// the queue.
			reserveTasks.put(port, queue.schedule(() -> { releasePort(port); }, 10, TimeUnit.MINUTES));
			return port;
		}
	
	}

	private Set<Integer> getReserved(Tenant appliesTo) {
		return reserved.computeIfAbsent(appliesTo, a -> new HashSet<>());
	}

	private AtomicInteger getCurrentPort(Tenant appliesTo) {
		// A tenant's scan counter is created on first use, starting at Vpn.DEFAULT_PORT.
		return currentPorts.computeIfAbsent(appliesTo, a -> new AtomicInteger(Vpn.DEFAULT_PORT));
	}

	@SuppressWarnings("resource")
	private int nextFreeTenantPort(Tenant appliesTo, int start, boolean testIfBound) {
		var currentPort = getCurrentPort(appliesTo);
		try {
			/* Check to see if there is an object using this port */
			try {
				// Any network in the current tenant bound to this port makes it taken; only
				// ObjectNotFoundException means no network uses it.
				networkDatabase.get(Network.class, SearchField.eq("bindPort", currentPort.get()));
				return -1;
			}
			catch(ObjectNotFoundException onfe) {
			}
			
			/* Check to see if there is a reservation against that port */
			if(getReserved(appliesTo).contains(currentPort.get())) {
				return -1;
			}
			
			if(testIfBound) {
				/* Test if the port is not bound by some other process. For a server, this might possibly be
				 * a small but significant overhead to open and close a socket each time, but there will
				 * never be that many open connections or port methods on the managed device */
				try(var ss = new DatagramSocket(currentPort.get())) {
				}
				catch(IOException ioe) {
					return -1;
				}
			}
			return currentPort.get();
		} finally {
			// The counter wraps from 65535 to 1025, and throws once it comes back around to the
			// value it had when nextFreePort began.
			if(currentPort.incrementAndGet() > 65535) {
				currentPort.set(1025);				
			} else {
				if(currentPort.get() == start) {
					throw new IllegalStateException("Failed to reserve any port.");
				}
			}
		}
	}
}
