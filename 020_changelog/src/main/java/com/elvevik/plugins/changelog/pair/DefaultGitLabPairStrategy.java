/*
 * Builds a release gist for a native GitLab pairing. It forwards the request and the providers
 * fixed at construction to the enrichment service without inspecting the request.
 */
package com.elvevik.plugins.changelog.pair;

import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.model.PairingTypes;
import com.elvevik.plugins.changelog.provider.IssueTrackerProvider;
import com.elvevik.plugins.changelog.provider.SourceControlProvider;
import com.elvevik.plugins.changelog.service.CommitEnrichmentService;

public final class DefaultGitLabPairStrategy implements PairStrategy {
	
	public DefaultGitLabPairStrategy(SourceControlProvider sourceProvider,
			IssueTrackerProvider issueProvider, CommitEnrichmentService enrichmentService) {
		this.sourceProvider = sourceProvider;
		this.issueProvider = issueProvider;
		this.enrichmentService = enrichmentService;
	}
	/**
	 * Fixed at construction; every request uses these same collaborators.
	 */
	private final SourceControlProvider sourceProvider;
	private final IssueTrackerProvider issueProvider;
	private final CommitEnrichmentService enrichmentService;

	@Override
	public Domain.ReleaseGist buildGist(PairingTypes.ReleaseRequest request) {
		return enrichmentService.build(request, sourceProvider, issueProvider);
	}
}
