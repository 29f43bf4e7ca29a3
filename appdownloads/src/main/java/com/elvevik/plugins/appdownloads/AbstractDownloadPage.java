/*
 * Renders an authenticated download page that lists installable files for a product, grouped by
 * operating system, from one of four catalogue sources chosen by the shape of updateUrl().
 * generateAuthenticatedContent fills the shared HTML template's title and info text, then
 * dispatches to the catalogue builder, which appends one group div per OS and one radio-button
 * list entry per file. Each builder records the group divs it creates in an osMap keyed by OS
 * name, so later files for the same OS join the existing list. Subclasses supply only the product
 * name, the info text and the catalogue URL.
 */
package com.elvevik.plugins.appdownloads;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.app.I18N;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.ui.AuthenticatedPage;
import com.elvevik.plugins.jaul.JaulService;
import com.sshtools.jaul.UpdateDescriptor;
import com.sshtools.jini.INI;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Subclasses share the same template, script and stylesheet because the resource getters below are
 * fixed to this class rather than the runtime subclass.
 */
public abstract class AbstractDownloadPage extends AuthenticatedPage {

	/**
	 * Used only for catalogues that are not embedded pages, JSON lists or INI files, where it
	 * resolves updateUrl() into an update descriptor.
	 */
	@AutowiredExtension
	private JaulService jaulService;
	
	/**
	 * Protected so subclasses can format messages too; every catalogue builder here reads OS,
	 * architecture and type labels from its "jaul" bundle.
	 */
	@AutowiredExtension
	protected I18nService i18nService;
	
	/**
	 * Holds one release read from the JSON list endpoint: a version string and the URLs of its
	 * files. The no-argument constructor lets Jackson create instances during deserialization.
	 */
	public static class DownloadDetails implements Serializable {
		
		public DownloadDetails() {
		}
		
		public DownloadDetails(String version, Collection<String> urls) {
			this.version = version;
			this.urls = urls;
		}

		private String version;
		private Collection<String> urls;
		
		public String getVersion() {
			return version;
		}
		
		public Collection<String> getUrls() {
			return urls;
		}
	}
	
	/**
	 * Branch order matters: the embedded-download test runs before the others, so a URL matching
	 * more than one pattern is treated as embedded. The embedded branch fills no osMap entries.
	 */
	@Override
	protected void generateAuthenticatedContent(Document document) throws IOException {
		
		// Maps an OS enum name to the div that groups that OS's downloads. It is created per
		// request and shared with whichever catalogue builder runs.
		var osMap = new HashMap<String, Element>();
		
		document.getElementById("titleText").attr("jad:arg0", productName());
		document.getElementsByTag("title").attr("jad:arg0", productName());
		document.getElementById("infoText").text(productInfo());
		
		// An embedded catalogue is shown in a 600 by 400 iframe, and the template's download link
		// and its parent are removed instead of building a list.
		if (updateUrl().contains("/embedded-download/")) {
			var el = document.getElementById("operatingSystems");
			var iframe = new Element("iframe"); 
			iframe.attr("src", updateUrl());
			iframe.attr("width", "600");
			iframe.attr("height", "400");
			el.appendChild(iframe);
			
			/* No download link */
			document.getElementById("downloadLink").parent().remove();
		}
		else if(updateUrl().contains("/list/current/")) 
			crmCatalogue(document, osMap);
		else if(updateUrl().endsWith("updates.ini")) 
			installAnywhereCatalogue(document, osMap);
		else 
			jaulCatalogue(document, osMap);
		
		// With a single OS group the heading adds nothing, so it is removed. The JSON and INI
		// builders each fill only one OS group, so their pages never keep headings; an empty map
		// keeps them.
		if(osMap.size() == 1) 
			document.getElementsByClass("os-title").remove();
	}

