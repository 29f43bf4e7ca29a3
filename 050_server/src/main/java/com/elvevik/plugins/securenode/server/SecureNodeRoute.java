/*
 * Defines one route stored inside a Secure Node's routes list: a name plus optional hosts and
 * required ports, both held as string collections. Routes can be created, share the secureNodes
 * message bundle with SecureNodeClient, and are listed in a table by name, hosts and ports.
 */
package com.elvevik.plugins.securenode.server;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectView;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

import java.util.Collection;

@ObjectDefinition(
		type = ObjectType.OBJECT,
		resourceKey = SecureNodeRoute.RESOURCE_KEY,
		creatable = true,
		bundle = SecureNodeClient.RESOURCE_KEY
)
@TableView(
		defaultColumns = {
				"name",
				"hosts",
				"ports"
		}
)
public class SecureNodeRoute extends NamedUUIDEntity {

	private static final long serialVersionUID = 2573129427902104617L;
	// The routes field of SecureNodeClient refers to this key, so a change here must also be made
	// in that annotation.
	public static final String RESOURCE_KEY = "secureNodeRoutes";
	
	public static final String VIEW_ROUTE = "routeView";
	public static final String VIEW_ADDITIONAL = "additionalView";
	
	@ObjectField(
			type = FieldType.TEXT
	)
	@ObjectView(
			value = VIEW_ADDITIONAL,
			weight = 9999
	)
	Collection<String> hosts;
	
	// Ports is the only field here with a REQUIRED validator, so hosts may be left empty.
	@ObjectField(
			type = FieldType.TEXT
	)
	@ObjectView(
			value = VIEW_ROUTE,
			weight = 9999
	)
	@Validator(type = ValidationType.REQUIRED)
	Collection<String> ports;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Collection<String> getHosts() {
		return hosts;
	}

	public void setHosts(Collection<String> hosts) {
		this.hosts = hosts;
	}

	public Collection<String> getPorts() {
		return ports;
	}

	public void setPorts(Collection<String> ports) {
		this.ports = ports;
	}
}
