/*
 * Singleton system entity holding two date bounds for expense scanning. It is registered both as
 * an object definition and as a configuration page item with a mailbox icon. Its resource key
 * names the object, its message bundle and the configuration item. The two date fields are exposed
 * through plain getters and setters.
 */
package com.elvevik.plugins.expenses;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

import java.util.Date;

@ObjectDefinition(resourceKey = ExpenseScanConfiguration.RESOURCE_KEY, 
		type = ObjectType.SINGLETON, 
		system = true,
		bundle = ExpenseScanConfiguration.RESOURCE_KEY)
@ConfigurationItem(resourceKey = ExpenseScanConfiguration.RESOURCE_KEY, 
	icon = "fa-mailbox", 
	iconGroup = "fa-solid",
	bundle = ExpenseScanConfiguration.RESOURCE_KEY,
	system = true)
public class ExpenseScanConfiguration extends SingletonUUIDEntity {

	/**
	 * Fixed version identifier for Java serialisation; changing it breaks reading previously
	 * serialised instances.
	 */
	private static final long serialVersionUID = 7086651292142470164L;
	
	/**
	 * Used by both annotations and getResourceKey, so changing it renames the object, bundle and
	 * configuration keys together.
	 */
	public static final String RESOURCE_KEY = "expenseScanConfig";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	/**
	 * Declared as DATE fields for the object template; either one stays null until set.
	 */
	@ObjectField(type = FieldType.DATE)
	Date scanBeforeDate;
	
	@ObjectField(type = FieldType.DATE)
	Date scanAfterDate;

	public Date getScanAfterDate() {
		return scanAfterDate;
	}

	public Date getScanBeforeDate() {
		return scanBeforeDate;
	}

	public void setScanBeforeDate(Date scanBeforeDate) {
		this.scanBeforeDate = scanBeforeDate;
	}

	public void setScanAfterDate(Date scanAfterDate) {
		this.scanAfterDate = scanAfterDate;
	}
}
