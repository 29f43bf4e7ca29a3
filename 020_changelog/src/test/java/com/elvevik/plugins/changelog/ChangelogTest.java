package com.elvevik.plugins.changelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.menu.ApplicationMenu;
import com.elvevik.plugins.ai.AIStandIns;
import com.elvevik.plugins.changelog.entity.ReleaseStatus;
import com.elvevik.plugins.changelog.service.GitReleaseService;
import com.elvevik.plugins.changelog.task.GenerateBetweenTagsTask;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;

import stubs.git.RepositoryHistory;
import stubs.github.GitHubStandIn;
import stubs.gitlab.GitLabStandIn;

/**
 * Release notes and changelogs between two tags of a repository served by the GitHub and GitLab
 * stand-ins, written by the OpenAI stand-in, through the objects API (the settings and release
 * pages are refused while unlicensed).
 */
@ProgramTest
@ExtendWith({ AIStandIns.class, OutputCaptureExtension.class })
class ChangelogTest {

	static final String TOKEN = "token-of-this-run";
	static GitHubStandIn github;
	static GitLabStandIn gitlab;
	static String provider;

	@LocalServerPort
	int port;

	@Autowired
	GitReleaseService releases;

	@Autowired
	SchedulerService scheduler;

	@Autowired
	TenantService tenants;

	@BeforeAll
	static void repository() throws Exception {
		var history = RepositoryHistory.sample();
		github = GitHubStandIn.start(0, history, TOKEN);
		gitlab = GitLabStandIn.start(0, history, TOKEN);
		provider = System.getProperty("elvevik.ai.provider");
		// The OpenAI API takes the task and the gist as one user message.
		System.setProperty("elvevik.ai.provider", "openai");
	}

	@AfterAll
	static void stop() {
		github.stop();
		gitlab.stop();
		if (provider == null) {
			System.clearProperty("elvevik.ai.provider");
		} else {
			System.setProperty("elvevik.ai.provider", provider);
		}
	}

	@Test
	void theSourceProviderIsSetThroughTheObjectsApiWhileItsPageIsRefused() throws Exception {
		var browser = admin();
		assertEquals(302, browser.get("/app/ui/config/changelogArchitectConfig").statusCode());
		configure(browser, "GITLAB", gitlab.getUrl(), TOKEN);
		var config = new ObjectMapper().readTree(browser.get("/app/api/objects/changelogArchitectConfig").body());
		assertEquals("GITLAB", config.path("sourceProviders").path("type").asText());
		assertEquals(gitlab.getUrl(), config.path("sourceProviders").path("apiUrl").asText());
	}

	@Test
	void releasesAreKeptThroughTheObjectsApiAndTheirMenuOpensTheirSearchPage() throws Exception {
		var browser = admin();
		configure(browser, "GITHUB", github.getUrl(), TOKEN);
		var uuid = release(browser, "Widgets 1.1", "RELEASE_NOTES");
		var listed = browser.get("/app/api/objects/gitRelease").body();
		assertTrue(listed.contains(uuid));
		// Releases are not updatable.
		assertEquals(403, browser.postJson("/app/api/objects/gitRelease", "{\"uuid\":\"" + uuid + "\",\"name\":\"Other\"}").statusCode());
		assertTrue(App.beans(ApplicationMenu.class).stream().anyMatch(m -> m.getPath().equals("/app/ui/search/gitRelease")));
		assertEquals(302, browser.get("/app/ui/search/gitRelease").statusCode());
		waitFor(uuid);
	}

	@Test
	void releaseNotesFromGitHubAreGeneratedAndDownloaded() throws Exception {
		var browser = admin();
		configure(browser, "GITHUB", github.getUrl(), TOKEN);
		var uuid = release(browser, "Widgets 1.1", "RELEASE_NOTES");
		assertEquals(ReleaseStatus.COMPLETED, waitFor(uuid));
		var download = browser.get("/api/changelog/releases/" + uuid + "/download");
		assertEquals(200, download.statusCode());
		assertEquals("attachment; filename=\"release_notes-" + uuid + ".md\"",
				download.headers().firstValue("Content-Disposition").orElseThrow());
		assertTrue(download.body().startsWith("# Release Notes for Unreleased - unknown"), download.body());
		assertTrue(download.body().contains("## Highlights\n- feat: add the widget list"), download.body());
		assertTrue(download.body().contains("- fix: count each widget once (fixes #1)"), download.body());
	}

