/*
 * Stand-in for the platform that loads these plug-ins: fills each element carrying jad:bundle and
 * jad:i18n (arguments in jad:arg0, jad:arg1 ...) with the text of that key, before its children; the
 * key itself, where the code wrote it as the element's text, gives way to it.
 */
package com.elvevik.api.ui;

import com.elvevik.api.i18n.I18nService;

import java.util.ArrayList;
import java.util.Locale;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class I18nProcessor {

	@Autowired
	private I18nService i18nService;

	public void process(Document document) {
		for (var e : document.select("[jad:i18n]")) {
			var args = new ArrayList<Object>();
			for (int i = 0; e.hasAttr("jad:arg" + i); i++) {
				args.add(e.attr("jad:arg" + i));
			}
			var bundle = e.hasAttr("jad:bundle") ? e.attr("jad:bundle")
					: e.closest("[jad:bundle]") == null ? "" : e.closest("[jad:bundle]").attr("jad:bundle");
			e.textNodes().stream().filter(t -> t.text().trim().equals(e.attr("jad:i18n"))).forEach(t -> t.remove());
			e.prependText(i18nService.format(bundle, Locale.getDefault(), e.attr("jad:i18n"), args.toArray()));
		}
	}
}
