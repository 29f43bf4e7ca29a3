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

	/**
	 * Where an interface's own reading of the username is kept on the connection.
	 */
	public static final String USER_SPEC = "userSpec";

	@Autowired
	protected TenantService tenantService;

	@Autowired
	protected PermissionService permissionService;

	@Autowired
	protected UserService userService;

	public UserSpec userSpec(SshConnection con) {
		if (con.getProperty(USER_SPEC) instanceof UserSpec spec) {
			return spec;
		}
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
		var tenant = getTenant(con);
		con.setProperty(TENANT_OBJECT, tenant);
		return tryAs(userSpec(con), tenant, true);
	}

	/**
	 * Makes the tenant (and, where asked, the spec's user) current until the context is closed.
	 *
	 * @throws ObjectNotFoundException where the user is asked for and none has the spec's username
	 */
	public UserSpecContext tryAs(UserSpec spec, Tenant tenant, boolean asUser) {
		var ctx = new UserSpecContext(spec, tenant);
		if (asUser) {
			try {
				ctx.user = Optional.of(userService.getUser(spec.username()));
				permissionService.setupUserContext(ctx.user.get());
			} catch (ObjectNotFoundException e) {
				ctx.close();
				throw e;
			}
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
