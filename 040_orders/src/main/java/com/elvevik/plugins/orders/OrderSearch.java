/*
 * Serves the order-search page as a customer-scoped search. The table rows and the row count both
 * run through permissionService.asSystem and add the same customer/reseller filter to the caller's
 * search fields, so paging and totals cover one set of orders. The customers, the sort settings
 * and both services are inherited from the customer-search base class.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.SearchUtils;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.crm.ui.AbstractCustomerSearch;
import com.elvevik.utils.ObjectUtils;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "order-search")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "help", "i18n" })
public class OrderSearch extends AbstractCustomerSearch {

	@Override
	public String getUri() {
		return "order-search";
	}

	public String getResourceKey() {
		return "orders";
	}

	@Override
	protected Collection<AbstractObject> generateTable(ObjectTemplate template, Integer start, Integer length, SearchField... fields) {
		// An order matches when its customer is in the scoped customers and it has no reseller, or
		// when its reseller is in that set. For example, a reseller sees the orders it resold, but
		// a customer does not see its own order if that order went through a reseller outside the
		// set.
		return permissionService.asSystem(() ->
			objectService.tableObjects(
					template.getResourceKey(), 
					start, 
					length, 
					sortColumn,
					sortOrder,
					SearchUtils.combine(fields, 
							SearchField.or(
									SearchField.and(
											SearchField.in("customer.uuid", ObjectUtils.entityToUUIDCollection(customers)),
											SearchField.eq("reseller", null)
									),
									SearchField.in("reseller.uuid", ObjectUtils.entityToUUIDCollection(customers))
							)
					)
			)
		);
	}

	@Override
	protected long generateCount(ObjectTemplate template, SearchField... fields) {
		// Keep this filter identical to the one in generateTable, or the page count and the rows
		// shown will disagree.
		return permissionService.asSystem(() ->
			objectService.countObjects(
					template.getCollectionKey(),
					SearchUtils.combine(fields, 
							SearchField.or(
									SearchField.and(
											SearchField.in("customer.uuid", ObjectUtils.entityToUUIDCollection(customers)),
											SearchField.eq("reseller", null)
									),
									SearchField.in("reseller.uuid", ObjectUtils.entityToUUIDCollection(customers))
							)
					)
			)
		);
	}
}
