/*
 * Stand-in for the platform that loads these plug-ins: scripts of npm packages, linked from the
 * package folder the platform serves (/app/content/npm/<package>/<file>; no package is served here).
 */
package com.elvevik.utils;

import org.jsoup.nodes.Document;

public class Npm {

	public static void scripts(Document document, String pkg, String... files) {
		for (var file : files) {
			document.body().appendElement("script").attr("src", "/app/content/npm/" + pkg + "/" + file);
		}
	}
}
