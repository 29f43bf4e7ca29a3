/*
 * Drives the install-plugin page. While the installation is unlicensed the browser is redirected
 * away, so installation is exercised by calling the page bean directly inside a request passed
 * through the application's request filter. publish writes a sample plug-in zip and Maven metadata
 * into a temporary folder laid out as a repository, and post submits the page's form with that
 * folder's URI as the repository URL. The tests then query the plug-in manager for the installed
 * plug-in's state, version and class loader, and compare the feedback keys the page left.
 */
package com.elvevik.plugins.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.servlet.RequestFilter;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.FormProcessor;
import com.elvevik.api.ui.PageCache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pf4j.PluginClassLoader;
import org.pf4j.PluginState;
import org.pf4j.spring.SpringPluginManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The install-plugin page. It is locked while the installation has no licence, so its form is posted
 * to the page bean as the platform hands it a posted form, within a request; the repository is a
 * Maven repository folder.
 */
@ProgramTest
class InstallPluginPageTest {

	static final String PAGE = "/app/ui/install-plugin";

	/**
	 * Static, so all tests of the class share one repository folder; publishing a later version
	 * overwrites the metadata an earlier one wrote.
	 */
	@TempDir
	static Path repository;

	@LocalServerPort
	int port;

	@Autowired
	InstallPluginPage page;

	@Autowired
	RequestFilter requestFilter;

	@Autowired
	PageCache pageCache;

	@Autowired
	SpringPluginManager pluginManager;

	@Test
	void pageIsLockedWhileUnlicensed() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The home page's URI is resolved from the page cache, so the expected redirect target
		// does not depend on which class is home.
		var home = "/app/ui/" + pageCache.resolvePage(pageCache.getHomeClass()).getUri();
		// List.of sends both requests before the loop starts; the GET and the POST must each
		// redirect to the home page instead of showing or processing the form.
		for (var response : List.of(browser.get(PAGE), browser.post(PAGE, "groupId", "com.example.plugins"))) {
			assertEquals(302, response.statusCode());
			assertTrue(response.headers().firstValue("Location").orElseThrow().endsWith(home));
		}
	}

	@Test
	void pluginIsInstalledFromTheRepositoryStartedAndUpdated() throws Exception {
		publish("1.0.0");
		var document = post("sample-plugin");
		assertEquals(List.of("info.pluginInstalled"), document.feedback);
		// After installing, the page writes the repository URL back into its form field.
		assertEquals(repository.toUri().toString(), document.page.getElementById("repositoryUrl").val());
		var plugin = pluginManager.getPlugin("sample-plugin");
		assertEquals(PluginState.STARTED, plugin.getPluginState());
		assertEquals("1.0.0", plugin.getDescriptor().getVersion());
		// The entry class must come from a plug-in class loader, that is, loaded from the zip,
		// even though SamplePlugin is also on the test classpath.
		assertInstanceOf(PluginClassLoader.class, plugin.getPlugin().getClass().getClassLoader());

		// Publishing 1.1.0 makes it the release in the metadata, so the same post upgrades the
		// running plug-in.
		publish("1.1.0");
		assertEquals(List.of("info.pluginInstalled"), post("sample-plugin").feedback);
		plugin = pluginManager.getPlugin("sample-plugin");
		assertEquals(PluginState.STARTED, plugin.getPluginState());
		assertEquals("1.1.0", plugin.getDescriptor().getVersion());
		// After the upgrade, no file of the 1.0.0 artifact may remain in the first plug-ins root.
		try (var files = Files.list(pluginManager.getPluginsRoots().get(0))) {
			assertTrue(files.noneMatch(f -> f.getFileName().toString().startsWith("sample-plugin-1.0.0")));
		}
	}

	@Test
	void artifactTheRepositoryLacksIsReported() throws Exception {
		// An artifact with no folder or metadata in the repository yields only the error feedback
		// key.
		assertEquals(List.of("error.noSuchPlugin"), post("no-such-plugin").feedback);
	}

	record Result(Document page, List<String> feedback) {
	}

	/**
	 * The form posted to the page bean inside a request, as the platform hands it over; gives the
	 * page's document and the keys of the feedback it left.
	 */
	private Result post(String artifactId) throws Exception {
		var request = new MockHttpServletRequest("POST", PAGE);
		request.setParameter("groupId", "com.example.plugins");
		request.setParameter("artifactId", artifactId);
		request.setParameter("repositoryUrl", repository.toUri().toString());
		request.setParameter("repositoryUsername", "");
		request.setParameter("repositoryPassword", "");
		Document document;
		try (var in = InstallPluginPage.class.getResourceAsStream("InstallPluginPage.html")) {
			// The page template is parsed afresh on each call, so processForm writes its values
			// into a new document every time.
			document = Jsoup.parse(in, "UTF-8", "");
		}
		// A one-element array lets the lambda, which may capture only effectively final locals,
		// hand back the feedback list.
		var feedback = new Object[1];
		// Running inside the filter gives processForm and Feedback.take the request-bound state
		// they work with, such as the pending feedback messages.
		requestFilter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
			try {
				page.processForm(document, FormProcessor.bind(InstallPluginPage.InstallForm.class, request));
			} catch (Exception e) {
				// The chain's doFilter cannot throw every Exception, so checked ones are rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
			// Taken inside the chain, while the request is still in progress.
			feedback[0] = Feedback.take().stream().map(Feedback.Message::key).toList();
		});
		@SuppressWarnings("unchecked")
		var keys = (List<String>) feedback[0];
		return new Result(document, keys);
	}

	/**
	 * Puts version of the sample plug-in in the repository folder, as a pf4j plug-in zip, and names it
	 * the release in the artifact's metadata.
	 */
	private static void publish(String version) throws Exception {
		var artifact = repository.resolve("com/example/plugins/sample-plugin");
		// The path follows the Maven layout of groupId folders, then artifactId, then version. The
		// metadata file sits one level up and names this version as both latest and release.
		Files.createDirectories(artifact.resolve(version));
		Files.writeString(artifact.resolve("maven-metadata.xml"), "<metadata><groupId>com.example.plugins</groupId>"
				+ "<artifactId>sample-plugin</artifactId><versioning><latest>" + version + "</latest><release>" + version
				+ "</release></versioning></metadata>");
		// Resource path of the compiled SamplePlugin class, copied into the zip under classes/.
		var classFile = SamplePlugin.class.getName().replace('.', '/') + ".class";
		try (var zip = new ZipOutputStream(Files.newOutputStream(artifact.resolve(version + "/sample-plugin-" + version + ".zip")));
				var in = SamplePlugin.class.getClassLoader().getResourceAsStream(classFile)) {
			// The descriptor gives the id, entry class, version and provider that pf4j reads from
			// the plug-in zip.
			zip.putNextEntry(new ZipEntry("plugin.properties"));
			zip.write(("plugin.id=sample-plugin\nplugin.class=" + SamplePlugin.class.getName() + "\nplugin.version=" + version
					+ "\nplugin.provider=Example\n").getBytes());
			zip.putNextEntry(new ZipEntry("classes/" + classFile));
			in.transferTo(zip);
		}
	}
}
