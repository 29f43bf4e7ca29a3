/*
 * Renders the shared view and edit page for a conversation and its comment thread. Subclasses
 * supply the scope and override getConversation, getConversationUUID, getSubjectValue and
 * getComments, which otherwise return null, an empty string or an empty list.
 * generateAuthenticatedContent tags the template, builds the status control or trims the page to
 * read-only based on read permission, renders the comments, and sets the redirect target.
 * afterDocumentExtensions fills the responder and conversation inputs and strips moderator-only
 * parts. For moderators it may also suggest users or customers to link, and that step can save the
 * conversation while the page renders.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.avatar.AvatarRequest;
import com.elvevik.api.avatar.AvatarService;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.ObjectPage;
import com.elvevik.api.ui.PageHelper;
import com.elvevik.api.ui.renderers.form.DropdownFormInput;
import com.elvevik.api.user.User;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.status.StatusType;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.utils.Npm;
import com.elvevik.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.text.WordUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Every getter below is called many times per render, so an override should return the same object
 * each time.
 */
public abstract class ConversationPage extends AuthenticatedPage implements ObjectPage {

	/**
	 * Supplies the "conversations" read checks and the current user whose UUID and display name
	 * fill the responder inputs.
	 */
	@Autowired
	private PermissionService permissionService; 
	
	@Autowired
	private AvatarService avatarService;
	
	@Autowired
	private QueueService queueService;
	
	@Autowired
	private ConversationService conversationService;
	
	/**
	 * Used only to find CRM users sharing the requestor's email domain when a conversation has no
	 * customer.
	 */
	@Autowired
	private CRMUserDatabase accountDatabase; 
	
	/**
	 * Resource names come from ConversationPage.class rather than getClass(), and the getters are
	 * final, so every subclass loads ConversationPage.html, .css and .js.
	 */
	public final String getHtmlResource() {
		return ConversationPage.class.getSimpleName() + ".html";
	}
	
	public final String getCssResource() {
		return ConversationPage.class.getSimpleName() + ".css";
	}

	public final String getJsResource() {
		return ConversationPage.class.getSimpleName() + ".js";
	}
	
	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		
		// These attributes are set before the superclass call so they are already on the elements
		// when the superclass processes the document. The UUID is empty unless a subclass
		// overrides getConversationUUID.
		document.selectFirst("#conversationObject").attr("jad:scope", getScope().name());
		document.selectFirst("#commentObject").attr("jad:uuid", getConversationUUID());
		
		super.generateAuthenticatedContent(document);
		
		Npm.scripts(document, "html-to-md", "dist/index.js");

		var status = document.selectFirst("#saveStatus");
	
		// With read permission, the status controls are built. Without it, the catch block turns
		// the page into a reduced view.
		try {
			permissionService.assertRead("conversations");
			
			// Skipped when getConversation returns null, as it does by default, so a page with no
			// conversation gets no status controls.
			if(Objects.nonNull(getConversation())) {
				// The hidden input carries the first open status as the default value for
				// "updateStatus". The dropdown of the same name lists the queue's statuses and is
				// passed the UUID of the queue's Inactive-type status.
				status.appendChild(Html.input("hidden", "updateStatus", conversationService.getFirstOpenStatus(getConversation()).getUuid()));
				
				var dropdown = new DropdownFormInput("updateStatus", "updateStatus", "conversations");
				dropdown.disableDecoration();
				dropdown.renderInput(status, "", false);
				dropdown.renderCollectionValues(getConversation().getQueue().getStatuses(), queueService.getQueueStatus(getConversation().getQueue(), StatusType.Inactive).getUuid());
			}
		}
		catch(AccessDeniedException e) {
			// Users without read access lose the save controls and the summary header. The listed
			// fields are named in the ignores attribute on the conversation object.
			status.appendChild(Html.input("hidden", "updateStatus", conversationService.getFirstOpenStatus(getConversation()).getUuid()));
			document.selectFirst("#saveStatus").remove();
			
			document.selectFirst("#saveConversation").parent().remove();
			
			document.selectFirst("#summaryHeader").remove();
			
			document.selectFirst("#conversationObject").attr(
					"jad:ignores", 
					"customer,summary,tags,queue,assignee,closeDate,nextFollowUp,notifyEmails");
		}
		
		// Runs for both permission outcomes, after the page has been trimmed.
		renderComments(document);
		
