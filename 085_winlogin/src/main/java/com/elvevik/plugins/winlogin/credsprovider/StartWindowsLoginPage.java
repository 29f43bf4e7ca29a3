/*
 * Serves the "windows-start-login" page and, when the session holds a byte array under "e", writes
 * it Base64-encoded into the #e field.
 */
package com.elvevik.plugins.winlogin.credsprovider;

import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;

import java.io.IOException;
import java.util.Base64;
import java.util.Objects;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;

@Extension
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "i18n" } )
public class StartWindowsLoginPage extends HtmlPage {

	@Override
	public String getUri() {
		return "windows-start-login";
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		super.generateContent(document);		
		byte[] data = (byte[]) Request.get().getSession().getAttribute("e");
		
		// Without the attribute the field keeps whatever the template holds; bytes 0x01 0x02 0x03
		// would be written as "AQID".
		if(Objects.nonNull(data)) {
		
			String e = Base64.getEncoder().encodeToString(data);
			document.select("#e").first().val(e);

		}
	}
}
