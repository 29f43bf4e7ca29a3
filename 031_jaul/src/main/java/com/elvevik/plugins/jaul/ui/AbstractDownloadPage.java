/*
 * Fills an authenticated download page's HTML template with a product name, an info text and
 * radio-button download choices grouped by operating system. Subclasses supply the name, info and
 * update URL. A URL ending in updates.ini is read as INI, and each section is shown as a Windows
 * x86_64 installer. Any other URL is resolved to an update descriptor through JaulService, and
 * each of its media entries is shown. In both branches a shared map keeps one heading block per
 * operating system, and the version line is filled from the first entry rendered.
 */
package com.elvevik.plugins.jaul.ui;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.plugins.jaul.JaulService;
import com.sshtools.jaul.UpdateDescriptor.MediaArch;
import com.sshtools.jaul.UpdateDescriptor.MediaOS;
import com.sshtools.jaul.UpdateDescriptor.MediaType;
import com.sshtools.jini.INI;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Template base for product download pages; the three abstract methods are the only
 * product-specific input.
 */
public abstract class AbstractDownloadPage extends AuthenticatedPage {

	@AutowiredExtension
	private JaulService jaulService;

	@AutowiredExtension
	protected I18nService i18nService;

	@Override
	protected void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException {

		// Keyed by the OS enum name: the first entry for an OS builds its div, heading and list,
		// and later entries for that OS only append list items.
		var osMap = new HashMap<String, Element>();

		document.getElementById("titleText").attr("jad:arg0", productName());
		document.getElementsByTag("title").attr("jad:arg0", productName());
		document.getElementById("infoText").text(productInfo());
		if(updateUrl().endsWith("updates.ini")) {
			var url = new URL(updateUrl());
			try(var in = url.openStream()) {
				var ini = INI.fromInput(in);
				// An INI with no sections aborts rendering with an IllegalStateException instead
				// of producing an empty list.
				if(ini.allSectionsOr().isPresent()) {
					/* Each section of an updates.ini is listed as a Windows x86_64 installer */
					for(var section : ini.allSections()) {
						var el = document.getElementById("operatingSystems");
						var div = osMap.get(MediaOS.WINDOWS.name());
						// The MD5 value becomes the id prefix, so the radio id MD5-radio and the
						// label's for attribute point at the same input.
						var keyStr = section.get("MD5");
						if(div == null) {
							var versionEl = document.getElementById("version");
							// The version is written only while the element is blank, so the first
							// section processed decides the version shown.
							if(StringUtils.isBlank(versionEl.text()))
								versionEl.html(productName() + " v" + section.get("Version"));
							
							div = el.appendElement("div").attr("id", keyStr).addClass("os-list os-" + MediaOS.WINDOWS.name().toLowerCase());
							var h2El = div.appendElement("h2");
							h2El.appendElement("i").addClass(toIcon(MediaOS.WINDOWS));
							h2El.append("&nbsp;");
							h2El.appendElement("span").html(i18nService.format("jaul", Locale.getDefault(), "os." + MediaOS.WINDOWS));
							
							div.appendElement("ul").addClass("os-downloads").attr("id", "list-" + MediaOS.WINDOWS.name().toLowerCase());
							osMap.put(MediaOS.WINDOWS.name(), div);
						}
						
						var ul = div.getElementById("list-" + MediaOS.WINDOWS.name().toLowerCase());
						var li = ul.appendElement("li").addClass("m-1");
						var input = li.appendElement("input").
								attr("id", keyStr + "-radio").
								attr("type", "radio").
								attr("name", "selected").
								addClass("m-1").
								addClass("form-check-input").
								addClass("type-download-" + MediaType.INSTALLER.name().toLowerCase()).
								addClass("os-download-" + MediaOS.WINDOWS.name().toLowerCase()).
								addClass("arch-download-" + MediaArch.X86_64.name().toLowerCase());
						// jsoup's dataset map stores this as the data-download-url attribute,
						// which page scripts can read from the selected radio.
						input.dataset().put("download-url", section.get("Url"));
						var ib = li.appendElement("div");
						ib.addClass("d-inline-block").attr("style", "width: 20em;");
						var a = ib.appendElement("label").addClass("form-check-label").attr("for", keyStr + "-radio");
						a.html(i18nService.format("jaul", Locale.getDefault(), "arch." + MediaArch.X86_64) + " " + i18nService.format("jaul", Locale.getDefault(), "type." + MediaType.INSTALLER));
						var variant = li.appendElement("div").addClass("d-inline-block badge bg-success ms-2 me-2").attr("style", "width: 5em;");
						var filename = section.get("ServerFileName");
						// Takes the extension from the last dot onward: for app-1.2.exe the length
						// is 11 and the last dot is at 7, so the last 4 characters give .exe,
						// shown as .EXE.
						variant.html(StringUtils.right(filename, filename.length() - filename.lastIndexOf('.')).toUpperCase());
					}
				}
				else
					throw new IllegalStateException("Invalid update.ini specification!");
			}
		}
		else {
			jaulService.
			getUpdateDescriptor(updateUrl()).
			ifPresentOrElse(desc -> {
				var el = document.getElementById("operatingSystems");
				desc.getMediaUrls().forEach((key, media) -> {
					// The key doubles as the OS div id and the radio id prefix, so the label's for
					// attribute matches its input.
					String keyStr = toKey(key);
					var div = osMap.get(key.os().name());
					if(div == null) {
						var versionEl = document.getElementById("version");
						if(StringUtils.isBlank(versionEl.text()))
							versionEl.html(productName() + " v" + media.version());
						
						div = el.appendElement("div").attr("id", keyStr).addClass("os-list os-" + key.os().name().toLowerCase());
						var h2El = div.appendElement("h2");
						h2El.appendElement("i").addClass(toIcon(key.os()));
						h2El.append("&nbsp;");
						h2El.appendElement("span").html(i18nService.format("jaul", Locale.getDefault(), "os." + key.os()));
						
						div.appendElement("ul").addClass("os-downloads").attr("id", "list-" + key.os().name().toLowerCase());
						osMap.put(key.os().name(), div);
					}
					
					var ul = div.getElementById("list-" + key.os().name().toLowerCase());
					var li = ul.appendElement("li").addClass("m-1");
					var input = li.appendElement("input").
							attr("id", keyStr + "-radio").
							attr("type", "radio").
							attr("name", "selected").
							addClass("m-1").
							addClass("form-check-input").
							addClass("type-download-" + key.type().name().toLowerCase()).
							addClass("os-download-" + key.os().name().toLowerCase()).
							addClass("arch-download-" + key.arch().name().toLowerCase());
					input.dataset().put("download-url", media.url().toExternalForm());
					var ib = li.appendElement("div");
					ib.addClass("d-inline-block").attr("style", "width: 20em;");
					var a = ib.appendElement("label").addClass("form-check-label").attr("for", keyStr + "-radio");
					a.html(i18nService.format("jaul", Locale.getDefault(), "arch." + key.arch()) + " " + i18nService.format("jaul", Locale.getDefault(), "type." + key.type()));
					var variant = li.appendElement("div").addClass("d-inline-block badge bg-success ms-2 me-2").attr("style", "width: 5em;");
					// Descriptor entries show their media variant in the badge instead of a file
					// extension.
					variant.html(key.variant());
				});
			}, () -> {
			});
		}
	}

