/*
 * Serves an AI-assisted search page for one resource key, turning free text and a saved filter
 * into database search fields. processSearch picks the filter (form value, then session, then the
 * filter flagged default) and renders the filter dropdown. It then asks AISearchFilterService for
 * SearchResults and caches the text, the filter UUID and each result in the HTTP session under
 * names of the form "<resourceKey>.<constant>". generateSearchFields later reads those entries,
 * converts each SearchResults through generateResults and createSearchField using the template's
 * field types, and caches the combined array. Any change or clearing of the text or the filter
 * drops that combined cache so it is rebuilt.
 */
package com.elvevik.plugins.ai.search;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.template.FieldTemplate;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.ui.FormProcessor;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.pages.objects.BaseSearchForm;
import com.elvevik.api.ui.pages.objects.BaseSearchPage;
import com.elvevik.api.ui.renderers.form.DropdownFormInput;
import com.elvevik.utils.Utils;

import jakarta.servlet.http.Cookie;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "ai-search/{resourceKey}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "help", "i18n" })
@LicensedFeature(group = FeatureGroup.PROFESSIONAL, value = AISearchPage.AI_SEARCH_FEATURE)
public class AISearchPage extends BaseSearchPage<AISearchPage.AISearchForm> implements FormProcessor<AISearchPage.AISearchForm> {

	static Logger log = LoggerFactory.getLogger(AISearchPage.class);
	
	// Suffixes for session attribute names; each is prefixed with the resource key and a dot, so
	// caches for different resources do not collide.
	public static final String CACHED_FILTER_RESULTS = "cachedFilterResults";
	public static final String CACHED_FILTER_UUID = "cachedFilterUUID";
	public static final String CACHED_SEARCH_VALUE = "cachedSearchValue";
	public static final String CACHED_SEARCH_RESULTS = "cachedSearchResults";
	public static final String CACHED_COMBINED_RESULTS = "cachedCombinedResults";
	// Feature name referenced by the licensing annotation on this class.
	public static final String AI_SEARCH_FEATURE = "aiSearch";
	
	// Derived from the simple class name, giving AISearchPage.js; the HTML resource below follows
	// the same rule.
	@Override
	public final String getJsResource() {
		return String.format("%s.js", AISearchPage.class.getSimpleName());
	}

	@Override
	public final String getHtmlResource() {
		return String.format("%s.html", AISearchPage.class.getSimpleName());
	}

	@Override
	public final Class<?> getResourceClass() {
		return AISearchPage.class;
	}
	
	@Autowired
	private AISearchFilterService filterService;

	@Override
	public String getUri() {
		return "ai-search";
	}

	// Handles rendering without a form submission by replaying the session's cached text and
	// filter through processSearch. When both are cached they compare equal to themselves, so
	// stored results are reused instead of calling the service again.
	@Override
	protected void doGenerateTemplateContent(Document document) throws IOException {

		processSearch(document,
				(String) Request.get().getSession().getAttribute(String.format("%s.%s", resourceKey, CACHED_SEARCH_VALUE)),
				(String) Request.get().getSession().getAttribute(String.format("%s.%s", resourceKey, CACHED_FILTER_UUID)));

		// Runs after processSearch so the session already holds the current results when the
		// superclass builds the page.
		super.doGenerateTemplateContent(document);

		// Remember on the plain search page that the user switched to AI search
		var c = new Cookie(String.format("%s-switched", getResourceKey()), Boolean.TRUE.toString());
		// Integer.MAX_VALUE seconds keeps the cookie for as long as the browser allows; HttpOnly
		// hides it from scripts and Secure restricts it to HTTPS.
		c.setMaxAge(Integer.MAX_VALUE);
		c.setDomain(Request.get().getServerName());
		c.setSecure(true);
		c.setHttpOnly(true);
		// The path scopes the cookie to the plain search page for this resource, where
		// SearchPageExtender reads it to redirect back here.
		c.setPath("/app/ui/search/" + getResourceKey());
		Request.response().addCookie(c);
	}

