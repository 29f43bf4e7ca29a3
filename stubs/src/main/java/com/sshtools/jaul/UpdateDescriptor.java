/*
 * Stand-in for the maker's update library (jaul): an update descriptor, the list of the packages
 * a release offers, fetched from its address. Its form here: an XML document
 *   <updateDescriptor baseUrl="..."><entry os="LINUX" arch="X86_64" type="INSTALLER"
 *   variant="SH" newVersion="1.2.3" fileName="app-1.2.3.sh"/>...</updateDescriptor>
 * where each file name is resolved against baseUrl (else the descriptor's own address).
 */
package com.sshtools.jaul;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class UpdateDescriptor {

	public enum MediaOS {
		LINUX, WINDOWS, MACOS, UNIX, OTHER
	}

	public enum MediaArch {
		X86_64, AARCH64, XPLATFORM
	}

	public enum MediaType {
		INSTALLER, ARCHIVE
	}

	public record MediaKey(MediaOS os, MediaArch arch, MediaType type, String variant) {

		/**
		 * The installer of this machine's system and architecture.
		 */
		public static MediaKey get() {
			var name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
			var os = name.contains("linux") ? MediaOS.LINUX
					: name.contains("windows") ? MediaOS.WINDOWS
							: name.contains("mac") ? MediaOS.MACOS
									: name.contains("bsd") || name.contains("sunos") ? MediaOS.UNIX : MediaOS.OTHER;
			var archName = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
			var arch = archName.equals("amd64") || archName.equals("x86_64") ? MediaArch.X86_64
					: archName.equals("aarch64") || archName.equals("arm64") ? MediaArch.AARCH64 : MediaArch.XPLATFORM;
			return new MediaKey(os, arch, MediaType.INSTALLER, "");
		}
	}

	public record Media(String version, URL url) {
	}

	private final Map<MediaKey, Media> mediaUrls;

	private UpdateDescriptor(Map<MediaKey, Media> mediaUrls) {
		this.mediaUrls = Collections.unmodifiableMap(mediaUrls);
	}

	/**
	 * Fetches and reads the descriptor at the address.
	 */
	public static UpdateDescriptor get(URI location) throws IOException {
		var client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpResponse<byte[]> response;
		try {
			response = client.send(HttpRequest.newBuilder(location).timeout(Duration.ofSeconds(60)).GET().build(),
					HttpResponse.BodyHandlers.ofByteArray());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while fetching " + location + ".", e);
		} catch (IOException e) {
			throw new IOException("The update descriptor " + location + " cannot be fetched. "
					+ (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), e);
		}
		if (response.statusCode() != 200) {
			throw new IOException("The update descriptor " + location + " answered " + response.statusCode() + ".");
		}
		try {
			var factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			var root = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(response.body()))
					.getDocumentElement();
			var base = root.getAttribute("baseUrl").isEmpty() ? location : location.resolve(root.getAttribute("baseUrl"));
			var map = new LinkedHashMap<MediaKey, Media>();
			var entries = root.getElementsByTagName("entry");
			for (int i = 0; i < entries.getLength(); i++) {
				var entry = (Element) entries.item(i);
				var key = new MediaKey(MediaOS.valueOf(entry.getAttribute("os")),
						MediaArch.valueOf(entry.getAttribute("arch")), MediaType.valueOf(entry.getAttribute("type")),
						entry.getAttribute("variant"));
				map.put(key, new Media(entry.getAttribute("newVersion"), base.resolve(entry.getAttribute("fileName")).toURL()));
			}
			return new UpdateDescriptor(map);
		} catch (MalformedURLException | IllegalArgumentException e) {
			throw new IOException("Invalid update descriptor " + location + ". " + e.getMessage(), e);
		} catch (Exception e) {
			throw new IOException("Unreadable update descriptor " + location + ". " + e.getMessage(), e);
		}
	}

	public Map<MediaKey, Media> getMediaUrls() {
		return mediaUrls;
	}
}