	@Test
	void aChangelogFromGitLabListsEveryCommitOnce() throws Exception {
		var browser = admin();
		configure(browser, "GITLAB", gitlab.getUrl(), TOKEN);
		var uuid = release(browser, "Widgets 1.1", "CHANGELOG");
		assertEquals(ReleaseStatus.COMPLETED, waitFor(uuid));
		var markdown = browser.get("/api/changelog/releases/" + uuid + "/download").body();
		assertTrue(markdown.startsWith("## [Unreleased] - unknown\n\n### Added\n"), markdown);
		assertEquals(3, markdown.split("\n- `").length, markdown);
		assertTrue(markdown.contains("feat: add the widget list"), markdown);
	}

	@Test
	void aBadTokenLeavesTheReleaseFailedWithTheReason() throws Exception {
		var browser = admin();
		configure(browser, "GITHUB", github.getUrl(), "not-the-token");
		var uuid = release(browser, "Widgets 1.1", "RELEASE_NOTES");
		assertEquals(ReleaseStatus.FAILED, waitFor(uuid));
		// the scheduler records the task's error just after the release is marked failed
		String error = null;
		for (int i = 0; i < 40 && error == null; i++, Thread.sleep(100)) {
			var record = scheduler.allObjects().iterator();
			while (record.hasNext()) {
				var task = record.next();
				if (task.getId().equals(GenerateBetweenTagsTask.class.getName())) {
					error = task.getLastError();
				}
			}
		}
		assertTrue(error != null && error.contains("-> 401"), error);
		assertEquals(404, browser.get("/api/changelog/releases/" + uuid + "/download").statusCode());
	}

	@Test
	void anAnswerOutsideTheAllowedSectionsLeavesTheReleaseFailed() throws Exception {
		var browser = admin();
		configure(browser, "GITLAB", gitlab.getUrl(), TOKEN);
		// The Gemini API takes the task and the gist as two messages: its stand-in reads the gist alone.
		System.setProperty("elvevik.ai.provider", "gemini");
		try {
			var uuid = release(browser, "Widgets 1.1", "CHANGELOG");
			assertEquals(ReleaseStatus.FAILED, waitFor(uuid));
			assertEquals(404, browser.get("/api/changelog/releases/" + uuid + "/download").statusCode());
		} finally {
			System.setProperty("elvevik.ai.provider", "openai");
		}
	}

	@Test
	void theDownloadNeedsAUserAndAKnownRelease() throws Exception {
		assertEquals(401, new Browser(port).get("/api/changelog/releases/no-such-release/download").statusCode());
		assertEquals(404, admin().get("/api/changelog/releases/no-such-release/download").statusCode());
	}

	@Test
	void theProductMarkerIsAProductAndItsStartupLogNamesTheProductInForce(CapturedOutput output) {
		var marker = App.bean(ChangelogArchitectProduct.class);
		assertEquals("CHANGELOG_ARCHITECT", marker.getProductCode());
		assertEquals("/app/content/images/changelog-logo.png", marker.getProductLogo());
		App.bean(ChangelogProductStartupLogger.class).onApplicationStartup();
		var products = App.bean(ProductService.class);
		assertTrue(output.getOut().contains("Active product name: " + products.getProductName()), output.getOut());
		assertTrue(output.getOut().contains("isRevenueGenerating: " + products.isRevenueGenerating()), output.getOut());
	}

	private Browser admin() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		return browser;
	}

	private static void configure(Browser browser, String type, String apiUrl, String token) throws Exception {
		var saved = browser.postJson("/app/api/objects/changelogArchitectConfig", """
				{"sourceProviders":{"type":"%s","apiUrl":"%s","auth":{"token":"%s","username":"acme"}}}"""
				.formatted(type, apiUrl, token));
		assertEquals(200, saved.statusCode(), saved.body());
	}

	private static String release(Browser browser, String name, String type) throws Exception {
		var saved = browser.postJson("/app/api/objects/gitRelease", """
				{"name":"%s","repository":"widgets","baseTag":"v1.0","targetTag":"v1.1","notesType":"%s"}"""
				.formatted(name, type));
		assertEquals(200, saved.statusCode(), saved.body());
		return new ObjectMapper().readTree(saved.body()).path("resource").path("uuid").asText();
	}

	/**
	 * The release's status once its generation has ended.
	 */
	private ReleaseStatus waitFor(String uuid) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			var status = tenants.asSystem(() -> releases.getObjectByUUID(uuid).getStatus());
			if (status == ReleaseStatus.COMPLETED || status == ReleaseStatus.FAILED) {
				return status;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("The release's generation did not end");
	}
}