	/**
	 * Reads a ResourceStatus wrapping DownloadDetails as JSON from updateUrl() and lists every URL
	 * as a Linux x86_64 entry whose type label comes from the file name.
	 */
	private void crmCatalogue(Document document, HashMap<String, Element> osMap) throws IOException {
		ResourceStatus<DownloadDetails> resource;
		try(var in = urlConnection(updateUrl()).getInputStream()) {
			var mapper = new ObjectMapper();
			// Builds the generic type ResourceStatus<DownloadDetails> so Jackson can bind the
			// nested resource object to DownloadDetails.
			JavaType type = mapper.getTypeFactory().constructParametricType(ResourceStatus.class, DownloadDetails.class);
			resource = mapper.readValue(in, type);
		}
		
		var download = resource.getResource();
		for(var downloadUrl : download.urls) {
			var el = document.getElementById("operatingSystems");
			var div = osMap.get(UpdateDescriptor.MediaOS.LINUX.name());
			// The file name is whatever follows the last slash, or the whole string if there is
			// none.
			var filename = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
			var lastDash = filename.lastIndexOf('-');
			// The type is taken from the name ahead of the last two dashes. For
			// myapp-installer-1.0-2.rpm, keyStr is myapp-installer and type is INSTALLER. A name
			// with fewer than two dashes yields -1 here and is skipped.
			int secondLastDash = lastDash == -1 ? -1 : filename.lastIndexOf('-', lastDash - 1);
			if(secondLastDash == -1) 
				continue;
			var keyStr = filename.substring(0, secondLastDash);
			var type = keyStr.substring(keyStr.lastIndexOf('-') + 1).toUpperCase();
			
			// The first accepted file creates the Linux group and, if the version element is still
			// blank, fills it with the product name and release version; later files reuse the
			// group.
			if(div == null) {
				
				var versionEl = document.getElementById("version");
				if(StringUtils.isBlank(versionEl.text()))
					versionEl.html(productName() +  " v" + download.version);
						
				div = el.appendElement("div").
						attr("id", keyStr).addClass("os-list os-" + UpdateDescriptor.MediaOS.LINUX.name().toLowerCase());
				var h2 = div.appendElement("h2");
				h2.addClass("os-title");
					
				var icon = h2.appendElement("i");
				icon.addClass(toIcon(UpdateDescriptor.MediaOS.LINUX));
				h2.append("&nbsp;");
				h2.appendElement("span").html(i18nService.format("jaul", Locale.getDefault(), "os." + UpdateDescriptor.MediaOS.LINUX));
				div.appendElement("ul").addClass("os-downloads").attr("id", "list-" + UpdateDescriptor.MediaOS.LINUX.name().toLowerCase());
					
				osMap.put(UpdateDescriptor.MediaOS.LINUX.name(), div);
			}
				
			// The list is found by the id given when the group was created, so the id must match
			// the one built above.
			var ul = div.getElementById("list-" + UpdateDescriptor.MediaOS.LINUX.name().toLowerCase());
			var li = ul.appendElement("li").addClass("m-1");
			var input = li.appendElement("input").
					attr("id", keyStr + "-radio").
					attr("type", "radio").
					attr("name", "selected").
					addClass("m-1").
					addClass("form-check-input").
					addClass("type-download-" + UpdateDescriptor.MediaType.INSTALLER.name().toLowerCase()).
					addClass("os-download-" + UpdateDescriptor.MediaOS.LINUX.name().toLowerCase()).
					addClass("arch-download-" + UpdateDescriptor.MediaArch.X86_64.name().toLowerCase());
			// The file's URL is stored as a data-download-url attribute on its radio input.
			input.dataset().put("download-url", downloadUrl);
			
			var ib = li.appendElement("div");
			ib.addClass("d-inline-block").attr("style", "width: 20em;");
						
			var a = ib.appendElement("label").
					addClass("form-check-label").
					attr("for", keyStr + "-radio");
			a.html(
				i18nService.format("jaul", Locale.getDefault(), "arch." + UpdateDescriptor.MediaArch.X86_64.name()) + 
					" " + 
					i18nService.format("jaul", Locale.getDefault(), "type." + type)
			);
			
			var variant = li.appendElement("div");	
			variant.addClass("d-inline-block badge bg-success ms-2 me-2").attr("style", "width: 5em;");
			// The badge shows the extension with its dot in upper case: for
			// myapp-installer-1.0-2.rpm, length 25 minus the last-dot index 21 keeps four
			// characters, giving .RPM.
			variant.html(StringUtils.right(filename, filename.length() - filename.lastIndexOf('.')).toUpperCase());
		}
	}

