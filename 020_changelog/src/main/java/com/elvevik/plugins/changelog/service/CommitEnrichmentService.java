package com.elvevik.plugins.changelog.service;

import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.model.PairingTypes;
import com.elvevik.plugins.changelog.provider.IssueTrackerProvider;
import com.elvevik.plugins.changelog.provider.SourceControlProvider;
import com.elvevik.plugins.changelog.service.assembler.GistAssembler;
import com.elvevik.plugins.changelog.ticket.extractor.TicketExtractor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Reads the commits between the request's two tags from the source provider and, for each commit,
 * the tickets its message names (the issue provider's extractor, or the request's own pattern)
 * with their issues and, where asked, the commit's diff. Up to fanOut commits are enriched at
 * once; the slices keep the commits' order and are assembled into the release gist.
 */
public class CommitEnrichmentService {

    private final GistAssembler assembler;

    public CommitEnrichmentService(GistAssembler assembler) {
        this.assembler = assembler;
    }

    public Domain.ReleaseGist build(PairingTypes.ReleaseRequest request,
                                    SourceControlProvider sourceProvider,
                                    IssueTrackerProvider issueProvider) {
        List<Domain.CommitRef> commits = sourceProvider.commitsBetweenTags(
                request.repository(), request.tagRange(), request.sourceCredential());

        TicketExtractor extractor = issueProvider.getTicketExtractor();
        TicketExtractor.Extract override = request.ticketPatternOverride()
                .map(TicketExtractor.Extract::new)
                .orElse(null);

        List<Callable<Domain.CommitIssueSlice>> jobs = new ArrayList<>();
        for (Domain.CommitRef commit : commits) {
            jobs.add(() -> {
                List<Domain.TicketRef> tickets = extractor.extract(
                        request.issueProject().system(), commit.message(), override);
                List<Domain.IssueSummary> issues = tickets.isEmpty()
                        ? List.of()
                        : issueProvider.fetchIssues(request.issueProject(), tickets, request.issueCredential());
                Optional<Domain.DiffSummary> diff = request.includeCommitDiffs()
                        ? sourceProvider.diffForCommit(request.repository(), commit.sha(), request.sourceCredential())
                        : Optional.empty();
                return new Domain.CommitIssueSlice(commit, issues, diff);
            });
        }

        List<Domain.CommitIssueSlice> slices = new ArrayList<>();
        var executor = Executors.newFixedThreadPool(Math.max(1, request.fanOut()));
        try {
            for (Future<Domain.CommitIssueSlice> slice : executor.invokeAll(jobs)) {
                slices.add(slice.get());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted reading the commits' issues", e);
        } catch (ExecutionException e) {
            // The first failing commit ends the build with its own cause.
            if (e.getCause() instanceof RuntimeException re) {
                throw re;
            }
            throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
        } finally {
            executor.shutdownNow();
        }

        return assembler.assemble(request.repository(), request.tagRange(), slices);
    }
}
