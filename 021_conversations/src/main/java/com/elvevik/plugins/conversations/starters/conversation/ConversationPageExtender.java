/*
 * Adds a "new conversation" dropdown to the conversation search page and to the user conversation
 * page. The extender works out which starter visibilities the current caller may use, lists the
 * matching NewConversationStarter records, and turns each one into a link to the new-conversation
 * page. When no starter matches, the page is left without the dropdown. NewConversationPage
 * recomputes the same visibility list, so the two must stay in step.
 */
package com.elvevik.plugins.conversations.starters.conversation;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.NamePairValue;
import com.elvevik.api.ui.Page;
import com.elvevik.plugins.conversations.starters.ConversationStarter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class ConversationPageExtender implements HtmlPageExtender {

	@Autowired
	private PermissionService permissionService; 
	
	@Autowired
	private TenantAwareObjectDatabase<ConversationStarter> starterDatabase;
	
	/**
	 * The post phase simply reruns generateContent on the document, so both phases apply the same
	 * changes.
	 */
	@Override
	public void processPost(Document doc, Page htmlPage) throws IOException {
		generateContent(doc, htmlPage);
	}

	@Override
	public void generateContent(Document doc, Page page) throws IOException {
		// Swaps the fixed-width container for padding, widening the main area.
		doc.select("main").removeClass("container").addClass("p-5");

		// EVERYONE always applies. Writers of "conversations" add MODERATORS. Anyone else with a
		// user context adds END_USERS instead. For example, a signed-in user without write access
		// gets [EVERYONE, END_USERS]. DISABLED is never added, so disabled starters are never
		// listed.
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
		
		List<NamePairValue> urls = new ArrayList<>();
		// Filters by resource key as well as by class, so that only new-conversation starters from
		// the shared starter store are returned. The visibility filter excludes starters whose
		// visibility is null.
		for(var starter : starterDatabase.list(NewConversationStarter.class, 
				SearchField.eq("resourceKey", "newConversationStarter"), 
				SearchField.in("visibility", visibilities))) {
			urls.add(new NamePairValue(starter.getName(), "/app/ui/new-conversation/" + starter.getUuid()));
		}
		
		// With no usable starter, the page is left untouched.
		if(urls.size() > 0) {
			Element actions = doc.selectFirst("#objectActions");
			// If the page has no #objectActions, a new one is created and placed under
			// #tableholder. When #tableholder is also missing, the button is built into a div that
			// is not attached to the document.
			if(Objects.isNull(actions)) {
				actions = Html.div().id("objectActions");
				var e = doc.selectFirst("#tableholder");
				if(Objects.nonNull(e)) {
					e.appendChild(actions);
				}
			}
			Html.createButtonWithDropdown(doc, actions, "newConversation", urls, NewConversationTemplate.RESOURCE_KEY, 
					"fromTemplate.name", "float-start","me-3");
		}
	}

	@Override
	public boolean isExtending(Page page, String uri) {
		// Matches by suffix, so any URI ending in either path is extended.
		return uri.endsWith("search/conversations") || uri.endsWith("user-conversations");
	}

}
