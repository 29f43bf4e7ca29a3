/*
 * Contract for combining a repository, a tag range and its commit issue slices into one release
 * gist.
 */
package com.elvevik.plugins.changelog.service.assembler;

import com.elvevik.plugins.changelog.model.Domain;

import java.util.List;

public interface GistAssembler {
    Domain.ReleaseGist assemble(Domain.RepositoryRef repository, Domain.TagRange range,
            List<Domain.CommitIssueSlice> slices);
}
