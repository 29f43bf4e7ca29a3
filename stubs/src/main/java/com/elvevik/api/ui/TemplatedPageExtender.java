/*
 * Stand-in for the platform that loads these plug-ins: a page extender with an HTML template of its
 * own, <SimpleClassName>.html beside its class, whose body elements template() returns.
 */
package com.elvevik.api.ui;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public interface TemplatedPageExtender extends HtmlPageExtender {

	default Elements template() {
		var name = getClass().getSimpleName() + ".html";
		try (var in = getClass().getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException("No template " + name);
			}
			return Jsoup.parse(in, "UTF-8", "").body().children();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
