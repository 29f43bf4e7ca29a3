/*
 * Page extension that adds the conversations stylesheet to the conversation search, status search
 * and user-conversations pages, which it picks by URI suffix.
 */
package com.elvevik.plugins.conversations;

import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageHelper;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;

@Extension
public class ConversationSearchExtender implements HtmlPageExtender {

	@Override
	public boolean isExtending(Page page, String uri) {
		// Suffix matching means any prefix qualifies; only the third path requires a leading
		// slash.
		return  uri.endsWith("search/conversations") ||
				uri.endsWith("search/statuses") ||
				uri.endsWith("/user-conversations");
	}

	@Override
	public void processStart(Document doc, String uri, Page page) throws FileNotFoundException {
		PageHelper.appendStylesheet(doc, "/app/api/conversations/css");
	}

}
