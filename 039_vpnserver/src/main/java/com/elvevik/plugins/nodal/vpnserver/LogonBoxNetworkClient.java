/*
 * A network client kind whose membership is a list of role references. It is stored under the
 * networkClients resource key and has event templates generated for it.
 */
package com.elvevik.plugins.nodal.vpnserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.role.Role;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * The network's own clients: users of the given roles connect their devices with the VPN client.
 */
@ObjectDefinition(resourceKey = LogonBoxNetworkClient.RESOURCE_KEY)
@GenerateEventTemplates
public class LogonBoxNetworkClient extends NetworkClient {

	private static final long serialVersionUID = 6020541117934071865L;

	public static final String RESOURCE_KEY = "networkClients";

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "roles")
	private List<Role> roles = new ArrayList<>();

	public List<Role> getRoles() {
		return roles;
	}

	/**
	 * Copies the roles into a new list, so later changes to the caller's collection do not reach
	 * the client; a null collection throws.
	 */
	public void setRoles(Collection<Role> roles) {
		this.roles = new ArrayList<>(roles);
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
