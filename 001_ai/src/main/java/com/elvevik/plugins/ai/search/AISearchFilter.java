/*
 * Persistent, UUID-keyed named entity holding a natural-language search prompt, the JSON search
 * filter generated from it and the resource key of the collection it searches. The class
 * annotations register it as an object type with default table columns and its service bean. They
 * also add two menu entries: a top-level one and a child gated on read permission, linked by the
 * parent UUID. A filter with defaultSearch set is meant to be the only default for its search key;
 * the service clears the flag on the others after a save.
 */
package com.elvevik.plugins.ai.search;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.ui.menu.PageMenus;

@ObjectDefinition(resourceKey="aiSearchFilters")
@TableView(defaultColumns= {"name","searchKey","prompt"})
@ObjectServiceBean(bean=AISearchFilterService.class)
@PageMenus({
	// The uuid here is the value the second entry's parent refers to, so the two must change
	// together.
	@PageMenu(
			i18n = "intelligence.name", 
			uuid="23602f56-3310-4a0d-badb-a2e4874f3915", 
			weight=99999,
			icon="fa-magic-wand-sparkles"
	),
	@PageMenu(
			i18n = "aiSearchFilters.names", 
			parent="23602f56-3310-4a0d-badb-a2e4874f3915",
			weight=1,
			withPermission = "aiSearchFilters.read",
			icon = "fa-magnifying-glass"
	)
})
@GenerateEventTemplates
public class AISearchFilter extends NamedUUIDEntity {

	public static final String RESOURCE_KEY = "aiSearchFilters";

	private static final long serialVersionUID = 8562998592403643647L;

	// The BOOL field defaults to false both in the annotation and in the initializer.
	@ObjectField(type = FieldType.BOOL, defaultValue = "false")
	Boolean defaultSearch = false;
	
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@ObjectField(type = FieldType.TEXT_AREA, view = "promptView")
	String prompt;
	
	// Holds generated JSON that may still contain date and user tokens; they are resolved only
	// when the service parses it.
	@ObjectField(type = FieldType.TEXT_AREA, view = "jsonView", renderer = FieldRenderer.JAVA_EDITOR)
	String json;
	
	// Resource key of the target object template, used by the service to look that template up.
	@ObjectField(type = FieldType.TEXT, view = "resourceView")
	String searchKey;

	// Sets the fields one by one; defaultSearch is not a parameter and stays false.
	public static AISearchFilter from(String uuid, String name, String prompt, String json, boolean system, String searchKey) {
		AISearchFilter filter = new AISearchFilter();
		filter.setUuid(uuid);
		filter.setName(name);
		filter.setPrompt(prompt);
		filter.setJson(json);
		filter.setSystem(system);
		filter.setSearchKey(searchKey);
		return filter;

	}

	public Boolean getDefaultSearch() {
		return defaultSearch;
	}

	public void setDefaultSearch(Boolean defaultSearch) {
		this.defaultSearch = defaultSearch;
	}
	
	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getSearchKey() {
		return searchKey;
	}

	public void setSearchKey(String searchType) {
		this.searchKey = searchType;
	}

}
