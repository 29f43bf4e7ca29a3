/*
 * Every read and write runs as the system tenant, whatever tenant is current. Writes then go on to
 * the SSH service.
 */
package com.elvevik.plugins.sshd;

import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.tenant.TenantService;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The interfaces, kept in the system tenant. Saving one makes it listen (again); deleting it stops
 * it.
 */
@Service
public class SSHInterfaceServiceImpl extends AbstractUUIDObjectServceImpl<SSHInterface> implements SSHInterfaceService {

	@Autowired
	private TenantService tenantService;

	/**
	 * Lazy, because SSHDServiceImpl injects this service in turn. The proxy resolves the SSH
	 * service on first use.
	 */
	@Autowired
	@Lazy
	private SSHDService sshdService;

	@Override
	protected Class<SSHInterface> getResourceClass() {
		return SSHInterface.class;
	}

	@Override
	public Iterable<SSHInterface> allObjects() {
		return tenantService.asSystem(() -> super.allObjects());
	}

	@Override
	public SSHInterface getObjectByUUID(String uuid) {
		return tenantService.asSystem(() -> super.getObjectByUUID(uuid));
	}

	@Override
	public String saveOrUpdate(SSHInterface iface) {
		// The object is stored before the listener starts. If the port cannot be bound, the saved
		// interface stays stored and not listening, and the caller gets an UncheckedIOException.
		tenantService.asSystem(() -> super.saveOrUpdate(iface));
		try {
			sshdService.startInterface(iface);
		} catch (IOException e) {
			throw new UncheckedIOException("The interface cannot listen on port " + iface.getPortToBind() + ": " + e.getMessage(), e);
		}
		// The UUID is read after saving so that a newly created interface returns its own key.
		return iface.getUuid();
	}

	@Override
	public void deleteObject(SSHInterface iface) {
		// The object is removed before its listener is stopped. stopInterface does nothing if the
		// interface was not listening.
		tenantService.asSystem(() -> super.deleteObject(iface));
		sshdService.stopInterface(iface);
	}
}
