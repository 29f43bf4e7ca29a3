/*
 * Abstract singleton system object for AI configuration, with event templates generated under
 * aiConfiguration; each concrete subclass supplies its provider id through getProviderId.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.ObjectDefinition;

@ObjectDefinition(resourceKey = AiConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON, system = true)
@GenerateEventTemplates(AiConfiguration.RESOURCE_KEY)
public abstract class AiConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 5941688248352234483L;
	
	public final static String RESOURCE_KEY = "aiConfiguration";

	public abstract String getProviderId();


}