	// A submitted form supplies the text and filter directly, and processSearch compares them
	// against the session cache before the superclass handles the form.
	@Override
	public final boolean processForm(Document document, AISearchForm form) throws IOException {
		processSearch(document, form.getSearchValue(), form.getFilterUUID());
		return super.processForm(document, form);
	}

	// Updates the session caches for one request so generateSearchFields can read them. The text
	// and the filter each follow the same rule. A blank value clears its own cache and the
	// combined one. A new value regenerates and stores its results. A value equal to the cached
	// one reuses the stored results.
	private void processSearch(Document document, String searchValue, String selectedFilter) throws IOException {

		// Read before anything is written, so the comparisons below see the previous request's
		// values.
		var cachedFilterValue = (String) Request.get().getSession().getAttribute(String.format("%s.%s", resourceKey, CACHED_FILTER_UUID));
		var cachedSearchValue = (String) Request.get().getSession().getAttribute(String.format("%s.%s", resourceKey, CACHED_SEARCH_VALUE));
		SearchResults filterResults;
		SearchResults searchValueResults;

		// The filter dropdown only appears when at least one filter is stored for this resource
		// key; otherwise selectedFilter stays as passed in.
		var values = filterService.collection(SearchField.eq("searchKey", getResourceKey()));
		if (!values.isEmpty()) {

			// If several filters are flagged default, findAny may return any one of them.
			var defaultFilterOpt = values.stream().filter(AISearchFilter::getDefaultSearch).findAny();
			
			// Precedence is the explicit form value, then the cached UUID, then the default
			// filter. If none applies, selectedFilter stays blank and the filter cache is cleared
			// below.
			if(StringUtils.isBlank(selectedFilter)) {
				
				if(StringUtils.isNotBlank(cachedFilterValue)) {
					selectedFilter = cachedFilterValue;
				} else if(defaultFilterOpt.isPresent()) {
					selectedFilter = defaultFilterOpt.get().getUuid();
				}
			}
			
			var dropdown = new DropdownFormInput("filterUUID", "filterUUID", "aiSearchFilters");
			dropdown.disableDecoration();
			dropdown.renderInput(document.selectFirst("#filter"), selectedFilter, false, "form-control");
			
			
			// A blank option is offered only when no default exists, so the user can run the text
			// search without a filter.
			if(defaultFilterOpt.isEmpty()) {
				dropdown.addInputValue("", "<No Filter>");
			}
			dropdown.renderCollectionValues(values, selectedFilter);
		}

		// Echoes the text back into the input, using an empty string for null.
		document.selectFirst("#searchValue").val(StringUtils.defaultString(searchValue));

		if (StringUtils.isBlank(searchValue)) {
			searchValueResults = null;
			Request.get().getSession().removeAttribute(String.format("%s.%s", resourceKey, CACHED_SEARCH_RESULTS));
			Request.get().getSession().removeAttribute(String.format("%s.%s", resourceKey, CACHED_SEARCH_VALUE));
			Request.get().getSession().removeAttribute(String.format("%s.%s", resourceKey, CACHED_COMBINED_RESULTS));
		} else {
			// Regeneration happens only when the text differs from the cached text, so repeated
			// renders with the same text skip the service.
			if (!searchValue.equals(cachedSearchValue)) {
				Request.get().getSession().removeAttribute(String.format("%s.%s", resourceKey, CACHED_SEARCH_RESULTS));
				Request.get().getSession().removeAttribute(String.format("%s.%s", resourceKey, CACHED_COMBINED_RESULTS));
				// The text and the page template go to generateSearchJson, and its output goes to
				// generateSearchFilter to produce the results.
				searchValueResults = filterService.generateSearchFilter(filterService.generateSearchJson(searchValue, template));
				Request.get().getSession().setAttribute(String.format("%s.%s", resourceKey, CACHED_SEARCH_VALUE), searchValue);
				Request.get().getSession().setAttribute(String.format("%s.%s", resourceKey, CACHED_SEARCH_RESULTS), searchValueResults);
			} else {
				searchValueResults = (SearchResults) Request.get().getSession().getAttribute(String.format("%s.%s", resourceKey, CACHED_SEARCH_RESULTS));
			}
		}
		
		if (StringUtils.isBlank(selectedFilter)) {
			filterResults = null;
			Request.get().getSession().removeAttribute(String.format("%s.%s", resourceKey, CACHED_FILTER_UUID));
			Request.get().getSession().removeAttribute(String.format("%s.%s", resourceKey, CACHED_FILTER_RESULTS));
			Request.get().getSession().removeAttribute(String.format("%s.%s", resourceKey, CACHED_COMBINED_RESULTS));
		} else {
			// A changed UUID loads that filter's results; the combined cache is dropped so
			// generateSearchFields rebuilds it with the new filter.
			if (!selectedFilter.equals(cachedFilterValue)) {
				Request.get().getSession().removeAttribute(String.format("%s.%s", resourceKey, CACHED_FILTER_RESULTS));
				Request.get().getSession().removeAttribute(String.format("%s.%s", resourceKey, CACHED_COMBINED_RESULTS));
				filterResults = filterService.generateSearchFilter(selectedFilter);
				Request.get().getSession().setAttribute(String.format("%s.%s", resourceKey, CACHED_FILTER_UUID), selectedFilter);
				Request.get().getSession().setAttribute(String.format("%s.%s", resourceKey, CACHED_FILTER_RESULTS), filterResults);
			} else {
				filterResults = (SearchResults) Request.get().getSession().getAttribute(String.format("%s.%s", resourceKey, CACHED_FILTER_RESULTS));
			}
		}
		
	}

