/*
 * Stand-in for the platform that loads these plug-ins: its plug-in manager. It keeps the Maven
 * repository set last (http(s) with basic sign-in, or a file: folder) and installs a plug-in from
 * it: the version maven-metadata.xml names (the release, or the latest where snapshots are taken),
 * its <artifactId>-<version>.zip fetched into the plug-in folder of the SpringPluginManager, in
 * place of any earlier version there (unloaded first where loaded). It logs what it installed.
 */
package com.elvevik.api.plugins;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.pf4j.spring.SpringPluginManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PluginManagerService {

	static Logger log = LoggerFactory.getLogger(PluginManagerService.class);

	@Autowired
	private SpringPluginManager pluginManager;

	private String repositoryUrl;
	private String repositoryUsername;
	private char[] repositoryPassword;

	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	public String getRepositoryUsername() {
		return repositoryUsername;
	}

	public void setRepository(String url, String username, char[] password) {
		this.repositoryUrl = url;
		this.repositoryUsername = username;
		this.repositoryPassword = password;
	}

	/**
	 * Fetches the plug-in's zip into the plug-in folder and gives its path.
	 *
	 * @throws IllegalArgumentException where no repository is set or its metadata names no version
	 * @throws UncheckedIOException with a NoSuchFileException where the repository has no such
	 *                              artifact
	 */
	public Path installOrUpdate(String groupId, String artifactId, boolean snapshots) {
		if (repositoryUrl == null || repositoryUrl.isBlank()) {
			throw new IllegalArgumentException("No plug-in repository is set");
		}
		var base = repositoryUrl.replaceAll("/+$", "") + "/" + groupId.replace('.', '/') + "/" + artifactId + "/";
		try {
			String metadata;
			try (var in = open(base + "maven-metadata.xml")) {
				metadata = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			var version = element(metadata, snapshots ? "latest" : "release");
			if (version == null) {
				throw new IllegalArgumentException("No version of " + groupId + ":" + artifactId + " in " + repositoryUrl);
			}
			var folder = pluginManager.getPluginsRoots().get(0);
			Files.createDirectories(folder);
			removeEarlier(folder, artifactId);
			var zip = folder.resolve(artifactId + "-" + version + ".zip");
			try (var in = open(base + version + "/" + artifactId + "-" + version + ".zip")) {
				Files.copy(in, zip, StandardCopyOption.REPLACE_EXISTING);
			}
			log.info("Installed plug-in {}:{}:{} as {}", groupId, artifactId, version, zip);
			return zip;
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(new NoSuchFileException(e.getMessage()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void removeEarlier(Path folder, String artifactId) throws IOException {
		var earlier = Pattern.compile(Pattern.quote(artifactId) + "-\\d.*");
		for (var plugin : pluginManager.getPlugins()) {
			if (earlier.matcher(plugin.getPluginPath().getFileName().toString()).matches()) {
				pluginManager.unloadPlugin(plugin.getPluginId());
			}
		}
		try (var files = Files.list(folder)) {
			for (var path : files.filter(p -> earlier.matcher(p.getFileName().toString()).matches()).toList()) {
				FileUtils.deleteQuietly(path.toFile());
			}
		}
	}

	private InputStream open(String url) throws IOException {
		var connection = URI.create(url).toURL().openConnection();
		if (connection instanceof HttpURLConnection http && repositoryUsername != null && !repositoryUsername.isEmpty()) {
			http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(repositoryUsername + ":" + new String(repositoryPassword)).getBytes(StandardCharsets.UTF_8)));
		}
		return connection.getInputStream();
	}

	private static String element(String xml, String name) {
		var m = Pattern.compile("<" + name + ">\\s*([^<\\s]+)\\s*</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}
}
