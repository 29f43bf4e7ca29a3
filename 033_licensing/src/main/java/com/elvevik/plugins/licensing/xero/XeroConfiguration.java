/*
 * Singleton settings entity with one enabled flag. The flag defaults to false and gates the filter
 * and every startup listener, so nothing is sent automatically until it is switched on. Its
 * annotations register a configuration page and add a post-invoice row action to the orders table.
 * That action calls the controller's endpoint with the row's uuid, requires orders.readWrite, and
 * is shown only where PostInvoiceFilter allows it.
 */
package com.elvevik.plugins.licensing.xero;

import com.elvevik.api.db.CachePolicy;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectCache;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.ui.pages.config.ConfigurationItem;

@ObjectDefinition(
		resourceKey = XeroConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
@ConfigurationItem(
		icon = "fa-abacus",
		path = "/app/ui/config/xeroConfiguration",
		resourceKey = XeroConfiguration.RESOURCE_KEY,
		system = false)
@TableAction(
		resourceKey = "postInvoice",
		bundle = "xeroConfiguration",
		url = "/app/api/xero/postInvoice/{uuid}",
		icon = "fa-abacus",
		target = TableAction.Target.ROW,
		targetKey = "orders",
		permissions = { "orders.readWrite" },
		filter = PostInvoiceFilter.class
)
@ObjectCache(cachePolicy = CachePolicy.CLEAR_OBJECT)
public class XeroConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -6053312211285219216L;

	// One constant is shared by the object definition, the configuration page and getResourceKey,
	// so all three name the same key.
	public static final String RESOURCE_KEY = "xeroConfiguration";

	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	Boolean enabled;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	

	public Boolean getEnabled() {
		return enabled;
	}


	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
}
