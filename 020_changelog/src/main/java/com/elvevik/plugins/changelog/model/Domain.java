/*
 * Immutable records for the data a changelog build passes around: references to a repository and
 * an issue project, commits, diff counts, ticket keys and issue details. A CommitEnvelope pairs a
 * commit with the ticket references extracted from it. A CommitIssueSlice pairs the commit with
 * resolved issue summaries instead. A ReleaseGist gathers the slices for one tag range, together
 * with a separate list of distinct issues.
 */
package com.elvevik.plugins.changelog.model;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.elvevik.plugins.changelog.model.ProviderTypes.IssueSystem;
import com.elvevik.plugins.changelog.model.ProviderTypes.SourceSystem;

public interface Domain {
	
	public static record TagRange(
			String fromTag,
			String toTag) {
	}

	public static record RepositoryRef(
			SourceSystem system,
			String ownerOrWorkspace,
			String projectOrRepo,
			Optional<String> namespace,
			URI baseUri) {
	}

	public static record IssueProjectRef(
			IssueSystem system,
			String projectKeyOrRepo,
			Optional<String> namespace,
			URI baseUri) {
	}

	public static record CommitRef(
			String sha,
			String shortSha,
			String title,
			String message,
			String authorName,
			String authorEmail,
			Instant authoredAt,
			URI webUrl) {
	}

	public static record DiffSummary(
			int filesChanged,
			int linesAdded,
			int linesRemoved,
			Optional<String> rawPatch) {
	}

	/**
	 * sourceText is optional, so a ticket key can exist without any accompanying text.
	 */
	public static record TicketRef(
			IssueSystem system,
			String key,
			Optional<String> sourceText) {
	}

	/**
	 * Fields that a tracker may not supply are Optional, and any extra values go into the string
	 * map attributes.
	 */
	public static record IssueSummary(
			IssueSystem system,
			String key,
			String title,
			String description,
			String status,
			Optional<String> type,
			Optional<String> assignee,
			URI webUrl,
			Map<String, String> attributes) {
	}

	public static record CommitEnvelope(
			CommitRef commit,
			List<TicketRef> extractedTickets,
			Optional<DiffSummary> diffSummary) {
	}

	public static record CommitIssueSlice(
			CommitRef commit,
			List<IssueSummary> issues,
			Optional<DiffSummary> diffSummary) {
	}

	public static record ReleaseGist(
			RepositoryRef repository,
			TagRange range,
			List<CommitIssueSlice> slices,
			List<IssueSummary> distinctIssues) {
	}
}
