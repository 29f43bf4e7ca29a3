/*
 * Builds a release gist for a custom pairing, choosing providers per request instead of at
 * construction. The source and issue systems named in the pairing are looked up in their
 * registries, and both providers are passed with the request to the enrichment service.
 */
package com.elvevik.plugins.changelog.pair;

import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.model.PairingTypes;
import com.elvevik.plugins.changelog.provider.IssueProviderRegistry;
import com.elvevik.plugins.changelog.provider.IssueTrackerProvider;
import com.elvevik.plugins.changelog.provider.SourceControlProvider;
import com.elvevik.plugins.changelog.provider.SourceProviderRegistry;
import com.elvevik.plugins.changelog.service.CommitEnrichmentService;

public final class DefaultCustomPairStrategy implements PairStrategy {
	
	public DefaultCustomPairStrategy(SourceProviderRegistry sourceRegistry,
			IssueProviderRegistry issueRegistry, CommitEnrichmentService enrichmentService) {
		this.sourceRegistry = sourceRegistry;
		this.issueRegistry = issueRegistry;
		this.enrichmentService = enrichmentService;
	}
	private final SourceProviderRegistry sourceRegistry;
	private final IssueProviderRegistry issueRegistry;
	private final CommitEnrichmentService enrichmentService;

	@Override
	public Domain.ReleaseGist buildGist(PairingTypes.ReleaseRequest request) {
		// The cast requires the request to carry a CustomPairing; any NativePairing here throws
		// ClassCastException before either registry is consulted.
		PairingTypes.CustomPairing pairing = (PairingTypes.CustomPairing) request.pairing();
		SourceControlProvider sourceProvider = sourceRegistry.get(pairing.sourceSystem());
		IssueTrackerProvider issueProvider = issueRegistry.get(pairing.issueSystem());
		return enrichmentService.build(request, sourceProvider, issueProvider);
	}
}
