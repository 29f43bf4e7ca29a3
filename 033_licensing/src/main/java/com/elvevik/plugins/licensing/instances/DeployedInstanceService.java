/*
 * Service contract for deployed instances: registration and lookup by license key, attaching
 * licenses, orders or accounts to instances, cancelling subscriptions, counting callbacks per
 * product since a date and cleaning up instances.
 */
package com.elvevik.plugins.licensing.instances;

import com.elvevik.api.repository.UUIDObjectService;
import com.elvevik.plugins.licensing.License;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.orders.Order;

import java.io.IOException;
import java.util.Date;

public interface DeployedInstanceService extends UUIDObjectService<DeployedInstance> {

	DeployedInstance registerOrGetInstance(String licenseKey, String username, String email, String ipAddress, String product);

	void updateInstance(DeployedInstance instance, DeployedInstanceServiceUpdater updates);

	void cancelSubscription(Order order);

	boolean attachToInstance(License license, Order order, String ipAddress);

	void attachAccountToInstance(DeployedInstance instance, String username, String email, String ipAddress,
			String productCode, Long expires, String licenseType);

	Long getCallbackCount(ProductGroup product, Date date);

	/**
	 * Called once a day by the scheduled clean-up job, which passes any IOException on to the
	 * scheduler.
	 */
	void cleanInstances() throws IOException;
}
