/*
 * Renders a page listing the public comments of one conversation, chosen by the uuid field. Each
 * comment is shown in its own div inside one container div in the body. Each entry shows the
 * responder's display name and the comment's HTML after Jsoup cleaning.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path = { "conversation-review/{uuid}" })
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils", "elvevik-forms" })
@PageProcessors(extensions = { "i18n" })
public class ConversationReviewPage extends HtmlPage {

	
	// Conversation UUID used in the comment query. It has the same name as the {uuid} path
	// segment, but nothing in this class assigns it.
	String uuid;
	
	@Autowired
	private TenantAwareObjectDatabase<Comment> commentDatabase;
	
	@Override
	protected void generateContent(Document doc) throws IOException {
		
		Element commentsDiv = Html.div();
		// The container is attached to the body before the loop, so a conversation with no
		// matching comments still leaves an empty div.
		doc.selectFirst("body").appendChild(commentsDiv);
		
		// The database query already drops rows with privateComment true. The isPublicComment
		// check below is a second, separate filter applied in memory.
		for(Comment comment : commentDatabase.list(Comment.class, SearchField.eq("conversation.uuid", uuid), 
				SearchField.eq("privateComment", false))) {
			if(!comment.isPublicComment())
				continue;
			Element commentDiv = Html.div();
			commentDiv.appendChild(new Element("strong").appendChild(Html.span(comment.getResponder().getDisplayName() + " said:")));
			// Jsoup.clean keeps only markup on the relaxed safelist. The data protocol is also
			// allowed on img src, so inline base64 images survive cleaning while other markup is
			// removed.
			commentDiv.appendChild(Html.div().append(Jsoup.clean(comment.getHtmlText(), 
					Safelist.relaxed().addProtocols("img", "src", "data"))));
			commentsDiv.appendChild(commentDiv);
		}
		
	}

	@Override
	public String getUri() {
		// Returns the bare page name, without the {uuid} part of the request path.
		return "conversation-review";
	}


}
