/*
 * Service contract for ExpenseReceipt objects, joining the UUID object service with dynamic column
 * rendering.
 */
package com.elvevik.plugins.expenses;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.template.DynamicColumnService;

public interface ExpenseReceiptService extends AbstractUUIDObjectService<ExpenseReceipt>, DynamicColumnService {

}
