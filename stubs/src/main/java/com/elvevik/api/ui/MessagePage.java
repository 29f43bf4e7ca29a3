/*
 * Stand-in for the platform that loads these plug-ins: a page showing one message (a title and a
 * text from a bundle, an icon and a link on). Made with its message, it redirects to the page bean
 * at /app/ui/message, which reads the message from the query.
 */
package com.elvevik.api.ui;

import com.elvevik.api.servlet.Request;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

@Component
public class MessagePage extends HtmlPage {

	private final String[] values;

	public MessagePage() {
		values = null;
	}

	public MessagePage(String bundle, String title, String message, String icon, String next) {
		values = new String[] { bundle, title, message, icon, next };
	}

	@Override
	public String getUri() {
		if (values == null) {
			return "message";
		}
		var uri = new StringBuilder("message");
		var names = new String[] { "bundle", "title", "message", "icon", "next" };
		for (int i = 0; i < names.length; i++) {
			uri.append(i == 0 ? '?' : '&').append(names[i]).append('=')
					.append(URLEncoder.encode(values[i], StandardCharsets.UTF_8));
		}
		return uri.toString();
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		var request = Request.get();
		var bundle = request.getParameter("bundle");
		document.getElementById("title").appendChild(Html.i18n(bundle, request.getParameter("title")));
		document.getElementById("message").appendChild(Html.i18n(bundle, request.getParameter("message")));
		document.getElementById("icon").addClass("fa-solid").addClass(request.getParameter("icon"));
		var next = request.getParameter("next");
		document.getElementById("next").attr("href", next != null && next.startsWith("/") ? next : "/app/ui/");
	}
}
