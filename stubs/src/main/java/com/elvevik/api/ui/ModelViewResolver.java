/*
 * Stand-in for the platform that loads these plug-ins: a web controller's view named <name>.html is
 * the page templates/<name>.html on the classpath, each element whose id names a model attribute
 * showing that attribute's value as its text.
 */
package com.elvevik.api.ui;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.core.Ordered;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

@Component
public class ModelViewResolver implements ViewResolver, Ordered {

	@Override
	public View resolveViewName(String viewName, Locale locale) {
		var page = new ClassPathResource("templates/" + viewName);
		if (!viewName.endsWith(".html") || !page.exists()) {
			return null;
		}
		return new View() {

			@Override
			public String getContentType() {
				return "text/html;charset=UTF-8";
			}

			@Override
			public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
				Document document;
				try (var in = page.getInputStream()) {
					document = Jsoup.parse(in, "UTF-8", "");
				}
				model.forEach((name, value) -> {
					var element = document.getElementById(name);
					if (element != null && value != null) {
						element.text(String.valueOf(value));
					}
				});
				response.setContentType(getContentType());
				response.getOutputStream().write(document.outerHtml().getBytes(StandardCharsets.UTF_8));
			}
		};
	}

	@Override
	public int getOrder() {
		return Ordered.HIGHEST_PRECEDENCE;
	}
}
