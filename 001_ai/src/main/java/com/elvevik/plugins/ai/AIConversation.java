/*
 * Persisted record of one exchange with the AI, linking a required AIContext reference to a
 * required prompt and an optional response. The annotations register it as a managed object whose
 * table shows the context, prompt and response columns, and they generate its event templates.
 */
package com.elvevik.plugins.ai;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(
	resourceKey = "aiConversation",
	bundle = "aiConversation"
)
@TableView(
	defaultColumns = { "context", "prompt", "response" }
)
@GenerateEventTemplates
public class AIConversation extends AbstractUUIDEntity {

	private static final long serialVersionUID = 3266051928366452010L;
	
	public final static String RESOURCE_KEY = "aiConversation";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	// Declared as an object reference to aiContext, so it points at a stored context record;
	// validation requires it.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "aiContext")
	@Validator(type = ValidationType.REQUIRED)
	private AIContext context;	
	
	@ObjectField(type = FieldType.TEXT_AREA)
	@Validator(type = ValidationType.REQUIRED)
	private String prompt;
	
	// response has no validator, so a conversation can be saved before a reply exists.
	@ObjectField(type = FieldType.TEXT_AREA)
	private String response;

	public AIContext getContext() {
		return context;
	}

	public void setContext(AIContext context) {
		this.context = context;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

}
