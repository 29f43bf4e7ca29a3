package com.elvevik.plugins.changelog.provider;

import com.elvevik.plugins.changelog.model.AuthTypes;
import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.model.ProviderTypes;
import com.elvevik.plugins.changelog.ticket.extractor.RegexTicketExtractor;
import com.elvevik.plugins.changelog.ticket.extractor.TicketExtractor;

import java.util.List;

/**
 * Issue tracker provider
 */
public interface IssueTrackerProvider {
    /**
     * Get the issue system type this provider handles
     */
    ProviderTypes.IssueSystem system();

    /**
     * Fetch detailed information about issues from the provider
     */
    List<Domain.IssueSummary> fetchIssues(Domain.IssueProjectRef project,
                                          List<Domain.TicketRef> tickets,
                                          AuthTypes.CredentialSpec credential);

    /**
     * Get the ticket extractor for this provider
     */
    default TicketExtractor getTicketExtractor() {
        // Builds a new RegexTicketExtractor on every call. The GitHub and GitLab providers
        // override this and return the extractor they were constructed with.
        return new RegexTicketExtractor();
    }
}
