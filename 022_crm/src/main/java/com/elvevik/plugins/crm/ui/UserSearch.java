/*
 * Serves the user-search page, listing records only when their customer.uuid is among the current
 * CRM user's related customers. Both the table rows and the total count add that customer filter
 * to the submitted search fields. Both run inside permissionService.asSystem.
 */
package com.elvevik.plugins.crm.ui;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.SearchUtils;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.utils.ObjectUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
@RequestPage(path="user-search")
@PageDependencies(extensions = {
		"jquery",
		"bootstrap",
		"fontawesome",
		"elvevik-utils"
})
@PageProcessors(extensions = { "help", "i18n" })
public class UserSearch extends AbstractCustomerSearch {

	@Override
	public String getUri() {
		return "user-search";
	}

	@Override
	public String getResourceKey() {
		return "crmUsers";
	}

	@Override
	protected Collection<AbstractObject> generateTable(ObjectTemplate template, Integer start, Integer length,
			SearchField... fields) {
		
		// A null list means onCreate loaded nothing, so the page shows no rows instead of querying
		// without the customer filter.
		if(Objects.isNull(customers)) {
			return Collections.emptyList();
		}
		
		/* Restrict results to users belonging to the related customers */
		return permissionService.asSystem(() ->
			objectService.tableObjects(
				template.getResourceKey(),
				start, 
				length, 
				sortColumn, 
				sortOrder, 
				SearchUtils.combine(fields, SearchField.in("customer.uuid", ObjectUtils.entityToUUIDCollection(customers)))
			)
		);
	}

	@Override
	protected long generateCount(ObjectTemplate template, SearchField... fields) {
		
		// Mirrors the table guard, so the count reads zero when no customer list was loaded.
		if(Objects.isNull(customers)) {
			return 0L;
		}
		
		// Uses the same customer uuid filter but no paging or sorting.
		return permissionService.asSystem(() -> 
			objectService.countObjects(
				template.getCollectionKey(), 
				SearchUtils.combine(fields, SearchField.in("customer.uuid", ObjectUtils.entityToUUIDCollection(customers)))
			)
		);
	}

}
