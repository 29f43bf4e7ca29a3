package com.elvevik.plugins.changelog.provider;

import com.elvevik.plugins.changelog.model.AuthTypes;
import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.model.ProviderTypes;

import java.util.List;
import java.util.Optional;

/**
 * Source control provider
 */
public interface SourceControlProvider {
    /**
     * Get the source system type this provider handles
     */
    ProviderTypes.SourceSystem system();

    /**
     * List commits between two tags/refs
     */
    List<Domain.CommitRef> commitsBetweenTags(Domain.RepositoryRef repository,
                                              Domain.TagRange tagRange,
                                              AuthTypes.CredentialSpec credential);

    /**
     * Get diff information for a specific commit
     */
    Optional<Domain.DiffSummary> diffForCommit(Domain.RepositoryRef repository,
                                               String commitSha,
                                               AuthTypes.CredentialSpec credential);
}
