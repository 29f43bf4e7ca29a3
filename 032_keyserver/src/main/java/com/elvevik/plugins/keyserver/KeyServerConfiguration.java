/*
 * Declares the system-wide singleton settings object of the key server. It is stored as one entity
 * and edited through the single config view. Its one editable field, directives, is a free text
 * area that the view shows without encoding. RESOURCE_KEY links the entity to its message bundle,
 * to its configuration page item and to both dashboard widgets, which share the same key.
 */
package com.elvevik.plugins.keyserver;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectView;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;

@ObjectDefinition(type = ObjectType.SINGLETON,
				  system = true,
				  resourceKey = KeyServerConfiguration.RESOURCE_KEY)
@ObjectViews({
	@ObjectViewDefinition(
			value = KeyServerConfiguration.CONFIG_VIEW,
			bundle = KeyServerConfiguration.RESOURCE_KEY)
})
public class KeyServerConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -8381174163654665455L;

	public static final String RESOURCE_KEY = "keyserverConfig";
	
	public static final String CONFIG_VIEW = "config";
	
	public static final String CA = "ca";
	
	@ObjectField(type = FieldType.TEXT_AREA)
	@ObjectView(value = CONFIG_VIEW, disableEncoding = true)
	String directives;

	public String getDirectives() {
		return directives;
	}

	public void setDirectives(String directives) {
		this.directives = directives;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	
}
