/*
 * Declares a system singleton entity holding two free-text identifiers, stored under one resource
 * key that the entity reports itself and that SfxConfigurationMenu reuses for its key, bundle and
 * page path.
 */
package com.elvevik.plugins.sfx.server;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

@ObjectDefinition(resourceKey = ExtendedStripeConfiguration.RESOURCE_KEY,type = ObjectType.SINGLETON, system = true)
public class ExtendedStripeConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 266160714723204660L;
	
	/**
	 * Shared with SfxConfigurationMenu, so changing this value also changes that menu's bundle and
	 * UI path.
	 */
	public static final String RESOURCE_KEY = "sfxStripeConfiguration";
	
	/**
	 * Plain text with no format check here; it stays null until a setter is called.
	 */
	@ObjectField(type = FieldType.TEXT)
	String excessTransferId;
	
	@ObjectField(type = FieldType.TEXT)
	String additionalUsersId;

	public String getExcessTransferId() {
		return excessTransferId;
	}

	public void setExcessTransferId(String excessTransferId) {
		this.excessTransferId = excessTransferId;
	}

	public String getAdditionalUsersId() {
		return additionalUsersId;
	}

	public void setAdditionalUsersId(String additionalUsersId) {
		this.additionalUsersId = additionalUsersId;
	}

	/**
	 * Returns the same constant used in the annotation, so the definition and the instance report
	 * one key.
	 */
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
