/*
 * Stand-in for the platform that loads these plug-ins: the page header component. The page pipeline
 * hands each element whose jad:id equals a Header bean's getName() to that bean.
 */
package com.elvevik.api.ui.pages.ext;

import com.elvevik.api.ui.Page;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Header {

	public void process(Document document, Element element, Page page) {
	}

	public String getName() {
		return "header";
	}
}
