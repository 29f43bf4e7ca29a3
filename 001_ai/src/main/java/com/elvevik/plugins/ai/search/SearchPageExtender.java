/*
 * Hooks into every Search page to keep users on whichever search mode they last chose. It reads
 * the per-resource "-switched" cookie that AISearchPage sets to true. A true value redirects to
 * the AI search page unless the request has a reset parameter. Otherwise it writes the cookie back
 * as false and inserts a link to AI search after the simple search box.
 */
package com.elvevik.plugins.ai.search;

import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.pages.objects.Search;

import jakarta.servlet.http.Cookie;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;

@Extension
public class SearchPageExtender implements HtmlPageExtender {

	@Override
	public boolean isExtending(Page page, String uri) {
		return page instanceof Search;
	}

	@Override
	public void generateContent(Document document, Page page) throws IOException {

		if (page instanceof Search tp) {

			var cookies = Request.get().getCookies();
			if (Objects.nonNull(cookies)) {

				// Send the user back to AI search if they last switched to it, unless a reset was requested
				var name = String.format("%s-switched", tp.getResourceKey());
				for (var c : cookies) {

					// Throwing UriRedirect stops rendering at this point; a reset parameter lets
					// the user reach the plain page despite the cookie.
					if (c.getName().equals(name) && Boolean.parseBoolean(c.getValue()) && !Request.get().getParameterMap().containsKey("reset")) {
						throw new UriRedirect("/app/ui/ai-search/" + tp.getResourceKey());
					}
				}
			}

			// Uses the same name, domain and path as AISearchPage's cookie, so it overwrites it
			// and the next visit stays on this page.
			var c = new Cookie(String.format("%s-switched", tp.getResourceKey()), Boolean.FALSE.toString());
			c.setMaxAge(Integer.MAX_VALUE);
			c.setDomain(Request.get().getServerName());
			c.setSecure(true);
			c.setHttpOnly(true);
			c.setPath("/app/ui/search/" + tp.getResourceKey());
			Request.response().addCookie(c);
			
			Element e = document.selectFirst("#simpleSearch");
			// Pages without a #simpleSearch element get no link.
			if(Objects.nonNull(e)) {
				e.after(Html.div("ms-3 mt-auto mb-auto").appendChild(Html.a(String.format("/app/ui/ai-search/%s", tp.getResourceKey())).addClass("small text-decoration-none").appendChild(Html.i("fa-solid", "fa-magic-wand-sparkles")).appendChild(Html.i18n("aiSearchFilters", "aiSearch.link"))));
			}
		}
	}

	@Override
	public void processEnd(Document doc, String uri, Page page) throws FileNotFoundException {
	}
}
