/*
 * Adds a small muted line to the container of pages whose URI ends in "search/computers". The line
 * shows the registration public key through the "registrationKey.info" message.
 */
package com.elvevik.plugins.winlogin.computers;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class ComputerPageExtender implements HtmlPageExtender {

	@Autowired
	private SingletonObjectDatabase<ComputerConfiguration> config;

	@Override
	public boolean isExtending(Page page, String uri) {
		return uri.endsWith("search/computers");
	}

	@Override
	public void generateContent(Document document, Page htmlPage) throws IOException {

		// The page must contain a ".container" element, because selectFirst returns null when
		// nothing matches.
		document.selectFirst(".container")
			.appendChild(Html.div("row")
				.appendChild(Html.div("col-12")
					.appendChild(Html.i18n("computers", "registrationKey.info", config.getObject(ComputerConfiguration.class).getComputerRegistrationPublicKey()).addClass("small text-muted"))
				)
			);
					
	}

}
