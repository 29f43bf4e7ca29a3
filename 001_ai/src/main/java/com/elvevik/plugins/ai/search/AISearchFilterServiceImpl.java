/*
 * Spring service that stores AISearchFilter objects and turns prompts into structured search
 * criteria. Before each save, the filter's prompt is sent to the AI service along with a
 * description of the target template's searchable fields and operators, under a fixed JSON schema,
 * and the reply is stored as the filter's JSON. generateSearchFilter takes either a filter UUID or
 * raw JSON. For a UUID it regenerates and saves the filter when its stored JSON is blank. It then
 * replaces date and current-user tokens and reads the result into SearchResults with Jackson.
 * After saving a default filter, it clears the default flag on other filters that share its search
 * key.
 */
package com.elvevik.plugins.ai.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.elvevik.api.app.I18N;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.template.FieldTemplate;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TemplateService;
import com.elvevik.plugins.ai.AIContent;
import com.elvevik.plugins.ai.AIContext;
import com.elvevik.plugins.ai.AIContextService;
import com.elvevik.plugins.ai.AISchema;
import com.elvevik.plugins.ai.AISchemaType;
import com.elvevik.plugins.ai.AIService;
import com.elvevik.utils.Utils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AISearchFilterServiceImpl extends AbstractUUIDObjectServceImpl<AISearchFilter>
		implements AISearchFilterService {

	/**
	 * The tokens are passed to replaceAll as regular expressions; they hold only letters and
	 * underscores, so they match literally.
	 */
	public static final String CURRENT_USER_UUID_TOKEN = "_CURRENT_USER_UUID_";
	public static final String TODAY_TOKEN = "_TODAY_";
	public static final String YESTERDAY_TOKEN = "_YESTERDAY_";
	public static final String TOMORROW_TOKEN = "_TOMORROW_";
	public static final String LAST_WEEK = "_LASTWEEK_";
	public static final String LAST_MONTH = "_LASTMONTH_";
	public static final String LAST_YEAR = "_LASTYEAR_";
	public static final String THIS_WEEK = "_THISWEEK_";
	public static final String THIS_MONTH = "_THISMONTH_";
	public static final String THIS_YEAR = "_THISYEAR_";

	private static Logger log = LoggerFactory.getLogger(AISearchFilterServiceImpl.class);


	@Autowired
	private AIContextService contextService;
	
	@Autowired
	private TemplateService templateService;

	@Autowired
	private AIService aiService;

	@SuppressWarnings("unchecked")
	@Override
	protected Class<AISearchFilter> getResourceClass() {
		return (Class<AISearchFilter>) AISearchFilter.class;
	}

	@Override
	protected void beforeSave(AISearchFilter filter) {
		// Every save regenerates the JSON through an AI call and parses it, so unparseable output
		// throws IllegalStateException from here.
		updateFilter(filter);
	}

	@Override
	protected void afterSave(AISearchFilter filter) {
		// Only one filter per search key may be the default
		if(filter.getDefaultSearch()) {
			// Scans every stored filter; each other default with the same search key is unset and
			// saved.
			for(AISearchFilter other : allObjects()) {
				if(filter.getSearchKey().equals(other.getSearchKey()) && !filter.equals(other) && other.getDefaultSearch()) {
					other.setDefaultSearch(false);
					saveOrUpdate(other);
				}
			}
		}
	}

	@Override
	public SearchResults generateSearchFilter(String val) {

		// A UUID selects a stored filter; any other input is parsed as filter JSON itself.
		if(Utils.isUUID(val)) {
			AISearchFilter filter = getObjectByUUID(val);
			// Blank JSON is regenerated and persisted first, so later calls reuse it.
			if(StringUtils.isBlank(filter.getJson())) {
				updateFilter(filter);
				saveOrUpdate(filter);
			}
			return generate(filter.getJson());
		} else {
			return generate(val);
		}
	}

	private AISearchFilter updateFilter(AISearchFilter filter) {
		// The template comes from the filter's searchKey, so the key must name a template the
		// TemplateService knows.
		String json = generateSearchJson(filter, templateService.get(filter.getSearchKey()));
		filter.setJson(json);
		// Parsing here validates the JSON with tokens resolved, while the filter keeps the
		// unresolved text, so relative dates are recomputed on each later use.
		SearchResults results = generate(filter.getJson());
		if(StringUtils.isNotBlank(results.getExpires())) {
			// Instant.parse accepts only ISO-8601 instant text; any other expires value throws
			// DateTimeParseException.
			Instant expires = Instant.parse(results.getExpires());
			if(!expires.isAfter(Instant.now()) && !results.isTemporary()) {
				results.setTemporary(true);
			}
		}
		filter.setJson(json);
		return filter;
	}

	private SearchResults generate(String json) {

		try {

			ObjectMapper m = new ObjectMapper();

			// Tokens are replaced in the raw text before parsing, so they may sit inside JSON
			// strings.
			return m.readValue(processReplacements(json), SearchResults.class);

		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Cannot generate search results from JSON", e);
		}
	}

	// Substitutes date and user tokens in the JSON with concrete values
	private String processReplacements(String json) {
		// The function forms DAYS(n), MONTHS(n) and YEARS(n) are replaced first, then the fixed
		// tokens, then the user UUID.
		json = processDays(json);
		json = processMonths(json);
		json = processYears(json);
		// Values are written with Instant.toString, giving ISO-8601 UTC text.
		json = json.replaceAll(TODAY_TOKEN, Instant.ofEpochMilli(Utils.today().getTime()).toString());
		json = json.replaceAll(YESTERDAY_TOKEN, Instant.ofEpochMilli(Utils.yesterday().getTime()).toString());
		json = json.replaceAll(TOMORROW_TOKEN, Instant.ofEpochMilli(Utils.tomorrow().getTime()).toString());
		json = json.replaceAll(THIS_MONTH, Instant.ofEpochMilli(Utils.thisMonth().getTime()).toString());
		json = json.replaceAll(THIS_WEEK, Instant.ofEpochMilli(Utils.thisWeek().getTime()).toString());
		json = json.replaceAll(THIS_YEAR, Instant.ofEpochMilli(Utils.thisYear().getTime()).toString());
		json = json.replaceAll(LAST_MONTH, Instant.ofEpochMilli(Utils.lastMonth().getTime()).toString());
		json = json.replaceAll(LAST_WEEK, Instant.ofEpochMilli(Utils.lastWeek().getTime()).toString());
		json = json.replaceAll(LAST_YEAR, Instant.ofEpochMilli(Utils.lastYear().getTime()).toString());
		return json.replaceAll(CURRENT_USER_UUID_TOKEN, getCurrentUser().getUuid());
	}

	// Replaces DAYS(n) with the instant n days from today
	private String processDays(String json) {
		// Matches text such as DAYS(3) or DAYS(-3), with group 1 the signed count; a count beyond
		// int range makes parseInt throw NumberFormatException.
		Pattern pattern = Pattern.compile("DAYS\\((-?\\d+)\\)");
		Matcher matcher = pattern.matcher(json);

		while (matcher.find()) {
		    int number = Integer.parseInt(matcher.group(1));
		    Instant i = Instant.ofEpochMilli(DateUtils.addDays(Utils.today(), number).getTime());
		    // The matcher scans the original string, while String.replace swaps every literal copy
		    // of the match. A repeated DAYS(3) is therefore handled by its first find, and later
		    // finds of it do nothing.
		    json = json.replace(matcher.group(), i.toString());
		}
		return json;
	}

	// Replaces MONTHS(n) with the instant n months from today
	private String processMonths(String json) {
		Pattern pattern = Pattern.compile("MONTHS\\((-?\\d+)\\)");
		Matcher matcher = pattern.matcher(json);

		while (matcher.find()) {
		    int number = Integer.parseInt(matcher.group(1));
		    // Calendar arithmetic clamps the day, so the 31st plus one month lands on the last day
		    // of a shorter month.
		    Instant i = Instant.ofEpochMilli(DateUtils.addMonths(Utils.today(), number).getTime());
		    json = json.replace(matcher.group(), i.toString());
		}
		return json;
	}

	// Replaces YEARS(n) with the instant n years from today
	private String processYears(String json) {
		Pattern pattern = Pattern.compile("YEARS\\((-?\\d+)\\)");
		Matcher matcher = pattern.matcher(json);

		while (matcher.find()) {
		    int number = Integer.parseInt(matcher.group(1));
		    // A 29 February base moves to 28 February in a non-leap target year.
		    Instant i = Instant.ofEpochMilli(DateUtils.addYears(Utils.today(), number).getTime());
		    json = json.replace(matcher.group(), i.toString());
		}
		return json;
	}

	@Override
	public String generateSearchJson(AISearchFilter filter, ObjectTemplate template) {
		// Only the prompt is used; the filter's other fields do not affect generation.
		return generateSearchJson(filter.getPrompt(), template);
	}

	/**
	 * Shape of one condition: field key, operator type and a string array of values, all three
	 * required.
	 */
	private static final AISchema searchFieldSchema = AISchema.builder()
		.type(AISchemaType.OBJECT)
		.properties(
				ImmutableMap.of(
						"searchField", AISchema.builder().type(AISchemaType.STRING).build(),
						"type", AISchema.builder().type(AISchemaType.STRING).build(),
						"searchValue", AISchema.builder().type(AISchemaType.ARRAY).items(AISchema.builder().type(AISchemaType.STRING).build()).build()
				)
			)
		.required(Arrays.asList("searchField", "searchValue", "type")).build();

	/**
	 * A group requires operation and fields; its type is optional.
	 */
	private static final AISchema groupSchema = AISchema.builder()
		.type(AISchemaType.OBJECT)
		.properties(
				ImmutableMap.of(
						"operation", AISchema.builder().type(AISchemaType.STRING).build(),
						"type", AISchema.builder().type(AISchemaType.STRING).build(),
						"fields", AISchema.builder().type(AISchemaType.ARRAY).items(searchFieldSchema).build()
				)
			)
		.required(Arrays.asList("operation", "fields")).build();

	/**
	 * The root schema lists no required properties; generate later reads the JSON it constrains
	 * into SearchResults.
	 */
	private static final AISchema searchSchema = AISchema.builder()
		.type(AISchemaType.OBJECT)
		.properties(
				ImmutableMap.of(
						"expires", AISchema.builder().type(AISchemaType.STRING).build(),
						"type", AISchema.builder().type(AISchemaType.STRING).build(),
						"temporary", AISchema.builder().type(AISchemaType.BOOLEAN).build(),
						"groups", AISchema.builder().type(AISchemaType.ARRAY).items(groupSchema).build()
				)
			)
		.build();

	@Override
	public String generateSearchJson(String prompt, ObjectTemplate template) {

		List<AIContent> c = new ArrayList<>();
		c.add(AIContent.fromText(generatePrompt(prompt, template)));
		// The AI context is looked up by a fixed UUID, so that context object must exist for
		// generation to work.
		AIContext context = contextService.getObjectByUUID("b062e510-e3c9-47d2-a224-5b9540c3d647");

		String json = aiService.generateJsonResponse(context, c, searchSchema);
		log.info("Generated an AI search query for {}", prompt);
		// The full generated JSON is logged at info level.
		log.info(json);
		return json;
	}

	/**
	 * Builds a prompt from the collection's localized singular and plural names, the operator
	 * table, grouping rules and one row per searchable field. It ends with the current UTC time,
	 * which gives the model a reference for relative dates, followed by the user input. For
	 * example, a searchable TEXT field with key email yields the row "email | <email.name text> |
	 * <email.desc text> | TEXT".
	 */
	private String generatePrompt(String search, ObjectTemplate template) {
		StringBuilder builder = new StringBuilder();
		builder.append("The collection being search is called ");
		builder.append(I18N.getResource(template.getBundle(), String.format("%s.names", template.getResourceKey())));
		builder.append(" or ");
		builder.append(I18N.getResource(template.getBundle(), String.format("%s.name", template.getResourceKey())));
		builder.append("\n\n");
		builder.append("The following table shows the comparision operators are available. Return the appropriate Type from the table based on the users input.\n\n");
		builder.append("Operator Description | Type\n");
		builder.append("The field is equal to | EQUALS\n");
		builder.append("The field is like | LIKE\n");
		builder.append("The field value is in the list provided | IN\n");
		builder.append("The field is greater than | GT\n");
		builder.append("The field is less than | LT\n");
		builder.append("The field is greater than or equal to | GTE\n");
		builder.append("The field is less than or equal to | LTE\n");
		builder.append("The field is not equal to | NOT\n\n");
		builder.append("The table below represents the searchable fields that are available. Select appropriate Field value, search value and search operators based on the users input.\n\n");
		builder.append("Fields are grouped into arrays of the group schema. If the condition requires all Fields to match, use the operation AND. This is the default. "
				+ "If one or more Fields only need to match, place these in a group object with the operation set "
				+ "to \"OR\". The searchField value must be returned as the exact value that appears in the Field column in the table below.\n\n");
		builder.append("If there are more than one group in the search and the search requires all groups to match then set the type field on the root schema to AND or if only a single group needs to match, set it to OR.\n\n");
		builder.append("If there are no fields in the search, return a zero sized array in the groups field\n\n");
		builder.append("Field | Name | Description | Data Type\n");
		for(FieldTemplate field : template.getFields()) {
			if(field.isSearchable()) {
				// The raw resource key is emitted because the prompt asks the model to return
				// searchField exactly as it appears in this column.
				builder.append(field.getResourceKey());
				builder.append(" | ");
				builder.append(I18N.getResource(template.getBundle(), String.format("%s.name", field.getResourceKey())));
				builder.append(" | ");
				builder.append(I18N.getResource(template.getBundle(), String.format("%s.desc", field.getResourceKey())));
				builder.append(" | ");
				builder.append(field.getFieldType().name());
				builder.append("\n");
			}
		}
		builder.append("\n");
		builder.append("Today's date and time in UTC is " + Instant.now().toString() + ".\n");
		builder.append("User input: ");
		builder.append(search);
		return builder.toString();
	}

}
