/*
 * An entity that records one ticket staged for import, with its number, subject, requestor name
 * and email, status text and server. It is stored as a UUID entity under the resource key held in
 * RESOURCE_KEY. The class annotations make it a table with five default columns and two per-row
 * actions, one to import the ticket and one to show the original in a new window. ticketId,
 * subject, status and server carry REQUIRED validators, and every field is searchable.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableAction.Target;
import com.elvevik.api.template.TableAction.Window;
import com.elvevik.api.template.TableActions;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(resourceKey = ConversationImport.RESOURCE_KEY)
@GenerateEventTemplates
@TableView(defaultColumns = { "ticketId", "subject", "status", "requestorName", "requestorEmail" })
@TableActions({
	// Both actions target a single row, and each URL holds a {uuid} placeholder for that row.
	@TableAction(
			bundle = ConversationImport.RESOURCE_KEY, 
			resourceKey = "importTicket", 
			icon = "fa-file-import", 
			url = "/app/api/conversations/import/{uuid}",
			target = Target.ROW),
	@TableAction(
			bundle = ConversationImport.RESOURCE_KEY, 
			resourceKey = "showOriginal", 
			icon = "fa-ticket", 
			url = "/app/api/conversations/original/{uuid}",
			target = Target.ROW,
			window = Window.BLANK)
})
public class ConversationImport extends AbstractUUIDEntity {

	private static final long serialVersionUID = -6523449144239160424L;
	
	// The same constant serves as the definition key, the bundle of both actions and the value
	// returned by getResourceKey, which keeps them in step.
	public static final String RESOURCE_KEY = "conversationImport";

	// The ticket number is a boxed Integer, so it can be null until validation rejects it.
	@ObjectField(type = FieldType.INTEGER, searchable = true)
	@Validator(type = ValidationType.REQUIRED)
	private Integer ticketId;
	
	@ObjectField(type = FieldType.TEXT, searchable = true)
	@Validator(type = ValidationType.REQUIRED)
	private String subject;

	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String requestorName;
	
	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String requestorEmail;
	
	@ObjectField(type = FieldType.TEXT, searchable = true)
	@Validator(type = ValidationType.REQUIRED)
	private String status;
	
	@ObjectField(type = FieldType.TEXT, searchable = true)
	@Validator(type = ValidationType.REQUIRED)
	private String server;

	public Integer getTicketId() {
		return ticketId;
	}

	public void setTicketId(Integer ticketId) {
		this.ticketId = ticketId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getRequestorName() {
		return requestorName;
	}

	public void setRequestorName(String requestorName) {
		this.requestorName = requestorName;
	}

	public String getRequestorEmail() {
		return requestorEmail;
	}

	public void setRequestorEmail(String requestorEmail) {
		this.requestorEmail = requestorEmail;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	// Returns the same key the ObjectDefinition annotation declares.
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
}
