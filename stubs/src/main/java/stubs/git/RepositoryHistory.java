/*
 * The repository the stand-ins of the GitHub REST and GitLab v4 APIs (stubs.github, stubs.gitlab)
 * serve: a line of commits, each with its message, author, time and changed files (unified diff
 * text), lightweight tags on commits, and issues. Commit ids are SHA-1 hashes of the parent's id and
 * the commit's content.
 */
package stubs.git;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class RepositoryHistory {

	/**
	 * A changed file: its path and the diff of its lines ('+' added, '-' removed).
	 */
	public record Change(String path, String diff) {

		public int additions() {
			return count('+');
		}

		public int deletions() {
			return count('-');
		}

		private int count(char mark) {
			return (int) diff.lines().filter(l -> !l.isEmpty() && l.charAt(0) == mark).count();
		}
	}

	public record Commit(String sha, String message, String author, String email, Instant time, List<Change> changes) {

		public String title() {
			return message.lines().findFirst().orElse("");
		}
	}

	public record Issue(int number, String title, String body, boolean open) {
	}

	private final String owner;
	private final String name;
	private final List<Commit> commits = new ArrayList<>();
	private final Map<String, String> tags = new LinkedHashMap<>();
	private final Map<Integer, Issue> issues = new LinkedHashMap<>();

	/**
	 * An empty repository owner/name.
	 */
	public RepositoryHistory(String owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	/**
	 * A small history to try by hand (stubs.StandIns): acme/widgets, two commits between tags v1.0
	 * and v1.1, the second closing issue #1.
	 */
	public static RepositoryHistory sample() {
		return new RepositoryHistory("acme", "widgets")
				.commit("Initial import", "Ada Lovelace", Instant.parse("2026-01-01T10:00:00Z"), new Change("README.md", "+# Widgets\n"))
				.tag("v1.0")
				.commit("feat: add the widget list", "Ada Lovelace", Instant.parse("2026-02-01T10:00:00Z"),
						new Change("src/List.java", "+class List {\n+}\n"))
				.commit("fix: count each widget once (fixes #1)", "Bob Babbage", Instant.parse("2026-03-01T10:00:00Z"),
						new Change("src/Count.java", "-n += 2;\n+n += 1;\n"))
				.tag("v1.1")
				.issue(1, "Widgets are counted twice", "The total is double.", false);
	}

	public String owner() {
		return owner;
	}

	public String name() {
		return name;
	}

	/**
	 * Adds a commit on top of the last one.
	 */
	public synchronized RepositoryHistory commit(String message, String author, Instant time, Change... changes) {
		var parent = commits.isEmpty() ? "" : commits.get(commits.size() - 1).sha();
		var content = new StringBuilder(parent).append('\n').append(message).append('\n').append(author).append('\n')
				.append(time);
		for (var change : changes) {
			content.append('\n').append(change.path()).append('\n').append(change.diff());
		}
		commits.add(new Commit(sha1(content.toString()), message, author,
				author.toLowerCase().replace(' ', '.') + "@users.example", time, List.of(changes)));
		return this;
	}

	/**
	 * Tags the last commit.
	 */
	public synchronized RepositoryHistory tag(String tag) {
		tags.put(tag, commits.get(commits.size() - 1).sha());
		return this;
	}

	public synchronized RepositoryHistory issue(int number, String title, String body, boolean open) {
		issues.put(number, new Issue(number, title, body, open));
		return this;
	}

	public synchronized Optional<String> tagged(String tag) {
		return Optional.ofNullable(tags.get(tag));
	}

	public synchronized Optional<Commit> find(String ref) {
		var sha = tags.getOrDefault(ref, ref);
		return commits.stream().filter(c -> c.sha().equals(sha) || (sha.length() >= 7 && c.sha().startsWith(sha)))
				.findFirst();
	}

	public synchronized Optional<Issue> issue(int number) {
		return Optional.ofNullable(issues.get(number));
	}

	/**
	 * The commits after the first ref up to the second, oldest first (empty where the second does
	 * not follow the first).
	 */
	public synchronized List<Commit> between(Commit from, Commit to) {
		var start = commits.indexOf(from);
		var end = commits.indexOf(to);
		return start < end ? List.copyOf(commits.subList(start + 1, end + 1)) : List.of();
	}

	/**
	 * Every commit, newest first.
	 */
	public synchronized List<Commit> log() {
		var log = new ArrayList<>(commits);
		java.util.Collections.reverse(log);
		return log;
	}

	private static String sha1(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
