/*
 * Service for staged existing orders; importOrder turns one into a saved order and completes it
 * when complete is true.
 */
package com.elvevik.plugins.licensing.renewals;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.plugins.orders.Order;

public interface ExistingOrderService extends AbstractUUIDObjectService<ExistingOrder> {

	Order importOrder(ExistingOrder object, boolean complete);

}