	/**
	 * Lists every media entry from the update descriptor that JaulService finds for updateUrl(),
	 * using each entry's own OS, architecture, type and variant. If no descriptor is found,
	 * nothing is added.
	 */
	private void jaulCatalogue(Document document, HashMap<String, Element> osMap) {
		jaulService.getUpdateDescriptor(updateUrl()).ifPresentOrElse(desc -> {
			
			var el = document.getElementById("operatingSystems");
			desc.getMediaUrls().forEach((key,media) -> {
				var keyStr = toKey(key);
				// Groups are keyed by OS name alone, so entries with different architectures or
				// types for the same OS share one list.
				var div = osMap.get(key.os().name());
				if(div == null) {
					
					var versionEl = document.getElementById("version");
					if(StringUtils.isBlank(versionEl.text()))
						versionEl.html(productName() +  " v" + media.version());
						
					div = el.appendElement("div").attr("id", keyStr).addClass("os-list os-" + key.os().name().toLowerCase());
					var h2 = div.appendElement("h2");
					h2.addClass("os-title");
						
					var icon = h2.appendElement("i");
					icon.addClass(toIcon(key.os()));
					h2.append("&nbsp;");
					h2.appendElement("span").html(i18nService.format("jaul", Locale.getDefault(), "os." + key.os()));
					div.appendElement("ul").addClass("os-downloads").attr("id", "list-" + key.os().name().toLowerCase());
					
					osMap.put(key.os().name(), div);
				}
				
				// The list id uses the same lower-case OS name that was given when the group was
				// created.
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
						
				var a = ib.appendElement("label").
						addClass("form-check-label").
						attr("for", keyStr + "-radio");
				// The label joins the architecture text from resolveArchStr with the formatted
				// type text for this entry.
				a.html(resolveArchStr(key) + " " + i18nService.format("jaul", Locale.getDefault(), "type." + key.type()));
				
				var variant = li.appendElement("div");	
				variant.addClass("d-inline-block badge bg-success ms-2 me-2").attr("style", "width: 5em;");
				// The badge shows the descriptor's variant as given, not a file extension.
				variant.html(key.variant());
			});
			
		}, () -> {
		});
	}

	/**
	 * Reads an INI file from updateUrl() and lists each section as a Windows x86_64 installer,
	 * using the section's MD5, Version, Url and ServerFileName keys.
	 */
	private void installAnywhereCatalogue(Document document, HashMap<String, Element> osMap) throws MalformedURLException, IOException {
		try(var in = urlConnection(updateUrl()).getInputStream()) {
			var ini = INI.fromInput(in);
			// Input without any sections is rejected with an IllegalStateException instead of
			// producing an empty page.
			if(!ini.allSectionsOr().isPresent()) 
				throw new IllegalStateException("Invalid update.ini specification!");	
			
			for(var section : ini.allSections()) {
				var el = document.getElementById("operatingSystems");
				var div = osMap.get(UpdateDescriptor.MediaOS.WINDOWS.name());
				// The MD5 value serves as the element id prefix, so two sections with the same MD5
				// give radio inputs with the same id.
				var keyStr = section.get("MD5");
				
				if(div == null) {
					
					var versionEl = document.getElementById("version");
					if(StringUtils.isBlank(versionEl.text()))
						versionEl.html(productName() +  " v" + section.get("Version"));
						
					div = el.appendElement("div").
							attr("id", keyStr).addClass("os-list os-" + UpdateDescriptor.MediaOS.WINDOWS.name().toLowerCase());
					var h2 = div.appendElement("h2");
					h2.addClass("os-title");
						
					var icon = h2.appendElement("i");
					icon.addClass(toIcon(UpdateDescriptor.MediaOS.WINDOWS));
					h2.append("&nbsp;");
					h2.appendElement("span").html(i18nService.format("jaul", Locale.getDefault(), "os." + UpdateDescriptor.MediaOS.WINDOWS));
					div.appendElement("ul").addClass("os-downloads").attr("id", "list-" + UpdateDescriptor.MediaOS.WINDOWS.name().toLowerCase());
					
					osMap.put(UpdateDescriptor.MediaOS.WINDOWS.name(), div);
				}
				
				var ul = div.getElementById("list-" + UpdateDescriptor.MediaOS.WINDOWS.name().toLowerCase());
				var li = ul.appendElement("li").addClass("m-1");
				var input = li.appendElement("input").
						attr("id", keyStr + "-radio").
						attr("type", "radio").
						attr("name", "selected").
						addClass("m-1").
						addClass("form-check-input").
						addClass("type-download-" + UpdateDescriptor.MediaType.INSTALLER.name().toLowerCase()).
						addClass("os-download-" + UpdateDescriptor.MediaOS.WINDOWS.name().toLowerCase()).
						addClass("arch-download-" + UpdateDescriptor.MediaArch.X86_64.name().toLowerCase());
				// The Url key's value becomes the data-download-url attribute of the radio input.
				input.dataset().put("download-url", section.get("Url"));
				
				var ib = li.appendElement("div");
				ib.addClass("d-inline-block").attr("style", "width: 20em;");
							
				var a = ib.appendElement("label").
						addClass("form-check-label").
						attr("for", keyStr + "-radio");
				a.html(
					i18nService.format("jaul", Locale.getDefault(), "arch." + UpdateDescriptor.MediaArch.X86_64) + 
					" " + 
					i18nService.format("jaul", Locale.getDefault(), "type." + UpdateDescriptor.MediaType.INSTALLER)
				);
				
				var variant = li.appendElement("div");	
				variant.addClass("d-inline-block badge bg-success ms-2 me-2").attr("style", "width: 5em;");
				var filename = section.get("ServerFileName");
				// As in the JSON list, the badge is the upper-cased extension with its dot, taken
				// from ServerFileName.
				variant.html(StringUtils.right(filename, filename.length() - filename.lastIndexOf('.')).toUpperCase());
				
			}
		}
	}

