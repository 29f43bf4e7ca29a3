/*
 * Stand-in for the GitLab v4 API, as far as the changelog's providers call it, serving the one
 * repository history it is given (project owner/name) to requests with its token (PRIVATE-TOKEN or
 * Authorization: Bearer): the repository compare of two refs, a commit's diff paged with page and
 * per_page (X-Next-Page), and issues.
 */
package stubs.gitlab;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.git.GitApiStandIn;
import stubs.git.RepositoryHistory;
import stubs.git.RepositoryHistory.Commit;

/**
 * Finds the project only by its owner/name path, not by the numeric id that GitLab also accepts.
 */
public class GitLabStandIn extends GitApiStandIn {

	private GitLabStandIn(int port, RepositoryHistory history, String token) throws IOException {
		super(port, history, token);
	}

	/**
	 * Starts on the port (0: a free one).
	 */
	public static GitLabStandIn start(int port, RepositoryHistory history, String token) throws IOException {
		return new GitLabStandIn(port, history, token);
	}

	/**
	 * The API root, the provider's apiUrl.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/api/v4";
	}

	@Override
	protected String token(HttpExchange exchange) {
		var auth = exchange.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.startsWith("Bearer ") ? auth.substring(7)
				: exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN");
	}

	@Override
	protected Object error(String message) {
		return Map.of("message", message);
	}

	@Override
	protected Answer answer(List<String> path, Map<String, String> query) {
		if (path.size() < 5 || !path.subList(0, 3).equals(List.of("api", "v4", "projects"))
				|| !path.get(3).equals(history.owner() + "/" + history.name())) {
			return null;
		}
		var rest = path.subList(4, path.size());
		if (rest.equals(List.of("repository", "compare"))) {
			var from = history.find(query.getOrDefault("from", ""));
			var to = history.find(query.getOrDefault("to", ""));
			if (from.isEmpty() || to.isEmpty()) {
				return null;
			}
			// Unlike GitLab, the compare has no diffs array.
			var compare = JSON.createObjectNode().put("compare_timeout", false)
					.put("compare_same_ref", from.get().equals(to.get()));
			compare.set("commit", commit(to.get()));
			var commits = compare.putArray("commits");
			history.between(from.get(), to.get()).forEach(c -> commits.add(commit(c)));
			return Answer.ok(compare);
		}
		if (rest.size() == 4 && rest.get(0).equals("repository") && rest.get(1).equals("commits")
				&& rest.get(3).equals("diff")) {
			return history.find(rest.get(2)).map(c -> {
				// new_file, renamed_file and deleted_file are always false here, where GitLab sets
				// them from the change.
				var diffs = c.changes().stream().map(change -> (Object) JSON.createObjectNode()
						.put("old_path", change.path()).put("new_path", change.path()).put("diff", change.diff())
						.put("new_file", false).put("renamed_file", false).put("deleted_file", false)).toList();
				var headers = new HashMap<String, String>();
				// X-Per-Page, X-Total-Pages and X-Prev-Page, which GitLab also sends, are left
				// out.
				headers.put("X-Total", String.valueOf(diffs.size()));
				headers.put("X-Page", query.getOrDefault("page", "1"));
				headers.put("X-Next-Page", hasNextPage(diffs, query)
						? String.valueOf(Integer.parseInt(query.getOrDefault("page", "1")) + 1) : "");
				return new Answer(200, page(diffs, query), headers);
			}).orElse(null);
		}
		if (rest.size() == 2 && rest.get(0).equals("issues")) {
			return history.issue(Integer.parseInt(rest.get(1))).map(i -> {
				var issue = JSON.createObjectNode().put("iid", i.number()).put("title", i.title())
						.put("description", i.body()).put("state", i.open() ? "opened" : "closed")
						.put("confidential", false).put("web_url", web("issues/" + i.number()));
				issue.putArray("labels");
				issue.putNull("assignee");
				issue.putNull("milestone");
				return Answer.ok(issue);
			}).orElse(null);
		}
		return null;
	}

	private ObjectNode commit(Commit c) {
		return JSON.createObjectNode().put("id", c.sha()).put("short_id", c.sha().substring(0, 8))
				.put("title", c.title()).put("message", c.message()).put("author_name", c.author())
				.put("author_email", c.email()).put("authored_date", c.time().toString())
				.put("web_url", web("commit/" + c.sha()));
	}

	private String web(String rest) {
		return "http://127.0.0.1:" + getPort() + "/" + history.owner() + "/" + history.name() + "/-/" + rest;
	}
}
