/*
 * Stand-in for the platform that loads these plug-ins: adds scripts and stylesheets to a document.
 */
package com.elvevik.api.ui;

import org.jsoup.nodes.Document;

public class PageHelper {

	public static void appendStylesheet(Document doc, String href) {
		doc.head().appendElement("link").attr("rel", "stylesheet").attr("href", href);
	}

	public static void appendStylesheet(Document doc, String href, String id) {
		doc.head().appendElement("link").attr("rel", "stylesheet").attr("href", href).attr("id", id);
	}

	public static void appendHeadScript(Document doc, String src) {
		doc.head().appendElement("script").attr("src", src);
	}

	public static void appendHeadScriptSnippet(Document doc, String script) {
		doc.head().appendElement("script").appendChild(new org.jsoup.nodes.DataNode(script));
	}

	public static void appendBodyScriptSnippet(Document doc, String script) {
		doc.body().appendElement("script").appendChild(new org.jsoup.nodes.DataNode(script));
	}

	/**
	 * Widens the Content-Security-Policy of the response of this request (SessionUtils).
	 */
	public static void addContentSecurityPolicy(String directive, String source) {
		com.elvevik.api.app.App.bean(com.elvevik.api.session.SessionUtils.class)
				.addContentSecurityPolicy(com.elvevik.api.servlet.Request.response(), directive, source);
	}

	public static void appendBodyScript(Document doc, String src) {
		doc.body().appendElement("script").attr("src", src);
	}
}