		// The redirect target depends on the same read check: readers go back to the conversation
		// search, and everyone else goes to their own conversations list.
		try {
			permissionService.assertRead("conversations");
			document.selectFirst("body").dataset().put("redirect", "/app/ui/search/conversations");
		}
		catch(AccessDeniedException e) {
			document.selectFirst("body").dataset().put("redirect", "/app/ui/user-conversations");
		}
		
		// Adds 'unsafe-inline' to the style-src directive of the content security policy.
		PageHelper.addContentSecurityPolicy("style-src", "unsafe-inline");
	}
	
	/**
	 * Only called for moderators, and it dereferences getConversation without a null check. It
	 * returns before touching the page when there is no requestor.
	 */
	private void displayCandidateUsers(Document document) {

		var customer = getConversation().getCustomer();
		var requestor = getConversation().getRequestor();
		
		if(Objects.isNull(requestor)) {
			return;
		}
		
		var panel = document.selectFirst("#customer");
		// Climbs from the #customer input to its nearest ancestor with class "row", which holds
		// every notice added below. The template must provide such an ancestor.
		while(!panel.hasClass("row")) {
			panel = panel.parent();
		}
		
		panel.appendChild(Html.div("small").appendText("In Conversation with ")
				.appendChild(Html.a(String.format("mailto:%s<%s>", requestor.getName(), requestor.getEmail()))
						.text(String.format("%s <%s>", requestor.getName(), requestor.getEmail()))));
		
		// When there is a customer, CRM users on the conversation who belong to a different
		// customer are offered for linking. For example, with customer A, a requestor in customer
		// B and a CC'd CRM user with no customer, both are listed, because A.equals(null) is
		// false. Plain non-CRM users are never listed.
		if(Objects.nonNull(customer)) {
			
			var candidates = new ArrayList<CRMUser>();
			if(requestor instanceof CRMUser) {
				if(!customer.equals(((CRMUser)requestor).getCustomer())) {
					candidates.add((CRMUser)requestor);
				}
			}
			
			for(var cc : getConversation().getCc()) {
				if(cc instanceof CRMUser) {
					if(!customer.equals(((CRMUser)cc).getCustomer())) {
						candidates.add((CRMUser)cc);
					}
				}
			}
			
			if(!candidates.isEmpty()) {
				
				Element app;
				panel.appendChild(Html.div("col-12 mt-1").appendChild(app = Html.div("alert alert-warning")
						.appendChild(Html.i("fa-solid", "fa-triangle-exclamation", "me-1"))
						.appendChild(Html.span("There are users included on this Conversation that are not assigned to the " + customer.getName() + " account. Click the users below to add them to the account:"))));
				for(var candidate : candidates) {
					// Each link targets addUser/{candidate}/{customer}/{conversation} under the
					// base URL taken from the current request.
					app.appendChild(Html.a(String.format("%s/app/api/conversations/addUser/%s/%s/%s", Utils.getBaseURL(Request.get().getRequestURL().toString()), candidate.getUuid(), customer.getUuid(), getConversation().getUuid())).addClass("d-block").text(String.format("%s <%s>", candidate.getName(), candidate.getEmail())));
				}
			}
		}
		else {
			
			// With no customer on the conversation, a CRM requestor who already has a customer
			// passes it on. The conversation is saved at once and the form inputs are filled, so
			// the page shows the new value.
			if(getConversation().getRequestor() instanceof CRMUser) {
				
				var req = (CRMUser)getConversation().getRequestor();
				if(Objects.nonNull(req.getCustomer())) {
					getConversation().setCustomer(req.getCustomer());
					conversationService.saveOrUpdate(getConversation());
					
					document.selectFirst("#customer").val(req.getCustomer().getUuid());
					document.selectFirst("#customerText").val(req.getCustomer().getName());
				}
				else {
					// Takes the text after "@" in the requestor's email and looks up CRM users
					// whose domainHash field equals it.
					var domain = Utils.after(getConversation().getRequestor().getEmail(), "@");
					var users = accountDatabase.searchObjects(CRMUser.class, SearchField.eq("domainHash", domain));
					
					Element app = null;
					
					if(!users.isEmpty()) {
						// Each customer is offered once, and users without one are skipped.
						// Example: three users at the domain, two in customer X and one with none,
						// give a single X link labelled with the first X user.
						var customers = new HashSet<Customer>();
						for(var user : users) {
							if(Objects.isNull(user.getCustomer()) || customers.contains(user.getCustomer())) {
								continue;
							}
							
							customers.add(user.getCustomer());
							
							var candidateCustomer = user.getCustomer();
							// The warning box is created only when the first usable customer is
							// found, so no empty alert appears if every match lacks a customer.
							if(Objects.isNull(app)) {
								panel.appendChild(Html.div("col-12 mt-1").appendChild(app = 
										Html.div("alert alert-warning").appendChild(
												Html.span("This Conversation or user is not assigned to a Customer. Some candidates have been found based on the email domain " + domain + 
														". If one of these matches this user, click the Customer to add it to the User and this Conversation.").prependChild(Html.i( "fa-solid", "fa-triangle-exclamation", "me-1"))
														.addClass("mb-3 d-block"))));
							}
							// The link targets
							// addCustomer/{requestor}/{candidateCustomer}/{conversation}.
							app.appendChild(Html.div("d-block").appendChild(Html.a(String.format("%s/app/api/conversations/addCustomer/%s/%s/%s", Utils.getBaseURL(Request.get().getRequestURL().toString()), req.getUuid(), candidateCustomer.getUuid(), getConversation().getUuid())).appendChild(new Element("strong").text(candidateCustomer.getName())))
											.appendChild(Html.span(String.format("%s <%s>", user.getName(), user.getEmail())).addClass("small ms-3")));
						}
					}
				}
			}
			
		}

	}
	
	/**
	 * Fills the hidden responder and conversation inputs, then removes moderator-only parts. The
	 * superclass handler runs last, on the trimmed document.
	 */
	@Override
	protected void afterDocumentExtensions(Document document) throws IOException {
		document.selectFirst("input[name='responder']").val(permissionService.getCurrentUser().getUuid());
		document.selectFirst("input[name='responderText']").val(permissionService.getCurrentUser().getDisplayName());

		document.selectFirst("input[name='conversation']").val(getConversationUUID());
		document.selectFirst("input[name='conversationText']").val(getSubjectValue());

		// Non-moderators viewing an existing conversation lose the events tab and its link, the
		// private-comment field group and, if present, the delete button.
		if(Objects.nonNull(getConversation()) && !conversationService.isModerator(getConversation(), getCurrentUser())) {
			document.selectFirst("#eventsView").remove();
			document.selectFirst("[href='#eventsView']").remove();
			var e = document.selectFirst("#privateComment").parents().select(".fields").first();
			e.remove();
			
			e = document.selectFirst("#deleteConversation");
			if(Objects.nonNull(e)) {
				e.remove();
			}
		}
		else {
			// Here the user is a moderator or there is no conversation. The delete button is
			// configured only when a conversation exists, and its data-url follows
			// /app/api/objects/conversations/{subject}/{uuid}.
			var e = document.selectFirst("#deleteConversation");
			if(Objects.nonNull(e) && Objects.nonNull(getConversation())) {
				e.attr("data-url", String.format("/app/api/objects/%s/%s/%s", 
						"conversations",
						getConversation().getSubject(), getConversationUUID())).attr("data-name", getConversation().getSubject())
					.attr("data-returnto", "/app/ui/search/conversations");
			}
		}
		
		// Candidate suggestions are shown only to moderators.
		if(conversationService.isModerator(getConversation(), getCurrentUser())) {
		
			displayCandidateUsers(document);
		}
		
		super.afterDocumentExtensions(document);
	}

	/**
	 * Its name is written into the scope attribute of #conversationObject.
	 */
	protected abstract FieldView getScope();

	/**
	 * Returns null by default; every null check on the conversation in this class relies on that.
	 */
	public Conversation getConversation() {
		return null;
	}
	
	protected String getConversationUUID() {
		return "";
	}

	protected String getSubjectValue() {
		return "";
	}

	protected Collection<Comment> getComments() {
		return Collections.emptyList();
	}
	
	/**
	 * Non-moderators lose the summarise and suggest controls. For every user, the summary is shown
	 * only when it is not blank, and its block is removed otherwise.
	 */
	private void renderComments(Document document) {
		var comments = document.selectFirst("#comments");
		var moderator = conversationService.isModerator(getConversation(), getCurrentUser());
		
		if(!moderator) {
			document.select(".summarise").remove();
			document.select(".suggest").remove();
			
			if(Objects.isNull(getConversation()) || StringUtils.isBlank(getConversation().getSummary())) {
				document.selectFirst("#summary").remove();
			}
			else {
				document.selectFirst("#summaryText").append(getConversation().getSummary());
			}
		}
		else {
			if(Objects.isNull(getConversation()) || StringUtils.isBlank(getConversation().getSummary())) {
				document.selectFirst("#summary").remove();
			}
			else {
				document.selectFirst("#summaryText").append(getConversation().getSummary());
			}
		}
		
		for(var comment : getComments()) {
			
			// Comments with blank text and no attachments are skipped entirely.
			if(StringUtils.isBlank(comment.getCommentText())
					&& comment.getAttachments().isEmpty()) {
				continue;
			}
			
			Element attachments = null;
			Element el = new Element("div");
			el.addClass("float-start");
			// Shows the responder's avatar, or a generic user icon when the comment has no
			// responder.
			if(Objects.nonNull(comment.getResponder())) {
				el.appendChild(avatarService.avatar(new AvatarRequest.Builder().forUser(comment.getResponder()).build()).render().addClass("comment-avatar me-1"));
			}
			else {
				el.appendChild(Html.i("fa-solid", "fa-user").addClass("comment-avatar me-1"));
			}
			
			Element header;
			Element body;
			Element card;
			// Each comment becomes a card. The header holds the avatar, the author name or a
			// translated "unknown user" label, and the age and source. The body is filled in
			// below.
			comments.appendChild(card = Html.div("card").addClass("mt-3")
				.appendChild(header = Html.div("card-header").addClass("inline-block align-middle")
				.appendChild(el)
				.appendChild((Objects.nonNull(comment.getResponder()) ? Html.span(comment.getResponder().getDisplayName()) : Html.i18n("conversations", "unknownUser.name")))
				.appendChild(new Element("small")
						.appendChild(Html.i18n("conversations", "timespan.text", 
								DurationFormatUtils.formatDurationWords(System.currentTimeMillis() - comment.getCreated().getTime(), true, true),
								WordUtils.capitalize(comment.getSource().name().toLowerCase()))
								.addClass("ms-3 w-100 text-end text-muted small"))))
				.appendChild(body = Html.div("card-body").addClass("p-3 m-0")));
			
			// Suggested comments get an "edit for sending" action and an action that opens
			// #contextModal for the comment's conversation.
			if(comment.getSuggested()) {
				header.appendChild(Html.a("#").appendChild(Html.i("fa-solid", "fa-pen-nib")).addClass("promoteAction float-end ms-2")
					    	.attr("data-toggle", "tooltip")
					    		.attr("data-placement", "top")
					    	.attr("title", "Edit for Sending")
					    	.attr("data-name", "Comment")
					    	.attr("data-url", "/app/api/comment/delete/" + comment.getUuid())
					    	.attr("data-uuid", comment.getUuid()));
				header.appendChild(Html.a("#").appendChild(Html.i("fa-solid", "fa-book-open")).addClass("addContext float-end ms-2")
				    	.attr("data-toggle", "tooltip")
				    		.attr("data-placement", "top")
				    	.attr("title", "Update AI Modal and Regenerate")
				    	.attr("data-bs-toggle", "modal")
				    	.attr("data-uuid", comment.getConversation().getUuid())
				    	.attr("data-bs-target", "#contextModal"));
			}
			
			// Moderators get delete, edit and save actions; save starts hidden with d-none.
			if(moderator) {
				header.appendChild(Html.a("#").appendChild(Html.i("fa-solid", "fa-trash")).addClass("deleteAction float-end ms-2")
					    	.attr("data-toggle", "tooltip")
					    		.attr("data-placement", "top")
					    	.attr("title", "Delete this Comment")
					    	.attr("data-name", "Comment")
					    	.attr("data-url", "/app/api/comment/delete/" + comment.getUuid())
					    	.attr("data-uuid", comment.getUuid()))
						.appendChild(Html.a("#").appendChild(Html.i("fa-solid", "fa-edit")).addClass("editComment float-end ms-2")
							    .attr("data-uuid", comment.getUuid()))
						.appendChild(Html.a("#").appendChild(Html.i("fa-solid", "fa-save")).addClass("saveComment d-none float-end ms-2").attr("data-uuid", comment.getUuid()));
			}
			
			// Three cases: suggested comments get a confidence banner, public comments get no
			// banner, and private unsuggested comments get the lock banner.
			if(comment.isPublicComment() || comment.getSuggested()) {
				if(comment.getSuggested()) {
					
					String confidenceText = null;
					String confidenceAlert = "alert-success";
					// Confidence 1 to 4 maps to a label and alert colour. Any other value leaves
					// confidenceText null, so neither the banner nor the rationale footer is
					// added.
					switch(comment.getConfidence()) {
					case 1:
			    		confidenceText = "Do Not Send";
			    		confidenceAlert = "alert-danger";
						break;
					case 2:
			    		confidenceText = "Significant Review Required";
			    		confidenceAlert = "alert-warning";
						break;
					case 3:
			    		confidenceText = "Review Required";
			    		confidenceAlert = "alert-warning";
						break;
					case 4:
			    		confidenceText = "Ready to Send";
			    		confidenceAlert = "alert-success";
						break;
					}
					if(Objects.nonNull(confidenceText)) {
						body.appendChild(Html.div("suggestedText").appendChild(Html.div("privateComment alert", confidenceAlert, "m-3").appendChild(Html.i("fa-solid fa-user-robot me-1")).append(String.format("This suggestion has been marked as <strong>%s</strong>", confidenceText))));
						card.appendChild(Html.div("card-footer p-3 m-0").appendChild(Html.p(comment.getRationale())));
					}
				}
			}
			else {
				body.appendChild(Html.div("privateComment alert alert-danger m-3").appendChild(Html.i("fa-solid fa-lock me-1")).appendChild(Html.i18n("conversations", "privateComment.text")));
			}
			
			// The processed text is appended as HTML markup, not as escaped text.
			Element commentDiv = Html.div("processedText");
			commentDiv.append(comment.getHtmlText());
			body.appendChild(commentDiv);
			
			// When a translation exists, both versions are rendered and one is hidden. Moderators
			// see the translation first and other users see the original; the switchLang link
			// toggles between them.
			if(StringUtils.isNotBlank(comment.getTranslatedText())) {
				Element translatedDiv = Html.div().addClass("translatedLang");
				translatedDiv.append(comment.getTranslatedText());
				body.appendChild(translatedDiv);
				commentDiv.addClass("originalLang");
				
				header.appendChild(Html.a("#").appendChild(Html.i("fa-solid", "fa-language"))
				    	.attr("data-toggle", "tooltip")
			    		.attr("data-placement", "top")
			    		.attr("title", "Switch Language")
				    	.addClass("switchLang float-end ms-2"));
				
				if(moderator) {
					commentDiv.addClass("d-none");
				}
				else {
					translatedDiv.addClass("d-none");
				}
			}
			
			// The original text goes into a hidden iframe through srcdoc. An empty sandbox
			// attribute turns on every sandbox restriction for that embedded document.
			if(StringUtils.isNotBlank(comment.getOriginalText())) {
				body.appendChild(new Element("iframe").attr("sandbox", "").attr("srcdoc", comment.getOriginalText()).addClass("originalText d-none bg-white w-100"));
				commentDiv.addClass("processedText");
				
				header.appendChild(Html.a("#").appendChild(Html.i("fa-solid", "fa-input-text"))
				    	.attr("data-toggle", "tooltip")
		    				.attr("data-placement", "top")
		    			.attr("title", "See Original Text")
				    	.addClass("switchText float-end ms-2"));
			}
			
			// Attachments are split by content type: those starting with "image/" become
			// thumbnails, and all others become download links.
			var images = comment.getAttachments().stream().filter( i -> {
				return i.getContentType().startsWith("image/");
			}).collect(Collectors.toList());
			
			var files = comment.getAttachments().stream().filter( i -> {
				return !i.getContentType().startsWith("image/");
			}).collect(Collectors.toList());
			
			if(!images.isEmpty()) {
				body.appendChild(attachments = Html.div("attachments px-3 pb-3"));
				
				Element imageHolder;
				// The thumbnail row is inserted as a sibling just before the attachments div, not
				// inside it.
				attachments.before(imageHolder = Html.div("row mt-5"));
				
				for(var image : images) {
					var url = String.format("/app/api/objects/image/%s/%s/%s", "comments", image.getUuid(), image.getFilename());
					
					imageHolder.appendChild(Html.div("col-3 thumbnail")
							.appendChild(Html.a(url).attr("target", "_blank")
									.appendChild(Html.img(url, "img-rounded", "img-thumbnail"))));
				}
			}
			
			// The attachments div is reused if images already created it; otherwise it is created
			// here for the first file.
			for(var attachment : files) {
				if(Objects.isNull(attachments)) {
					body.appendChild(attachments = Html.div("attachments px-3 pb-3"));
				}
				
				attachments.appendChild(Html.a("#").attr("target", "_blank").addClass("attachment-download me-3")
					.attr("data-url", String.format("/app/api/objects/attachment/%s/%s/%s", 
						"comments",
						attachment.getUuid(), attachment.getFilename()))
					.attr("data-attachment-uuid", attachment.getUuid())
					.appendChild(Html.i("fa-solid fa-file me-1"))
					.appendChild(Html.span(attachment.getFilename())));
			}
			
		}
	}
}
