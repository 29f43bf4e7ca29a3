/*
 * Holds the settings of a form-based conversation starter: which form template to show, what
 * happens after the form is submitted, and whether a conversation is opened. The field annotations
 * drive the editor. They group fields into the form, action and conversation views, and pair
 * dependent fields with the finishAction, useStartPage or createInitialConversation value they
 * depend on. FormStarterServiceImpl reads finishAction, completionPage, passThruVars and
 * urlVariable to validate the submission and build the redirect. It reads
 * createInitialConversation and subject to decide whether to open a conversation.
 */
package com.elvevik.plugins.conversations.starters.forms;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.templates.ObjectDynamicField;
import com.elvevik.api.templates.ObjectDynamicFields;
import com.elvevik.plugins.conversations.starters.ConversationStarter;

import java.util.Collection;

@ObjectDefinition(resourceKey = FormStarter.RESOURCE_KEY, 
				  bundle = "conversationStarters",
				  type = ObjectType.COLLECTION,
				  creatable = false)
@ObjectViews({
	@ObjectViewDefinition(value = "form", weight = 100, bundle = "conversationStarters"),
	@ObjectViewDefinition(value = "action", weight = 100, bundle = "conversationStarters")
})
@ObjectDynamicFields({
	// Each entry names a field, another field and the value it depends on. The three finishAction
	// values here match the cases FormStarterServiceImpl switches on, and BuiltinCompletionPage is
	// also finishAction's declared default.
	@ObjectDynamicField(field = "urlVariable", dependsOn = "finishAction", dependsValue = "RedirectToURLVariable"),
	@ObjectDynamicField(field = "completionPage", dependsOn = "finishAction", dependsValue = "RedirectToCompletionPage"),
	@ObjectDynamicField(field = "passThruVars", dependsOn = "finishAction", dependsValue = "RedirectToCompletionPage"),
	@ObjectDynamicField(field = "completionMessage", dependsOn = "finishAction", dependsValue = "BuiltinCompletionPage"),
	@ObjectDynamicField(field = "startHeading", dependsOn = "useStartPage", dependsValue = "true"),
	@ObjectDynamicField(field = "startContent", dependsOn = "useStartPage", dependsValue = "true"),
	@ObjectDynamicField(field = "subject", dependsOn = "createInitialConversation", dependsValue = "true")
})
public class FormStarter extends ConversationStarter {

	private static final long serialVersionUID = -5510325261439427844L;

	public static final String RESOURCE_KEY = "formStarters";
	
	// Required reference to a starterForms template. AbstractFormPage uses its UUID both to load
	// the stashed form object and as the jad:resourceKey on the form container.
	@ObjectField(type = FieldType.TEMPLATE_REFERENCE,
				 references = "starterForms",
				 view = "form",
				 renderer = FieldRenderer.DROPDOWN,
				 weight = 0,
				 bundle = "conversationStarters")
	@Validator(type=ValidationType.REQUIRED)
	UUIDReference formTemplate;
	
	// Selects what happens after submission. generateRedirect sends RedirectToCompletionPage and
	// RedirectToURLVariable to custom URLs, and every other value to the built-in completion page
	// for this starter.
	@ObjectField(type = FieldType.ENUM, defaultValue = "BuiltinCompletionPage", view = "action", weight = 0, bundle = "conversationStarters")
	FinishAction finishAction;

	// Base URL for RedirectToCompletionPage. The passThruVars are appended to it as a query
	// string, joined with ? or & depending on what the URL already contains.
	@ObjectField(type = FieldType.TEXT, view = "action", weight = 300, bundle = "conversationStarters")
	@Validators({
		@Validator(type=ValidationType.URL),
		@Validator(type=ValidationType.REQUIRED)
	})
	String completionPage;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = "action", renderer = FieldRenderer.HTML_EDITOR, weight = 200, bundle = "conversationStarters")
	@Validator(type=ValidationType.REQUIRED)
	String completionMessage;
	
	// Holds the name of a request parameter, not a URL. For RedirectToURLVariable, that
	// parameter's value becomes the redirect target, and validateCompletionParams rejects requests
	// that lack it.
	@ObjectField(type = FieldType.TEXT, view = "action", bundle = "conversationStarters")
	@Validator(type=ValidationType.REQUIRED)
	String urlVariable;
	
	// Parameter names copied from the request onto the completion page URL.
	// validateCompletionParams requires each one to be present as a key.
	@ObjectField(type = FieldType.TEXT, view = "action", bundle = "conversationStarters")
	Collection<String> passThruVars;
	
	@ObjectField(type = FieldType.BOOL, view = "conversation", bundle = "conversationStarters")
	Boolean createInitialConversation;
	
	// Subject template for the conversation. createConversation replaces [name], [company] and
	// [emailAddress] in it before opening the conversation.
	@ObjectField(type = FieldType.TEXT, view = "conversation", bundle = "conversationStarters")
	String subject;
	
	
	public FormStarter() {
		
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public UUIDReference getFormTemplate() {
		return formTemplate;
	}

	public void setFormTemplate(UUIDReference formTemplate) {
		this.formTemplate = formTemplate;
	}
	
	public String getCompletionPage() {
		return completionPage;
	}

	public void setCompletionPage(String completionPage) {
		this.completionPage = completionPage;
	}

	public Collection<String> getPassThruVars() {
		return passThruVars;
	}

	public void setPassThruVars(Collection<String> passThruVars) {
		this.passThruVars = passThruVars;
	}

	public FinishAction getFinishAction() {
		return finishAction;
	}

	public void setFinishAction(FinishAction finishAction) {
		this.finishAction = finishAction;
	}

	public String getCompletionMessage() {
		return completionMessage;
	}

	public void setCompletionMessage(String completionMessage) {
		this.completionMessage = completionMessage;
	}

	public String getUrlVariable() {
		return urlVariable;
	}

	public void setUrlVariable(String urlVariable) {
		this.urlVariable = urlVariable;
	}

	public Boolean getCreateInitialConversation() {
		return createInitialConversation;
	}

	public void setCreateInitialConversation(Boolean createInitialConversation) {
		this.createInitialConversation = createInitialConversation;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	
}
