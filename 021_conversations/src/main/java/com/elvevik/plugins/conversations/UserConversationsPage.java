/*
 * Customer-facing conversation search built on CustomerSearch. Table rows and the count apply the
 * same extra filter: the current user is the requestor, or, when the inherited customers
 * collection is non-null, the conversation's customer is one of them. Both queries run inside
 * permissionService.asSystem with the caller's search fields combined in.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.SearchUtils;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.crm.ui.CustomerSearch;
import com.elvevik.utils.ObjectUtils;

import java.util.Collection;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
@RequestPage(path = { "user-conversations" })
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "help", "i18n" })
public class UserConversationsPage extends CustomerSearch {

	@Override
	public String getUri() {
		return "user-conversations";
	}

	@Override
	public String getResourceKey() {
		return "conversations";
	}
	
	@SuppressWarnings("unchecked")
	protected Collection<AbstractObject> generateTable(ObjectTemplate template, Integer start, Integer length, SearchField... fields) {
		// The current user is read before entering asSystem and captured by the lambda.
		var user = getCurrentUser();
		return (Collection<AbstractObject>) permissionService.asSystem(() -> {
			// A non-null but empty customers collection still takes this OR branch, where the
			// requestor match is the only one that can succeed.
			if (Objects.nonNull(customers)) {
				return objectService.tableObjects(template.getResourceKey(), start, length, sortColumn, sortOrder,
						SearchUtils.combine(fields, 
								SearchField.or(
										SearchField.in("customer.uuid", ObjectUtils.entityToUUIDCollection(customers)),
										SearchField.eq("requestor.uuid", user.getUuid()))));
			} else {
				return objectService.tableObjects(template.getResourceKey(), start, length, sortColumn, sortOrder,
						SearchUtils.combine(fields, SearchField.eq("requestor.uuid", user.getUuid())));
			}
		});
	}
	
	// Must keep the same filter as generateTable so the count matches the rows. Note that it
	// passes template.getCollectionKey() where generateTable passes getResourceKey().
	protected long generateCount(ObjectTemplate template, SearchField... fields) {
		var user = getCurrentUser();
		// asSystem returns an untyped result, which is cast to Long and then unboxed to the long
		// return value.
		return (Long) permissionService.asSystem(() -> { 
			if (Objects.nonNull(customers)) {
				return objectService.countObjects(template.getCollectionKey(),
						SearchUtils.combine(fields, 
								SearchField.or(
										SearchField.in("customer.uuid", ObjectUtils.entityToUUIDCollection(customers)),
										SearchField.eq("requestor.uuid", user.getUuid()))));
			} else {
				return objectService.countObjects(template.getCollectionKey(),
						SearchUtils.combine(fields, SearchField.eq("requestor.uuid", user.getUuid())));
			}
		});
	}

}
