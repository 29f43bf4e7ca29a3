/*
 * Stored, creatable route object in the secureNodes bundle listing host names and ports, shown in
 * a table with name, hosts and ports columns. Ports are required and edited in the route view;
 * hosts are optional and sit in the additional view.
 */
package com.elvevik.plugins.windows.connect;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

import java.util.Collection;

@ObjectDefinition(type = ObjectType.OBJECT, resourceKey = SecureNodeRoute.RESOURCE_KEY, creatable = true, bundle = "secureNodes")
@TableView(defaultColumns = {"name", "hosts", "ports"})
public class SecureNodeRoute extends NamedUUIDEntity {

	private static final long serialVersionUID = 2573129427902104617L;

	public static final String RESOURCE_KEY = "secureNodeRoutes";
	
	public static final String VIEW_ROUTE = "routeView";
	public static final String VIEW_ADDITIONAL = "additionalView";
	
	@ObjectField(type = FieldType.TEXT, view = VIEW_ADDITIONAL, weight = 9999)
	Collection<String> hosts;

	@ObjectField(type = FieldType.TEXT, view = VIEW_ROUTE, weight = 9999)
	@Validator(type = ValidationType.REQUIRED)
	Collection<String> ports;

	// Returns the same key the @ObjectDefinition annotation uses, so both refer to one resource.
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
