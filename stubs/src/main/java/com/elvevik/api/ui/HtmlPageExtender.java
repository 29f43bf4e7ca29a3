/*
 * Stand-in for the platform that loads these plug-ins: changes the documents of the pages it
 * extends, at the start, after the content (and after all extenders' content) and at the end of
 * their making.
 */
package com.elvevik.api.ui;

import java.io.IOException;

import org.jsoup.nodes.Document;

public interface HtmlPageExtender {

	/**
	 * Whether it extends the page at the URI; by default whether it extends the page (the form of
	 * the other platform generation).
	 */
	default boolean isExtending(Page page, String uri) {
		return isExtending(page);
	}

	default boolean isExtending(Page page) {
		return false;
	}

	default void processStart(Document doc, String uri, Page page) throws IOException {
	}

	default void generateContent(Document doc, Page page) throws IOException {
	}

	/**
	 * After every extender's content.
	 */
	default void afterDocumentExtensions(Document doc, Page page) throws IOException {
	}

	default void processEnd(Document doc, String uri, Page page) throws IOException {
	}

	default void processPost(Document doc, Page page) throws IOException {
	}
}
