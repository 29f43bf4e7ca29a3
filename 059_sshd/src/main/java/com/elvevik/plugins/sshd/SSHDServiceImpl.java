/*
 * Runs one SSH engine with one listener per stored interface, keyed by the interface's UUID. At
 * startup every stored interface is started. Saving an interface again replaces its listener, and
 * shutdown stops all listeners before the engine. The host key is loaded or created once, then
 * shared by every connection context.
 */
package com.elvevik.plugins.sshd;

import com.elvevik.api.app.App;
import com.elvevik.api.app.StartupAware;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.synergy.nio.ProtocolContextFactory;
import com.sshtools.synergy.nio.SshEngine;
import com.sshtools.synergy.nio.SshListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SSHDServiceImpl implements SSHDService, StartupAware {

	static Logger log = LoggerFactory.getLogger(SSHDServiceImpl.class);

	private final SshEngine engine = new SshEngine();
	/**
	 * This is a concurrent map because isListening and setSoftwareVersionComments read it without
	 * taking the object's lock.
	 */
	private final Map<String, SshListener> listeners = new ConcurrentHashMap<>();
	private String softwareVersionComments;
	private SshKeyPair hostKey;

	@Autowired
	private SSHInterfaceService interfaceService;

	@Override
	public void onApplicationStartup() {
		// Each interface is started on its own, so one port that cannot be bound is only logged
		// and the rest still listen.
		for (var iface : interfaceService.allObjects()) {
			try {
				startInterface(iface);
			} catch (IOException e) {
				log.error("SSH interface {} could not listen on port {}", iface.getName(), iface.getPortToBind(), e);
			}
		}
	}

	@Override
	public SshEngine getEngine() {
		return engine;
	}

	@Override
	public void setSoftwareVersionComments(String comments) {
		this.softwareVersionComments = comments;
		// New listeners pick up the stored value in startInterface. Running listeners are updated
		// here, even with a blank value.
		listeners.values().forEach(l -> l.setSoftwareVersionComments(comments));
	}

	@Override
	public synchronized SshKeyPair getHostKey() throws IOException {
		if (hostKey == null) {
			// When the property is unset, the relative name resolves against the process's working
			// directory.
			var file = Path.of(System.getProperty("elvevik.sshd.hostKey", "ssh_host_key"));
			try {
				if (Files.exists(file)) {
					hostKey = SshKeyUtils.getPrivateKey(Files.readString(file), "");
				} else {
					hostKey = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.ED25519);
					Files.writeString(file, SshKeyUtils.getFormattedKey(hostKey, ""), StandardCharsets.UTF_8);
				}
			} catch (InvalidPassphraseException | SshException e) {
				// Key format or passphrase failures surface as IOException, the one exception the
				// interface method declares.
				throw new IOException("The host key " + file + " cannot be used: " + e.getMessage(), e);
			}
		}
		return hostKey;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized void startInterface(SSHInterface iface) throws IOException {
		// Stopping first makes a second call act as a restart with the interface's current
		// address, port and factory.
		stopInterface(iface);
		SSHInterfaceFactory factory = App.bean(iface.getInterfaceFactory());
		// Every accepted socket gets a context from the interface's factory bean, which is
		// resolved once per start.
		ProtocolContextFactory<?> contexts = (daemonContext, sc) -> factory.createContext(daemonContext, sc, iface);
		var listener = new SshListener(engine, iface.getAddressToBind(), iface.getActualPortToBind(), contexts);
		if (StringUtils.isNotBlank(softwareVersionComments)) {
			listener.setSoftwareVersionComments(softwareVersionComments);
		}
		listener.start();
		// The listener is registered only after start succeeds. If binding fails, the interface
		// therefore shows as not listening, because its old listener was already stopped.
		listeners.put(iface.getUuid(), listener);
		// Reading the port from the listener logs the port that was actually bound.
		log.info("SSH interface {} listens on {}:{}", iface.getName(), iface.getAddressToBind(), listener.getPort());
	}

	@Override
	public synchronized void stopInterface(SSHInterface iface) {
		var listener = listeners.remove(iface.getUuid());
		if (listener != null) {
			listener.stop();
		}
	}

	@Override
	public boolean isListening(SSHInterface iface) {
		return listeners.containsKey(iface.getUuid());
	}

	@PreDestroy
	public void stop() {
		listeners.values().forEach(SshListener::stop);
		listeners.clear();
		engine.shutdownNow();
	}
}
