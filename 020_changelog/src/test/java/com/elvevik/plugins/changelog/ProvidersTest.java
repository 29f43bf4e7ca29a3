/*
 * Builds a RepositoryHistory or a plain HttpServer, starts a server on a free port, and calls the
 * provider bean directly with a RepositoryRef whose URI points at that server. The server is
 * stopped in finally, so a failed assertion does not leave it running.
 */
package com.elvevik.plugins.changelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elvevik.api.app.App;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.plugins.changelog.http.RemoteCallException;
import com.elvevik.plugins.changelog.model.AuthTypes.BearerToken;
import com.elvevik.plugins.changelog.model.AuthTypes.PersonalAccessToken;
import com.elvevik.plugins.changelog.model.Domain.RepositoryRef;
import com.elvevik.plugins.changelog.model.Domain.TagRange;
import com.elvevik.plugins.changelog.model.ProviderTypes.SourceSystem;
import com.elvevik.plugins.changelog.provider.impl.GitHubSourceProvider;
import com.elvevik.plugins.changelog.provider.impl.GitLabSourceProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Instant;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import stubs.git.RepositoryHistory;
import stubs.git.RepositoryHistory.Change;
import stubs.github.GitHubStandIn;
import stubs.gitlab.GitLabStandIn;

/**
 * The providers' paging: past GitHub's compare limit of 250 commits the commits are read from the
 * tags' dates page by page, and a GitLab commit's diff is read page by page.
 */
@ProgramTest
class ProvidersTest {

	@Test
	void pastTheCompareLimitGitHubCommitsAreReadPageByPage() throws Exception {
		var history = new RepositoryHistory("acme", "big");
		var start = Instant.parse("2026-01-01T00:00:00Z");
		// v1 tags the start commit; the loop then adds 260 commits one minute apart and v2 tags
		// the last, so 260 commits lie between the tags, 10 past the compare limit.
		history.commit("Start", "Ada Lovelace", start).tag("v1");
		for (int i = 1; i <= 260; i++) {
			history.commit("Change " + i, "Ada Lovelace", start.plusSeconds(60L * i));
		}
		history.tag("v2");
		var github = GitHubStandIn.start(0, history, "token");
		try {
			var commits = App.bean(GitHubSourceProvider.class).commitsBetweenTags(
					new RepositoryRef(SourceSystem.GITHUB, "acme", "big", Optional.of("acme"), URI.create(github.getUrl())),
					new TagRange("v1", "v2"), new PersonalAccessToken("token"));
			// All 260 arrive, so reading carries on past the first page.
			assertEquals(260, commits.size());
			// The first entry is the newest commit, Change 260.
			assertEquals("Change 260", commits.get(0).title());
		} finally {
			github.stop();
		}
	}

	@Test
	void aGitLabCommitsDiffIsReadPageByPage() throws Exception {
		// Each of the 101 files changes by one removed and two added lines, so the diff should
		// total 101 files, 202 lines added and 101 removed.
		var changes = new Change[101];
		for (int i = 0; i < changes.length; i++) {
			changes[i] = new Change("src/File" + i + ".java", "-old\n+new\n+more\n");
		}
		var history = new RepositoryHistory("acme", "wide").commit("Touch every file", "Ada Lovelace",
				Instant.parse("2026-01-01T00:00:00Z"), changes);
		var gitlab = GitLabStandIn.start(0, history, "token");
		try {
			// The history holds a single commit, so the first log entry is the one that touched
			// every file.
			var sha = history.log().get(0).sha();
			var diff = App.bean(GitLabSourceProvider.class).diffForCommit(
					new RepositoryRef(SourceSystem.GITLAB, "acme", "wide", Optional.of("acme"), URI.create(gitlab.getUrl())),
					sha, new BearerToken("token")).orElseThrow();
			assertEquals(101, diff.filesChanged());
			assertEquals(202, diff.linesAdded());
			assertEquals(101, diff.linesRemoved());
		} finally {
			gitlab.stop();
		}
	}

	@Test
	void anErrorPageThatIsNotJsonKeepsItsStatus() throws Exception {
		// Binds to loopback on port 0, so the system picks a free port, read back through
		// getAddress.
		var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// An HTML body, not JSON, sent with status 404.
			var page = "<html><body>Not found</body></html>".getBytes();
			exchange.sendResponseHeaders(404, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			var e = assertThrows(RemoteCallException.class, () -> App.bean(GitHubSourceProvider.class).commitsBetweenTags(
					new RepositoryRef(SourceSystem.GITHUB, "acme", "gone", Optional.of("acme"), URI.create("http://127.0.0.1:" + server.getAddress().getPort())),
					new TagRange("v1", "v2"), new PersonalAccessToken("token")));
			// The exception keeps the server's 404 even though the body could not be read as JSON.
			assertEquals(404, e.statusCode());
		} finally {
			// Zero means the server stops without waiting for open exchanges.
			server.stop(0);
		}
	}
}
