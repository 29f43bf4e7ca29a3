/*
 * Service contract for storing search filters, generating filter JSON from prompts with a
 * template's fields, and turning input into SearchResults.
 */
package com.elvevik.plugins.ai.search;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.template.ObjectTemplate;

public interface AISearchFilterService extends AbstractUUIDObjectService<AISearchFilter> {

	String generateSearchJson(AISearchFilter filter, ObjectTemplate template);

	String generateSearchJson(String prompt, ObjectTemplate template);

	SearchResults generateSearchFilter(String val);

}
