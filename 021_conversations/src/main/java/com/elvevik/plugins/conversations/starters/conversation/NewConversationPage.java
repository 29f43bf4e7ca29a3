/*
 * Renders the form for starting a conversation from one NewConversationStarter, identified by
 * uuid. generateAuthenticatedContent first chooses the form's object type: readers of
 * "conversations" get the moderator template with its people fields. documentComplete then loads
 * the starter and rejects callers whose visibility set does not include it. It fills the heading,
 * content and hidden starter fields, and picks where to redirect afterwards.
 */
package com.elvevik.plugins.conversations.starters.conversation;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.conversations.starters.ConversationStarter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = "new-conversation/{uuid}")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils", "elvevik-forms" })
@PageProcessors(extensions = "i18n")
public class NewConversationPage extends AuthenticatedPage {

	// The starter id read in documentComplete. The request path declares a matching {uuid}
	// segment.
	String uuid;
	
	@Autowired
	private TenantAwareObjectDatabase<ConversationStarter> starterDatabase;
	
	@Autowired
	private PermissionService permissionService;
	
	@Override
	public String getUri() {
		return "new-conversation";
	}
	
	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {
		// The parent markup must be generated first so that the [jad:resourceKey] element exists
		// before it is rewritten.
		super.generateAuthenticatedContent(document);
		
		try
		{
			// Only callers with read access on "conversations" switch the form to the moderator
			// template, which adds requestor, assignee and cc fields. For everyone else the
			// exception is swallowed, and the form keeps the resource key already in the markup.
			permissionService.assertRead("conversations");
			document.selectFirst("[jad:resourceKey]").attr("jad:resourceKey", NewModeratorConversationTemplate.RESOURCE_KEY);
		}
		catch(final AccessDeniedException e)
		{
		}
	}
	
	@Override
	protected void documentComplete(Document document) throws IOException {
		
		var starter = starterDatabase.get(uuid, NewConversationStarter.class);
		
		// Only the starters the dropdown offers (ConversationPageExtender): EVERYONE, plus
		// MODERATORS for writers of conversations or END_USERS for other signed-in users.
		List<String> visibilities = new ArrayList<>();
		visibilities.add(NewConversationTemplateVisibility.EVERYONE.name());
		try {
			permissionService.assertWrite("conversations");
			visibilities.add(NewConversationTemplateVisibility.MODERATORS.name());
		} catch (AccessDeniedException e) {
			if(permissionService.hasUserContext()) {
				visibilities.add(NewConversationTemplateVisibility.END_USERS.name());
			}
		}
		// A starter with no visibility is always denied, as is a DISABLED one. For example, a
		// signed-in non-writer has [EVERYONE, END_USERS], so a MODERATORS starter throws.
		if(Objects.isNull(starter.getVisibility()) || !visibilities.contains(starter.getVisibility().name())) {
			throw new AccessDeniedException();
		}
		
		// The heading is set as text and escaped, while pageContent is inserted as HTML because it
		// comes from a rich editor.
		document.selectFirst("#heading").text(starter.getPageHeading());
		document.selectFirst("#content").html(starter.getPageContent());
		// The starter's uuid and name are written as form values, so the submitted form carries
		// the chosen starter.
		document.selectFirst("#starter").val(starter.getUuid());
		document.selectFirst("#starterText").val(starter.getName());
		
		// The redirect check uses read permission: readers return to the search page, and all
		// others return to their own conversation list.
		try
		{	
			permissionService.assertRead("conversations");	
			document.selectFirst("#redirect").val("/app/ui/search/conversations");
		}
		catch(final AccessDeniedException e)
		{
			document.selectFirst("#redirect").val("/app/ui/user-conversations");
		}
	}
}
