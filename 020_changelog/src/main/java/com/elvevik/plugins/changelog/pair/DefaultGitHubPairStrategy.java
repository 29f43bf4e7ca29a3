/*
 * Builds a release gist for a native GitHub pairing. It delegates the request, with the source and
 * issue providers fixed at construction, to the enrichment service, so the request's pairing plays
 * no part in which providers are used.
 */
package com.elvevik.plugins.changelog.pair;

import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.model.PairingTypes;
import com.elvevik.plugins.changelog.provider.IssueTrackerProvider;
import com.elvevik.plugins.changelog.provider.SourceControlProvider;
import com.elvevik.plugins.changelog.service.CommitEnrichmentService;

public final class DefaultGitHubPairStrategy implements PairStrategy {
	
	public DefaultGitHubPairStrategy(SourceControlProvider githubSourceProvider,
			IssueTrackerProvider githubIssueProvider, CommitEnrichmentService enrichmentService) {
		this.githubSourceProvider = githubSourceProvider;
		this.githubIssueProvider = githubIssueProvider;
		this.enrichmentService = enrichmentService;
	}
	/**
	 * Set once by the constructor and shared across all calls to buildGist.
	 */
	private final SourceControlProvider githubSourceProvider;
	private final IssueTrackerProvider githubIssueProvider;
	private final CommitEnrichmentService enrichmentService;

	@Override
	public Domain.ReleaseGist buildGist(PairingTypes.ReleaseRequest request) {
		return enrichmentService.build(request, githubSourceProvider, githubIssueProvider);
	}
}
