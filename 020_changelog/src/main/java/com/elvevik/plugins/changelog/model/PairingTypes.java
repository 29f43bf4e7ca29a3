/*
 * Describes which source and issue systems a release run pairs, and what that run needs. This
 * covers the repository, the issue project, the tag range, one credential for each side, a fan-out
 * count, a flag for including commit diffs and an optional ticket pattern override.
 */
package com.elvevik.plugins.changelog.model;

import java.util.Optional;

import com.elvevik.plugins.changelog.model.AuthTypes.CredentialSpec;
import com.elvevik.plugins.changelog.model.Domain.IssueProjectRef;
import com.elvevik.plugins.changelog.model.Domain.RepositoryRef;
import com.elvevik.plugins.changelog.model.Domain.TagRange;
import com.elvevik.plugins.changelog.model.ProviderTypes.IssueSystem;
import com.elvevik.plugins.changelog.model.ProviderTypes.NativeFamily;
import com.elvevik.plugins.changelog.model.ProviderTypes.SourceSystem;

public interface PairingTypes {
	
	/**
	 * A pairing is either a single native family that covers both sides, or an explicit source and
	 * issue system combination.
	 */
	public static sealed interface Pairing 
			permits NativePairing, CustomPairing {
	}

	public static record NativePairing(NativeFamily family) implements Pairing {
	}

	public static record CustomPairing(SourceSystem sourceSystem, IssueSystem issueSystem) implements Pairing {
	}

	public static record ReleaseRequest(
			Pairing pairing,
			RepositoryRef repository,
			IssueProjectRef issueProject,
			TagRange tagRange,
			CredentialSpec sourceCredential,
			CredentialSpec issueCredential,
			int fanOut,
			boolean includeCommitDiffs,
			Optional<String> ticketPatternOverride) {
	}
}
