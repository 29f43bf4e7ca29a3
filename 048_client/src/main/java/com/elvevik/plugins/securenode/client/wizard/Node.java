package com.elvevik.plugins.securenode.client.wizard;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * The node step's form: the name this node registers under (its UUID is the server record's once
 * registered).
 */
@ObjectDefinition(resourceKey = Node.RESOURCE_KEY, bundle = "nodeSetup")
public class Node extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "node";

	@ObjectField(type = FieldType.TEXT)
	String name;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
