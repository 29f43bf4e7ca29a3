/*
 * Stand-in for the platform that loads these plug-ins: a page made from its view
 * <SimpleClassName>.html, found beside its class on the classpath, by its own code and its
 * extenders; a page whose @PageDependencies name "jquery" loads jQuery (the webjar of pom.xml).
 * The stylesheet of the theme in force is linked into every theme page; then the header
 * components, the menu (#menu), the waiting feedback (#feedback) and the i18n texts are filled in.
 */
package com.elvevik.api.ui;

import com.elvevik.api.app.App;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.menu.MenuService;
import com.elvevik.api.ui.pages.ext.BootstrapThemeService;
import com.elvevik.api.ui.pages.ext.Header;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

public abstract class HtmlPage implements Page {

	static final String JQUERY = "/webjars/jquery/3.7.1/jquery.min.js";

	@Autowired
	protected SessionUtils sessionUtils;

	public Class<?> getResourceClass() {
		return getClass();
	}

	public String getHtmlResource() {
		return getResourceClass().getSimpleName() + ".html";
	}

	/**
	 * A script beside the view, put into the page where there is one.
	 */
	public String getJsResource() {
		return getResourceClass().getSimpleName() + ".js";
	}

	/**
	 * A stylesheet beside the view, put into the page where there is one.
	 */
	public String getCssResource() {
		return getResourceClass().getSimpleName() + ".css";
	}

	protected void beforeProcess(String uri, HttpServletRequest request, HttpServletResponse response)
			throws FileNotFoundException {
	}

	/**
	 * Takes a posted form; runs after the extenders' processStart, so their checks come first.
	 */
	protected void processPost(Document document, String uri, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
	}

	protected void generateContent(Document document) throws IOException {
	}

	/**
	 * Runs once the extenders have made their content.
	 */
	protected void afterDocumentExtensions(Document document) throws IOException {
	}

	protected void documentComplete(Document document) throws IOException {
	}

	protected Document loadView() throws IOException {
		try (var in = getResourceClass().getResourceAsStream(getHtmlResource())) {
			if (in == null) {
				throw new FileNotFoundException(getResourceClass().getPackageName().replace('.', '/') + "/" + getHtmlResource());
			}
			return Jsoup.parse(in, "UTF-8", "");
		}
	}

	private static <T> void processForm(Document document, FormProcessor<T> page, HttpServletRequest request)
			throws IOException {
		try {
			page.processForm(document, FormProcessor.bind(page.getFormClass(), request));
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * The content of a resource beside the view, if there is one.
	 */
	private String resource(String name) throws IOException {
		if (name == null) {
			return null;
		}
		try (var in = getResourceClass().getResourceAsStream(name)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Makes the whole document of this page for the request.
	 */
	public Document process(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		beforeProcess(uri, request, response);
		var document = loadView();
		var dependencies = AnnotationUtils.findAnnotation(ClassUtils.getUserClass(this), PageDependencies.class);
		if (dependencies != null && Arrays.asList(dependencies.extensions()).contains("jquery")) {
			document.head().appendElement("script").attr("src", JQUERY);
		}
		var css = resource(getCssResource());
		if (css != null) {
			document.head().appendElement("style").appendChild(new DataNode(css));
		}
		var js = resource(getJsResource());
		if (js != null) {
			document.body().appendElement("script").appendChild(new DataNode(js));
		}
		List<HtmlPageExtender> extenders = App.beans(HtmlPageExtender.class).stream()
				.filter(e -> e.isExtending(this, uri)).toList();
		for (var ext : extenders) {
			ext.processStart(document, uri, this);
		}
		if ("POST".equals(request.getMethod())) {
			processPost(document, uri, request, response);
			if (this instanceof FormProcessor<?> form) {
				processForm(document, form, request);
			}
			for (var ext : extenders) {
				ext.processPost(document, this);
			}
		}
		generateContent(document);
		for (var ext : extenders) {
			ext.generateContent(document, this);
		}
		afterDocumentExtensions(document);
		for (var ext : extenders) {
			ext.afterDocumentExtensions(document, this);
		}
		var theme = App.bean(BootstrapThemeService.class).getTheme();
		if (isThemePage() && theme.hasCss()) {
			document.head().appendElement("link").attr("rel", "stylesheet").attr("href", theme.getThemeCssUrl()).attr("id", "bootstrapTheme");
		}
		documentComplete(document);
		for (var ext : extenders) {
			ext.processEnd(document, uri, this);
		}
		for (var header : App.beans(Header.class)) {
			for (var e : document.select("[jad:id=" + header.getName() + "]")) {
				header.process(document, e, this);
			}
		}
		App.bean(MenuService.class).render(document);
		var feedback = document.getElementById("feedback");
		if (feedback != null) {
			for (var m : Feedback.take()) {
				feedback.appendChild(Html.i18n(m.bundle(), m.key(), m.args()).addClass("alert").addClass("alert-" + m.type()));
			}
		}
		App.bean(I18nProcessor.class).process(document);
		return document;
	}
}
