/*
 * Sealed contract that turns a release request into a release gist; only the five default
 * strategies may implement it.
 */
package com.elvevik.plugins.changelog.pair;

import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.model.PairingTypes;

public sealed interface PairStrategy
		permits DefaultGitHubPairStrategy, DefaultGitLabPairStrategy, DefaultBitbucketPairStrategy,
				DefaultAzureDevOpsPairStrategy, DefaultCustomPairStrategy {
	
	Domain.ReleaseGist buildGist(PairingTypes.ReleaseRequest request);

}
