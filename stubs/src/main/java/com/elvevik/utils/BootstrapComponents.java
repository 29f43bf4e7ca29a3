/*
 * Stand-in for the platform that loads these plug-ins: Bootstrap components built as jsoup elements.
 */
package com.elvevik.utils;

import org.jsoup.nodes.Element;

public class BootstrapComponents {

	/**
	 * A progress bar showing value out of max, styled bg-{style}.
	 */
	public static Element progressBar(long max, long value, String style) {
		long pc = max <= 0 ? 0 : Math.max(0, Math.min(100, value * 100 / max));
		var bar = new Element("div").addClass("progress-bar").addClass("bg-" + style).attr("role", "progressbar")
				.attr("style", "width: " + pc + "%").attr("aria-valuenow", String.valueOf(value))
				.attr("aria-valuemin", "0").attr("aria-valuemax", String.valueOf(max));
		return new Element("div").addClass("progress").appendChild(bar);
	}
}
