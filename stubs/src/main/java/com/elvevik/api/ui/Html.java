/*
 * Stand-in for the platform that loads these plug-ins: small factories of jsoup elements. An i18n
 * element carries jad:bundle, jad:i18n and its arguments; the i18n processor fills its text.
 */
package com.elvevik.api.ui;

import org.jsoup.nodes.Element;

public class Html {

	private static Element el(String tag, String... classes) {
		var e = new Element(tag);
		for (var c : classes) {
			e.addClass(c);
		}
		return e;
	}

	public static Element div(String... classes) {
		return el("div", classes);
	}

	public static Element ul(String... classes) {
		return el("ul", classes);
	}

	public static Element li(String... classes) {
		return el("li", classes);
	}

	public static Element i(String... classes) {
		return el("i", classes);
	}

	public static Element button(String... classes) {
		return el("button", classes);
	}

	public static Element a(String href, String... classes) {
		return el("a", classes).attr("href", href);
	}

	public static Element span() {
		return new Element("span");
	}

	public static Element img(String src, String... classes) {
		return el("img", classes).attr("src", src);
	}

	public static Element span(String text, String... classes) {
		return el("span", classes).text(text);
	}

	public static Element small(String text) {
		return new Element("small").text(text);
	}

	public static Element input(String type, String name, String value) {
		return new Element("input").attr("type", type).attr("name", name).attr("id", name).val(value);
	}

	public static Element i18n(String bundle, String key, Object... args) {
		return i18n("span", bundle, key, args);
	}

	public static Element p(String text) {
		return new Element("p").text(text);
	}

	public static Element p(String bundle, String key, Object... args) {
		return i18n("p", bundle, key, args);
	}

	public static Element h5(String bundle, String key, Object... args) {
		return i18n("h5", bundle, key, args);
	}

	public static Element h2(String bundle, String key, Object... args) {
		return i18n("h2", bundle, key, args);
	}

	public static Element h4(String bundle, String key, Object... args) {
		return i18n("h4", bundle, key, args);
	}

	public static Element label(String bundle, String key, Object... args) {
		return i18n("label", bundle, key, args);
	}

	public static Element table(String... classes) {
		return el("table", classes);
	}

	public static Element h6(String bundle, String key, Object... args) {
		return i18n("h6", bundle, key, args);
	}

	private static Element i18n(String tag, String bundle, String key, Object... args) {
		var e = new Element(tag).attr("jad:bundle", bundle).attr("jad:i18n", key);
		for (int i = 0; i < args.length; i++) {
			e.attr("jad:arg" + i, String.valueOf(args[i]));
		}
		return e;
	}

	public static Element tr() {
		return new Element("tr");
	}

	public static Element td(String... classes) {
		return el("td", classes);
	}

	/**
	 * A button (its text from the bundle) with a dropdown of links, one for each pair (name, URL),
	 * appended to the parent; the classes go on the group.
	 */
	public static Element createButtonWithDropdown(org.jsoup.nodes.Document doc, Element parent, String id,
			java.util.List<NamePairValue> links, String bundle, String key, String... classes) {
		var group = div("dropdown").attr("id", id);
		for (var c : classes) {
			group.addClass(c);
		}
		group.appendChild(i18n("button", bundle, key).addClass("btn").addClass("btn-primary").addClass("dropdown-toggle")
				.attr("type", "button").attr("data-bs-toggle", "dropdown"));
		var menu = ul("dropdown-menu");
		for (var link : links) {
			menu.appendChild(li().appendChild(a(link.getValue(), "dropdown-item").text(link.getName())));
		}
		parent.appendChild(group.appendChild(menu));
		return group;
	}
}