	// Builds the page's search criteria from the session state written by processSearch, returning
	// the cached combined array whenever one is present.
	@Override
	protected SearchField[] generateSearchFields(Document document) throws IOException {
		
		SearchField[] combinedResults = (SearchField[]) Request.get().getSession().getAttribute(String.format("%s.%s", resourceKey, CACHED_COMBINED_RESULTS));
		if(Objects.nonNull(combinedResults)) {
			return combinedResults;
		}
		
		SearchField[] filterFields = null;
		SearchField[] searchValueFields = null;
		var filterResults = (SearchResults) Request.get().getSession().getAttribute(String.format("%s.%s", resourceKey, CACHED_FILTER_RESULTS));
		var searchValueResults = (SearchResults) Request.get().getSession().getAttribute(String.format("%s.%s", resourceKey, CACHED_SEARCH_RESULTS));
		
		// A result whose groups are null contributes nothing, exactly as if it were absent.
		if (Objects.nonNull(filterResults) && Objects.nonNull(filterResults.getGroups())) {
			filterFields = generateResults(filterResults);
		}
		if (Objects.nonNull(searchValueResults) && Objects.nonNull(searchValueResults.getGroups())) {
			searchValueFields = generateResults(searchValueResults);
		}

		// When both are present, each side becomes one AND field and the page gets two top-level
		// fields. For example, filter fields [a] and text fields [b, c] give [AND(a), AND(b, c)].
		if (filterFields != null && searchValueFields != null) {
			combinedResults = new SearchField[2];
			combinedResults[0] = new SearchField(SearchField.Type.AND, filterFields);
			combinedResults[1] = new SearchField(SearchField.Type.AND, searchValueFields);
		} else if (filterFields != null) {
			combinedResults= filterFields;
		} else if (searchValueFields != null) {
			combinedResults =  searchValueFields;
		} else {
			// With nothing to apply the result is an empty array, which is cached too, so later
			// calls skip the rebuild until processSearch clears it.
			combinedResults = new SearchField[0];
		}
		
		Request.get().getSession().setAttribute(String.format("%s.%s", resourceKey, CACHED_COMBINED_RESULTS), combinedResults);
		
		return combinedResults;
	}

