/*
 * Persisted, named piece of context for AI generation, holding its text in data along with a
 * content type and the draft fields shown in the draft view. The annotations register it as a
 * managed object with a table, menu entry, views and a per-row authorize action, backed by
 * AIContextService. Two factories build instances in memory: temporary gives a random UUID that
 * also serves as the name and marks the instance temporary, while from fills every given value, as
 * AIServiceImpl does when it seeds the search context for each tenant.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.menu.PageMenu;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Any number of pieces of context that my be required to generate an AI response.
 */
@ObjectDefinition(
	resourceKey = "aiContext"
)
@TableView(
	defaultColumns = { "name", "draft" }
)
@TableAction(
	resourceKey = "authorize",
	bundle = "aiContext",
	icon = "fa-check",			
	url = "/app/ui/knowledge-authorize/{uuid}",
	target = TableAction.Target.ROW,
	filter = AuthorizeFilter.class
)
@ObjectServiceBean(bean=AIContextService.class)
@PageMenu(
	i18n = "aiContext.names",
	parent = "23602f56-3310-4a0d-badb-a2e4874f3915",
	icon = "fa-book-open",
	weight = 1,
	withPermission = "aiContext.read"
)
@GenerateEventTemplates
@ObjectViews({
	@ObjectViewDefinition(value =  "contentView", weight = 0),
	@ObjectViewDefinition(value =  "draft", weight = 10),
	@ObjectViewDefinition(value =  "attachments", weight = 20),
	@ObjectViewDefinition(value =  "cache", weight = 30)
})
public class AIContext extends NamedUUIDEntity {

	private static final long serialVersionUID = 3266051928366452010L;
	
	public final static String RESOURCE_KEY = "aiContext";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	// data is required and is the text that isLive checks; AIServiceImpl joins it with extra
	// request text.
	@ObjectField(type = FieldType.TEXT_AREA, view = "contentView")
	@Validator(type = ValidationType.REQUIRED)
	String data;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = "draft")
	String updatedDraft;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = "draft")
	String reasoning;
	
	@ObjectField(type = FieldType.BOOL, view = "draft")
	Boolean draft;
	
	@ObjectField(type = FieldType.TEXT, defaultValue = "text/plain", view = "contentView")
	@Validator(type = ValidationType.REQUIRED)
	String contentType;
	
	// Set only by the temporary factory; this class has no accessor or field annotation for it.
	boolean temporary;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getReasoning() {
		return reasoning;
	}

	public void setReasoning(String reasoning) {
		this.reasoning = reasoning;
	}

	public Boolean getDraft() {
		return draft;
	}

	public void setDraft(Boolean draft) {
		this.draft = draft;
	}
	
	// Live means data holds non-whitespace text, so a context that only has text in updatedDraft
	// is not live.
	public boolean isLive() {
		return StringUtils.isNotBlank(getData()); 
	}

	public String getUpdatedDraft() {
		return updatedDraft;
	}

	public void setUpdatedDraft(String updatedDraft) {
		this.updatedDraft = updatedDraft;
	}

	// The random UUID is copied into the name so that both are set, and system is false.
	public static AIContext temporary(String content, String contentType) {
		AIContext ctx = new AIContext();
		ctx.setUuid(UUID.randomUUID().toString());
		ctx.setName(ctx.getUuid());
		ctx.setData(content);
		ctx.setContentType(contentType);
		ctx.setSystem(false);
		ctx.temporary = true;
		return ctx;
	}

	// Unlike temporary, this leaves the temporary flag false and the draft fields null, and the
	// caller chooses the UUID, for example the fixed CONTEXT_SEARCH_GENERATION id.
	public static AIContext from(String uuid, String name, String content, String contentType, boolean system) {
		AIContext ctx = new AIContext();
		ctx.setUuid(uuid);
		ctx.setName(name);
		ctx.setData(content);
		ctx.setContentType(contentType);
		ctx.setSystem(system);
		return ctx;
	}
}
