/*
 * Lists and counts customers for the signed-in CRM user from the inherited customers collection.
 * Each query runs under system permissions but is narrowed to the uuids in that collection, so
 * access comes from that filter alone. With no collection, the table is empty and the count zero.
 */
package com.elvevik.plugins.crm.ui;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.SearchUtils;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.utils.ObjectUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * The customers related to the signed-in CRM user.
 */
@Component
@RequestPage(path = "customer-search/**")
public class CustomerSearch extends AbstractCustomerSearch {

	@Override
	public String getUri() {
		return "customer-search";
	}

	@Override
	public String getResourceKey() {
		return Customer.RESOURCE_KEY;
	}

	@Override
	protected Collection<AbstractObject> generateTable(ObjectTemplate template, Integer start, Integer length,
			SearchField... fields) {
		if(Objects.isNull(customers)) {
			return Collections.emptyList();
		}
		return permissionService.asSystem(() -> objectService.tableObjects(template.getResourceKey(), start, length,
				sortColumn, sortOrder, related(fields)));
	}

	@Override
	protected long generateCount(ObjectTemplate template, SearchField... fields) {
		if(Objects.isNull(customers)) {
			return 0L;
		}
		return permissionService.asSystem(() -> objectService.countObjects(template.getCollectionKey(), related(fields)));
	}

	/**
	 * The caller's fields are combined with a uuid-in filter, so a name search for a user related
	 * to customers A and B only searches within A and B.
	 */
	private SearchField[] related(SearchField... fields) {
		return SearchUtils.combine(fields, SearchField.in("uuid", ObjectUtils.entityToUUIDCollection(customers)));
	}
}