	// Produces one SearchField per group, joining that group's column fields with the group's own
	// operation.
	private SearchField[] generateResults(SearchResults search) {
		var results = new ArrayList<>();

		for (var group : search.getGroups()) {

			var fields = new ArrayList<>();
			for (var column : group.getFields()) {
				fields.add(createSearchField(template, column));
			}

			results.add(new SearchField(group.getOperation(), fields.toArray(new SearchField[0])));

		}

		// OR results wrap all groups into a single root field
		if (search.getType() == SearchField.Type.OR) {
			// For example, groups g1 and g2 under type OR become the single element OR(g1, g2);
			// for any other type the group fields are returned side by side.
			var root = new SearchField(SearchField.Type.OR, results.toArray(new SearchField[0]));
			results.clear();
			results.add(root);
		}

		return results.toArray(new SearchField[0]);
	}

	// Maps one column to a SearchField, converting its string values to the Java type that the
	// template field declares. Parse errors from the number and date conversions propagate to the
	// caller.
	private SearchField createSearchField(ObjectTemplate template, SearchColumn column) {

		var field = template.getField(column.getSearchField());
		var searchValues = column.getSearchValue();
		var convertedValues = new Object[searchValues.length];
		
		switch(field.getFieldType()) {
		case OBJECT_REFERENCE:
			
			// Object references use only the first value: a UUID matches the referenced object's
			// uuid property and any other text its name, so a column owner becomes owner.uuid or
			// owner.name.
			if(Utils.isUUID(column.getSearchValue()[0])) {
				return new SearchField(column.getType(), column.getSearchField() + ".uuid", column.getSearchValue()[0]);
			}

			return new SearchField(column.getType(), column.getSearchField() + ".name", column.getSearchValue()[0]);

		case BOOL:
			for (var i = 0; i < searchValues.length; i++) {
				// Any text other than "true", ignoring case, becomes false.
				convertedValues[i] = Boolean.parseBoolean(searchValues[i]);
			}
			break;
		case DATE:
		case TIMESTAMP:
			for (var i = 0; i < searchValues.length; i++) {
				// Numeric text is taken as epoch milliseconds, so "0" is the epoch start; any
				// other text must be an ISO-8601 instant that Instant.parse accepts.
				if(NumberUtils.isCreatable(searchValues[i])) {
					convertedValues[i] = new Date(Long.parseLong(searchValues[i]));
				} else {
					convertedValues[i] = Date.from(Instant.parse(searchValues[i]));					
				}
				log.info("REMOVEME: Date field value is {}", Utils.formatDateTime((Date)convertedValues[i]));
			}
			break;
		case DECIMAL:

			for (var i = 0; i < searchValues.length; i++) {
				convertedValues[i] = Double.parseDouble(searchValues[i]);
			}
			break;
		case INTEGER:

			for (var i = 0; i < searchValues.length; i++) {
				convertedValues[i] = Integer.parseInt(searchValues[i]);
			}
			break;
		case LONG:

			for (var i = 0; i < searchValues.length; i++) {
				convertedValues[i] = Long.parseLong(searchValues[i]);
			}
			break;
		// All other field types keep their string values unchanged.
		default:
			for (var i = 0; i < searchValues.length; i++) {
				convertedValues[i] = searchValues[i];
			}
			break;
		}
		
		// The converted values keep the column's order and count.
		return new SearchField(column.getType(), column.getSearchField(),  convertedValues);
	}

	// Form values bound from the request; filterUUID matches the name of the dropdown rendered in
	// processSearch.
	interface AISearchForm extends BaseSearchForm {
		String getSearchValue();
		String getFilterUUID();
	}

	@Override
	public FieldView getScope() {
		return FieldView.TABLE;
	}

	@Override
	public Class<AISearchForm> getFormClass() {
		return AISearchForm.class;
	}
}
