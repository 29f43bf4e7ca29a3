/*
 * Serves the license-search page as a customer search whose table rows and total count are both
 * limited to licenses where the customer or the reseller is among the inherited customers
 * collection. The extra condition is ORed over the two UUID fields and combined with the caller's
 * criteria, and both queries run through permissionService.asSystem.
 */
package com.elvevik.plugins.licensing;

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
@RequestPage(path = "license-search")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "help", "i18n" })
public class LicenseSearch extends AbstractCustomerSearch {

	@Override
	public String getUri() {
		return "license-search";
	}

	@Override
	public String getResourceKey() {
		return "license";
	}
	
	@Override
	protected Collection<AbstractObject> generateTable(ObjectTemplate template, Integer start, Integer length, SearchField... criteria) {

		// The table query uses the template's resource key with the inherited sort column and
		// order, while the count uses the collection key; paging totals match the table only while
		// both keys select the same objects.
		return permissionService.asSystem(()-> {
			
			// The same UUID collection is tested against both customer and reseller, so a license
			// appears when either party is in it.
			return objectService.tableObjects(template.getResourceKey(), start, length, sortColumn, sortOrder, 
					SearchUtils.combine(criteria, SearchField.or(
							SearchField.in("customer.uuid", ObjectUtils.entityToUUIDCollection(customers)),
							SearchField.in("reseller.uuid", ObjectUtils.entityToUUIDCollection(customers))
					))							
			);
		});
	}

	@Override
	protected long generateCount(ObjectTemplate template, SearchField... criteria) {

		return permissionService.asSystem(()-> {
			
			// This builds the same customer-or-reseller restriction as the table query, so the
			// count reflects the rows that the table can page through.
			return objectService.countObjects(template.getCollectionKey(), 
					SearchUtils.combine(criteria, SearchField.or(
							SearchField.in("customer.uuid", ObjectUtils.entityToUUIDCollection(customers)),
							SearchField.in("reseller.uuid", ObjectUtils.entityToUUIDCollection(customers))
							))
			);
		});

	}

}