	protected abstract String productInfo();

	protected abstract String productName();

	/**
	 * Resources resolve against this base class, so every subclass shares
	 * AbstractDownloadPage.html, .js and .css.
	 */
	public Class<?> getResourceClass() {
		return AbstractDownloadPage.class;
	}

	public String getHtmlResource() {
		return String.format("%s.html", AbstractDownloadPage.class.getSimpleName());
	}

	public String getJsResource() {
		return String.format("%s.js", AbstractDownloadPage.class.getSimpleName());
	}

	public String getCssResource() {
		return String.format("%s.css", AbstractDownloadPage.class.getSimpleName());
	}

	protected abstract String updateUrl();

	static String toKey(com.sshtools.jaul.UpdateDescriptor.MediaKey key) {
		// Joins OS, arch, type and variant with hyphens and lower-cases the result so it can serve
		// as an HTML id.
		return (key.os() + "-" + key.arch() + "-" + key.type() + "-" + key.variant()).toLowerCase();
	}

	static String toIcon(com.sshtools.jaul.UpdateDescriptor.MediaOS os) {
		// Returns Font Awesome brand classes for known systems; any other OS gets the generic
		// asterisk icon.
		switch (os) {
		case LINUX:
			return "fa-brands fa-linux";
		case WINDOWS:
			return "fa-brands fa-windows";
		case MACOS:
			return "fa-brands fa-apple";
		case UNIX:
			return "fa-brands fa-freebsd";
		default:
			return "fa-asterisk";
		}
	}
}
