/*
 * Stand-in for the GitHub REST API, as far as the changelog's providers call it, serving the one
 * repository history it is given to requests with its token (Authorization: Bearer): the compare of
 * two refs (at most 250 commits, as GitHub), a commit with its files, tag refs, the commit list
 * filtered by since/until and paged with a Link header, and issues.
 */
package stubs.github;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubs.git.GitApiStandIn;
import stubs.git.RepositoryHistory;
import stubs.git.RepositoryHistory.Commit;

/**
 * Takes only Bearer tokens, where GitHub also accepts "token" ones, and its html_url links point
 * at this server rather than the GitHub site.
 */
public class GitHubStandIn extends GitApiStandIn {

	private static final int COMPARE_LIMIT = 250;

	private GitHubStandIn(int port, RepositoryHistory history, String token) throws IOException {
		super(port, history, token);
	}

	/**
	 * Starts on the port (0: a free one).
	 */
	public static GitHubStandIn start(int port, RepositoryHistory history, String token) throws IOException {
		return new GitHubStandIn(port, history, token);
	}

	/**
	 * The API root, the provider's apiUrl.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	@Override
	protected String token(HttpExchange exchange) {
		var auth = exchange.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
	}

	@Override
	protected Object error(String message) {
		return Map.of("message", message);
	}

	@Override
	protected Answer answer(List<String> path, Map<String, String> query) {
		if (path.size() < 4 || !path.get(0).equals("repos") || !path.get(1).equals(history.owner())
				|| !path.get(2).equals(history.name())) {
			return null;
		}
		var rest = path.subList(3, path.size());
		switch (rest.get(0)) {
		case "compare":
			var refs = rest.size() == 2 ? rest.get(1).split("\\.\\.\\.", 2) : new String[0];
			if (refs.length != 2) {
				return null;
			}
			var base = history.find(refs[0]);
			var head = history.find(refs[1]);
			if (base.isEmpty() || head.isEmpty()) {
				return null;
			}
			var commits = history.between(base.get(), head.get());
			// Where head comes before base, this stub answers "identical" with ahead_by 0, unlike
			// GitHub, which reports "behind" with behind_by; it also gives no files array.
			var compare = JSON.createObjectNode().put("status", commits.isEmpty() ? "identical" : "ahead")
					.put("ahead_by", commits.size()).put("behind_by", 0).put("total_commits", commits.size());
			var list = compare.putArray("commits");
			commits.stream().limit(COMPARE_LIMIT).forEach(c -> list.add(commit(c)));
			return Answer.ok(compare);
		case "commits":
			if (rest.size() == 2) {
				return history.find(rest.get(1)).map(c -> Answer.ok(withFiles(c))).orElse(null);
			}
			var since = query.containsKey("since") ? Instant.parse(query.get("since")) : Instant.MIN;
			var until = query.containsKey("until") ? Instant.parse(query.get("until")) : Instant.MAX;
			var log = history.log().stream().filter(c -> !c.time().isBefore(since) && !c.time().isAfter(until))
					.toList();
			// Only a rel="next" link is sent, where GitHub also gives last, first and prev links
			// when they apply.
			var headers = hasNextPage(log, query) ? Map.of("Link", "<" + next(rest, query) + ">; rel=\"next\"")
					: Map.<String, String>of();
			return new Answer(200, page(log, query).stream().map(this::commit).toList(), headers);
		case "git":
			if (rest.size() == 4 && rest.get(1).equals("ref") && rest.get(2).equals("tags")) {
				return history.tagged(rest.get(3)).map(sha -> {
					var ref = JSON.createObjectNode().put("ref", "refs/tags/" + rest.get(3));
					ref.putObject("object").put("type", "commit").put("sha", sha);
					return Answer.ok(ref);
				}).orElse(null);
			}
			return null;
		case "issues":
			if (rest.size() != 2) {
				return null;
			}
			return history.issue(Integer.parseInt(rest.get(1))).map(i -> {
				var issue = JSON.createObjectNode().put("number", i.number()).put("title", i.title())
						.put("body", i.body()).put("state", i.open() ? "open" : "closed")
						.put("html_url", web("issues/" + i.number()));
				issue.putNull("assignee");
				issue.putNull("state_reason");
				return Answer.ok(issue);
			}).orElse(null);
		default:
			return null;
		}
	}

	private ObjectNode commit(Commit c) {
		var node = JSON.createObjectNode().put("sha", c.sha()).put("html_url", web("commit/" + c.sha()));
		var commit = node.putObject("commit").put("message", c.message());
		commit.putObject("author").put("name", c.author()).put("email", c.email()).put("date", c.time().toString());
		commit.putObject("committer").put("name", c.author()).put("email", c.email()).put("date", c.time().toString());
		return node;
	}

	private ObjectNode withFiles(Commit c) {
		var node = commit(c);
		var files = node.putArray("files");
		for (var change : c.changes()) {
			// Files carry no status field (added, modified and so on), which GitHub includes.
			files.addObject().put("filename", change.path()).put("additions", change.additions())
					.put("deletions", change.deletions()).put("changes", change.additions() + change.deletions())
					.put("patch", change.diff());
		}
		return node;
	}

	private String web(String rest) {
		return getUrl() + "/" + history.owner() + "/" + history.name() + "/" + rest;
	}

	private String next(List<String> rest, Map<String, String> query) {
		var page = Integer.parseInt(query.getOrDefault("page", "1")) + 1;
		var params = new java.util.LinkedHashMap<>(query);
		params.put("page", String.valueOf(page));
		return getUrl() + "/repos/" + history.owner() + "/" + history.name() + "/" + String.join("/", rest) + "?"
				+ params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
	}
}
