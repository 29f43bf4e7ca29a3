/*
 * Contract for posting an order as a Xero invoice; throwError chooses whether failures propagate.
 */
package com.elvevik.plugins.licensing.xero;

import com.elvevik.plugins.orders.Order;

import java.io.IOException;
import java.nio.file.AccessDeniedException;

public interface XeroAccountingService {

	void postInvoice(Order order, boolean throwError) throws IOException, AccessDeniedException;

}
