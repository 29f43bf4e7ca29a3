package com.elvevik.plugins.proxy;

import com.elvevik.api.app.App;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.devices.SSHDevice;
import com.elvevik.plugins.proxy.callback.CallbackOrigin;
import com.elvevik.plugins.sshd.SSHDHelper;
import com.elvevik.plugins.sshd.SSHInterfaceFactory;
import com.elvevik.plugins.sshd.UserSpec;
import com.sshtools.common.ssh.SshConnection;
import com.sshtools.server.callback.Callback;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads what a username on a proxy interface names (user, tenant and device, split by the
 * delimiters of the proxy settings: user#tenant@device), keeps the device or callback a connection
 * is relayed to, and runs code as the connection's tenant and user.
 */
@Component
public class SSHProxyHelper {

	static final String PROXY = "proxyDevice";
	static final String CALLBACK = "proxyCallback";
	static final String ORIGIN = "callbackOrigin";

	@Autowired
	private SSHDHelper sshdHelper;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private SingletonObjectDatabase<ProxyConfiguration> configDatabase;

	public UserSpec userSpec(SshConnection con) {
		return userSpec(con, con.getUsername());
	}

	/**
	 * What the username names; kept on the connection for the program's own sign-in.
	 */
	public UserSpec userSpec(SshConnection con, String username) {
		var config = tenantService.asSystem(() -> configDatabase.getObject(ProxyConfiguration.class));
		var builder = new UserSpec.Builder();
		var rest = username;
		var at = rest.lastIndexOf(config.getDeviceDelimiter());
		if (at > -1) {
			builder.withDevice(rest.substring(at + config.getDeviceDelimiter().length()));
			rest = rest.substring(0, at);
		}
		var hash = rest.indexOf(config.getTenantDelimiter());
		if (hash > -1) {
			builder.withTenant(rest.substring(hash + config.getTenantDelimiter().length()));
			rest = rest.substring(0, hash);
		}
		var spec = builder.withUsername(rest).build();
		con.setProperty(SSHDHelper.USER_SPEC, spec);
		return spec;
	}

	/**
	 * The tenant the spec names.
	 *
	 * @throws ObjectNotFoundException where no tenant has that name
	 */
	Tenant tenant(UserSpec spec) {
		if (StringUtils.isBlank(spec.tenant())) {
			return tenantService.getSystemTenant();
		}
		return tenantService.allObjects().stream().filter(t -> spec.tenant().equalsIgnoreCase(t.getName())).findFirst()
				.orElseThrow(() -> new ObjectNotFoundException("No tenant " + spec.tenant()));
	}

	/**
	 * The connection's tenant and user current, from its username.
	 */
	public SSHDHelper.UserSpecContext tryAs(SshConnection con) {
		var spec = userSpec(con);
		var tenant = tenant(spec);
		con.setProperty(SSHDHelper.TENANT_OBJECT, tenant);
		return sshdHelper.tryAs(spec, tenant, true);
	}

	public SSHDHelper.UserSpecContext tryAsTenant(SshConnection con) {
		return tryAsTenant(con.getProperty(SSHDHelper.USER_SPEC) instanceof UserSpec s ? s : userSpec(con));
	}

	public SSHDHelper.UserSpecContext tryAsTenant(UserSpec spec) {
		return sshdHelper.tryAs(spec, tenant(spec), false);
	}

	/**
	 * As the spec's tenant, or the system tenant where it names none that exists.
	 */
	public SSHDHelper.UserSpecContext tryAsTenantOrSystem(UserSpec spec) {
		Tenant tenant;
		try {
			tenant = tenant(spec);
		} catch (ObjectNotFoundException e) {
			tenant = tenantService.getSystemTenant();
		}
		return sshdHelper.tryAs(spec, tenant, false);
	}

	public Tenant getTenant(SshConnection con) {
		return sshdHelper.getTenant(con);
	}

	/**
	 * Whether the connection is to the gateway itself: no device or callback to relay it to.
	 */
	public boolean hasProxiedConnection(SshConnection con) {
		return getProxy(con) == null && getCallback(con) == null;
	}

	public SSHDevice getProxy(SshConnection con) {
		return (SSHDevice) con.getProperty(PROXY);
	}

	public void setProxy(SshConnection con, SSHDevice device) {
		con.setProperty(PROXY, device);
	}

	public Callback getCallback(SshConnection con) {
		return (Callback) con.getProperty(CALLBACK);
	}

	public void setCallback(SshConnection con, Callback callback) {
		con.setProperty(CALLBACK, callback);
	}

	public CallbackOrigin getOrigin(SshConnection con) {
		return (CallbackOrigin) con.getProperty(ORIGIN);
	}

	public void setOrigin(SshConnection con, CallbackOrigin origin) {
		con.setProperty(ORIGIN, origin);
	}

	/**
	 * The factory of the interface the connection came in on.
	 */
	public SSHInterfaceFactory<?, ?> getInterfaceFactory(SshConnection con) {
		var ctx = con.getContext();
		var iface = ctx instanceof SshProxyContext p ? p.getIface()
				: ctx instanceof SshProxyCallbackClientContext c ? c.getIface() : null;
		if (iface == null) {
			throw new IllegalStateException("The connection did not come in on a proxy interface");
		}
		return App.bean(iface.getInterfaceFactory());
	}
}