	/**
	 * Opens an HTTPS connection to the URL. The cast means a URL that is not https fails with a
	 * ClassCastException.
	 */
	private HttpsURLConnection urlConnection(String url) throws IOException {
		// When either system property is true, the connection gets a trust manager that accepts
		// any certificate chain and a hostname verifier that accepts any host. If building that
		// setup throws, the exception is dropped and the plain connection below is returned.
		if(Boolean.getBoolean("elvevik.development") || Boolean.getBoolean("elvevik.ignoreDownloadApiSSLErrors")) {
			try {
				var trm = new X509TrustManager() {
	                public X509Certificate[] getAcceptedIssuers() {
	                    return null;
	                }

	                public void checkClientTrusted(X509Certificate[] certs, String authType) {
	                }

	                public void checkServerTrusted(X509Certificate[] certs, String authType) {
	                }
	            };
	            var sc = SSLContext.getInstance("SSL");
	            sc.init(null, new TrustManager[] { trm }, null);

	            var allHostsValid = new HostnameVerifier() {
	            	@Override
			        public boolean verify(String hostname, SSLSession session) {
			            return true;
			        }
			    };
			    
			    // Only this connection gets the custom socket factory and verifier; the JVM's
			    // default HTTPS settings stay as they were.
			    var con = (HttpsURLConnection) URI.create(url).toURL().openConnection();
			    con.setSSLSocketFactory(sc.getSocketFactory());
			    con.setHostnameVerifier(allHostsValid);
			    return con;
			}
			catch(Exception e) {
			}
		}
		// Opens the connection with the JVM's default certificate and hostname checks.
		return (HttpsURLConnection) URI.create(url).toURL().openConnection();
	}

	/**
	 * Prefers an OS-specific label such as arch.LINUX. followed by the architecture, so one
	 * architecture can be named differently per OS. Any exception from that lookup falls back to
	 * the generic arch. key.
	 */
	protected String resolveArchStr(UpdateDescriptor.MediaKey key) {
		String archStr;
		try {
			archStr = I18N.getResourceOrException(Locale.getDefault(), "jaul", "arch." + key.os().name() + "." + key.arch());
		}
		catch(Exception e) {
			archStr = i18nService.format("jaul", Locale.getDefault(), "arch." + key.arch());
		}
		return archStr;
	}
	
	protected abstract String productInfo();

	protected abstract String productName();
	
	@Override
	public Class<?> getResourceClass() {
		return AbstractDownloadPage.class;
	}

	@Override
	public String getHtmlResource() {
		return String.format("%s.html", AbstractDownloadPage.class.getSimpleName());
	}

	@Override
	public String getJsResource() {
		return String.format("%s.js", AbstractDownloadPage.class.getSimpleName());
	}

	@Override
	public String getCssResource() {
		return String.format("%s.css", AbstractDownloadPage.class.getSimpleName());
	}

	protected abstract String updateUrl();
	
	/**
	 * Builds a lower-case id from the media key's OS, architecture, type and variant joined by
	 * dashes. If those print as LINUX, X86_64, INSTALLER and deb, the result is
	 * linux-x86_64-installer-deb.
	 */
	static String toKey(UpdateDescriptor.MediaKey key) {
		return (key.os() + "-" + key.arch() + "-" + key.type() + "-" + key.variant()).toLowerCase();
	}

	/**
	 * Returns Font Awesome icon classes for the OS heading; any OS not listed gets fa-asterisk.
	 */
	static String toIcon(UpdateDescriptor.MediaOS os) {
		switch(os) {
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
