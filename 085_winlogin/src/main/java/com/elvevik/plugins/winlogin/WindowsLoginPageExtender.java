/*
 * Adds a way back to the Windows exit page, "/app/ui/windows-exit", on pages shown to a client
 * whose User-Agent starts with "CredentialsWizard/". isExtending decides this for each request
 * from that header. generateContent then edits the parsed jsoup document. On the three completion
 * pages it points the existing login link at the exit page. On other pages it appends a localized
 * superscript link to the "#actions" element, if the page has one.
 */
package com.elvevik.plugins.winlogin;

import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Extension
public class WindowsLoginPageExtender implements HtmlPageExtender {

	static Logger log = LoggerFactory.getLogger(WindowsLoginPageExtender.class);
	
	/**
	 * Compared exactly with Page.getUri(). On these pages the existing "#loginURL" link is
	 * retargeted and no new link is added.
	 */
	final Collection<String> SELF_SERVICE_COMPLETE_URLS = Arrays.asList("reset-complete", "unlock-account", "unlock-complete");
	
	@Override
	public boolean isExtending(Page page, String uri) {
		// Reads the header from the request bound to the current thread. A missing header gives
		// false rather than an exception.
		String userAgent = Request.get().getHeader("User-Agent");
		return Objects.nonNull(userAgent) && userAgent.startsWith("CredentialsWizard/");
	}

	@Override
	public void generateContent(Document doc, Page htmlPage) throws FileNotFoundException {
		
		if(log.isDebugEnabled()) {
			log.debug("Extending windows login page {}", htmlPage.getUri());
		}
		
		if(SELF_SERVICE_COMPLETE_URLS.contains(htmlPage.getUri())) {
			// These pages must contain an element with id loginURL, because selectFirst returns
			// null when nothing matches.
			doc.selectFirst("#loginURL").attr("href", "/app/ui/windows-exit");
		} else {
			Element actions = doc.selectFirst("#actions");
			// Pages without an actions container are left unchanged.
			if(Objects.nonNull(actions)) {
				
				if(log.isDebugEnabled()) {
					log.info("Adding exit link to windows login page {}", htmlPage.getUri());
				}
				
				actions.appendChild(Html.a("/app/ui/windows-exit")
						.addClass("text-decoration-none")
						.appendChild(new Element("sup").appendChild(Html.i18n("computers", "backToWindows.text"))));
			}
		}
		
	}

}
