package com.elvevik.plugins.sshd;

import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.sshtools.common.ssh.SshConnection;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Works out the program user and tenant of an SSH connection and runs code as them.
 */
@Component
public class SSHDHelper {

	public static final String TENANT_OBJECT = "tenantObject";

	@Autowired
	protected TenantService tenantService;

	@Autowired
	protected PermissionService permissionService;

	@Autowired
	protected UserService userService;

	public UserSpec userSpec(SshConnection con) {
		return new UserSpec.Builder().withSpec(con.getUsername()).build();
	}

	/**
	 * The connection's tenant: the one kept on it, else the system tenant.
	 */
	public Tenant getTenant(SshConnection con) {
		return con.getProperty(TENANT_OBJECT) instanceof Tenant t ? t : tenantService.getSystemTenant();
	}

	/**
	 * Makes the connection's tenant and user current until the context is closed.
	 *
	 * @throws ObjectNotFoundException where no user has the connection's username
	 */
	public UserSpecContext tryAs(SshConnection con) {
		var spec = userSpec(con);
		var tenant = getTenant(con);
		con.setProperty(TENANT_OBJECT, tenant);
		var ctx = new UserSpecContext(spec, tenant);
		try {
			ctx.user = Optional.of(userService.getUser(spec.username()));
			permissionService.setupUserContext(ctx.user.get());
		} catch (ObjectNotFoundException e) {
			ctx.close();
			throw e;
		}
		return ctx;
	}

	public class UserSpecContext implements AutoCloseable {

		private final UserSpec spec;
		private final Tenant tenant;
		private final Tenant was;
		private Optional<User> user = Optional.empty();

		UserSpecContext(UserSpec spec, Tenant tenant) {
			this.spec = spec;
			this.tenant = tenant;
			this.was = tenantService.hasCurrentTenant() ? tenantService.getCurrentTenant() : null;
			tenantService.setCurrentTenant(tenant);
		}

		public UserSpec spec() {
			return spec;
		}

		public Optional<User> user() {
			return user;
		}

		public Optional<Tenant> tenant() {
			return Optional.ofNullable(tenant);
		}

		@Override
		public void close() {
			permissionService.clearUserContext();
			tenantService.setCurrentTenant(was);
		}
	}
}
