/*
 * Singleton configuration entity stored under the "nodeSystem" resource key. It holds a collection
 * of host entries and a boolean flag, each read and written through plain getters and setters.
 */
package com.elvevik.plugins.securenode.server;

import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;

import java.util.Collection;

public class SecureNodeSystemConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -4063782045419115980L;

	/**
	 * Returned by getResourceKey to identify this singleton.
	 */
	public static final String RESOURCE_KEY = "nodeSystem";
	
	@ObjectField(type = FieldType.TEXT)
	@Validators({
		@Validator(type = ValidationType.HOSTNAME),
		@Validator(type = ValidationType.IPV4),
		@Validator(type = ValidationType.IPV6),
	})
	Collection<String> nodes;

	/**
	 * Whether nodes are given the hosts above rather than this server's own name.
	 */
	@ObjectField(type = FieldType.BOOL)
	boolean enabled;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Collection<String> getNodes() {
		return nodes;
	}

	public void setNodes(Collection<String> nodes) {
		this.nodes = nodes;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
