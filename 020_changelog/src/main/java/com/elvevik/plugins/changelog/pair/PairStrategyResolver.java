/*
 * Builds a release request from a stored release and the plugin configuration, then maps a pairing
 * to one of the strategies held from construction. In each built request, the pairing, the
 * repository and the issue project all name the same system and API URL, so resolve receives a
 * native pairing for the configured type.
 */
package com.elvevik.plugins.changelog.pair;

import com.elvevik.plugins.changelog.config.ChangelogArchitectConfiguration;
import com.elvevik.plugins.changelog.entity.GitRelease;
import com.elvevik.plugins.changelog.model.AuthTypes.BearerToken;
import com.elvevik.plugins.changelog.model.AuthTypes.PersonalAccessToken;
import com.elvevik.plugins.changelog.model.Domain.IssueProjectRef;
import com.elvevik.plugins.changelog.model.Domain.RepositoryRef;
import com.elvevik.plugins.changelog.model.Domain.TagRange;
import com.elvevik.plugins.changelog.model.PairingTypes.NativePairing;
import com.elvevik.plugins.changelog.model.PairingTypes.Pairing;
import com.elvevik.plugins.changelog.model.PairingTypes.ReleaseRequest;
import com.elvevik.plugins.changelog.model.ProviderTypes.IssueSystem;
import com.elvevik.plugins.changelog.model.ProviderTypes.NativeFamily;
import com.elvevik.plugins.changelog.model.ProviderTypes.SourceSystem;

import java.net.URI;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PairStrategyResolver {
	
	private final static Logger log = LoggerFactory
			.getLogger(PairStrategyResolver.class);

	private final DefaultGitHubPairStrategy gitHubPairStrategy;
	private final DefaultGitLabPairStrategy gitLabPairStrategy;
	private final DefaultBitbucketPairStrategy bitbucketPairStrategy;
	private final DefaultAzureDevOpsPairStrategy azureDevOpsPairStrategy;
	private final DefaultCustomPairStrategy customPairStrategy;

	/**
	 * Only the GitHub and GitLab strategies are injected; the Bitbucket, Azure DevOps and custom
	 * fields are left null.
	 */
	public PairStrategyResolver(DefaultGitHubPairStrategy gitHubPairStrategy,
			DefaultGitLabPairStrategy gitLabPairStrategy) {
		this.gitHubPairStrategy = gitHubPairStrategy;
		this.gitLabPairStrategy = gitLabPairStrategy;
		this.bitbucketPairStrategy = null;
		this.azureDevOpsPairStrategy = null;
		this.customPairStrategy = null;
	}

	/**
	 * Example: NativePairing(GITLAB) yields gitLabPairStrategy, while any CustomPairing yields
	 * customPairStrategy.
	 */
	public PairStrategy resolve(Pairing pairing) {
		log.info("Resolving pair strategy for pairing: {}", pairing);

		// The switch is exhaustive without a default because NativeFamily is an enum; any
		// other Pairing (sealed: only CustomPairing) takes the custom strategy.
		if (pairing instanceof NativePairing native_) {
			return switch (native_.family()) {
				case GITHUB -> gitHubPairStrategy;
				case GITLAB -> gitLabPairStrategy;
				case BITBUCKET -> bitbucketPairStrategy;
				case AZURE_DEVOPS -> azureDevOpsPairStrategy;
			};
		}
		return customPairStrategy;
	}

	/**
	 * The configured username serves as both owner and namespace, and the single configured token
	 * is used as the credential for both the source and issue sides.
	 */
	public ReleaseRequest generateRequest(GitRelease gitRelease, ChangelogArchitectConfiguration config) {
		var sType = config.getSourceProviders().getType();
		log.info("Generating request for source provider type: {}", sType);

		String repo = gitRelease.getRepository();
		String baseTag = gitRelease.getBaseTag();
		String targetTag = gitRelease.getTargetTag();

		// May be null; Optional.ofNullable below turns an absent pattern into an empty override.
		String overridePattern = gitRelease.getRegEx();

		String apiUrl = config.getSourceProviders().getApiUrl();
		String token = config.getSourceProviders().getAuth().getToken();
		String owner = config.getSourceProviders().getAuth().getUsername();

		// GitHub and GitLab requests differ only in their system values and credential type. Both
		// use a fan-out of 10 and include commit diffs.
		return switch (sType) {

			// Example: repository "app" with username "acme" gives RepositoryRef(GITHUB, acme,
			// app, Optional[acme], apiUrl). Optional.of throws on a null username, and URI.create
			// throws on a malformed URL.
			case GITHUB -> new ReleaseRequest(
					new NativePairing(NativeFamily.GITHUB),
					new RepositoryRef(
							SourceSystem.GITHUB,
							owner,
							repo,
							Optional.of(owner),
							URI.create(apiUrl)),
					new IssueProjectRef(
							IssueSystem.GITHUB,
							repo,
							Optional.of(owner),
							URI.create(apiUrl)),
					new TagRange(baseTag, targetTag),
					new PersonalAccessToken(token),

					new PersonalAccessToken(token),
					10,
					true,
					Optional.ofNullable(overridePattern));

			// Same shape as GitHub, except that both sides use a BearerToken instead of a personal
			// access token.
			case GITLAB -> new ReleaseRequest(
					new NativePairing(NativeFamily.GITLAB),
					new RepositoryRef(
							SourceSystem.GITLAB,
							owner,
							repo,
							Optional.of(owner),
							URI.create(apiUrl)),
					new IssueProjectRef(
							IssueSystem.GITLAB,
							repo,
							Optional.of(owner),
							URI.create(apiUrl)),
					new TagRange(baseTag, targetTag),
					new BearerToken(token),
					new BearerToken(token),
					10, 
					true,
					Optional.ofNullable(overridePattern));

			// These source types are recognised but rejected with UnsupportedOperationException.
			case AZURE_DEVOPS, BITBUCKET -> throw new UnsupportedOperationException("Unimplemented case: " + sType);
			// Covers any other value of the configured type that is not listed above.
			default -> throw new IllegalArgumentException("Unexpected value: " + sType);
		};
	}
}
