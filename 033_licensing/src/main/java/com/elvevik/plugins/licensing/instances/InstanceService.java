/*
 * Named entity with a UUID, stored under the resource key "instanceService". Its table view shows
 * the name column by default, and its object definition marks it as not creatable.
 */
package com.elvevik.plugins.licensing.instances;

import com.elvevik.api.repository.FixedNamedUUIDEntity;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.TableView;

@ObjectDefinition(resourceKey = InstanceService.RESOURCE_KEY, creatable = false)
@TableView(defaultColumns = { "name" } )
public class InstanceService extends FixedNamedUUIDEntity {
	
	private static final long serialVersionUID = 5962212339993772918L;

	public static final String RESOURCE_KEY = "instanceService";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
