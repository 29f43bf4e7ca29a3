/*
 * Wires the changelog components as Spring beans. A retrying JSON HTTP client and an auth header
 * resolver feed one shared ProviderRestClient, which every GitHub and GitLab source and issue
 * provider built here receives. Providers are gathered into registries by interface type. The
 * concrete GitHub and GitLab providers are also paired with the commit enrichment service into
 * pair strategies that a PairStrategyResolver exposes. The enrichment service depends on the gist
 * assembler, so replacing the GistAssembler bean changes how issues are merged for both pair
 * strategies.
 */
package com.elvevik.plugins.changelog.spring.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.plugins.changelog.auth.header.AuthHeaderStrategyResolver;
import com.elvevik.plugins.changelog.auth.header.AzureDevOpsAuthHeaderStrategy;
import com.elvevik.plugins.changelog.auth.header.BitbucketAuthHeaderStrategy;
import com.elvevik.plugins.changelog.auth.header.GitHubAuthHeaderStrategy;
import com.elvevik.plugins.changelog.auth.header.GitLabAuthHeaderStrategy;
import com.elvevik.plugins.changelog.auth.header.JiraAuthHeaderStrategy;
import com.elvevik.plugins.changelog.http.JdkJsonHttpClient;
import com.elvevik.plugins.changelog.http.JsonHttpClient;
import com.elvevik.plugins.changelog.http.ProviderRestClient;
import com.elvevik.plugins.changelog.http.RetryingJsonHttpClient;
import com.elvevik.plugins.changelog.pair.DefaultGitHubPairStrategy;
import com.elvevik.plugins.changelog.pair.DefaultGitLabPairStrategy;
import com.elvevik.plugins.changelog.pair.PairStrategyResolver;
import com.elvevik.plugins.changelog.provider.IssueProviderRegistry;
import com.elvevik.plugins.changelog.provider.IssueTrackerProvider;
import com.elvevik.plugins.changelog.provider.SourceControlProvider;
import com.elvevik.plugins.changelog.provider.SourceProviderRegistry;
import com.elvevik.plugins.changelog.provider.impl.GitHubIssueProvider;
import com.elvevik.plugins.changelog.provider.impl.GitHubSourceProvider;
import com.elvevik.plugins.changelog.provider.impl.GitLabIssueProvider;
import com.elvevik.plugins.changelog.provider.impl.GitLabSourceProvider;
import com.elvevik.plugins.changelog.service.CommitEnrichmentService;
import com.elvevik.plugins.changelog.service.assembler.DefaultGistAssembler;
import com.elvevik.plugins.changelog.service.assembler.GistAssembler;
import com.elvevik.plugins.changelog.ticket.extractor.GitHubRegexTicketExtractor;
import com.elvevik.plugins.changelog.ticket.extractor.RegexTicketExtractor;
import com.elvevik.plugins.changelog.ticket.extractor.TicketExtractor;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ChangelogArchitectConfig {

    @Bean
    JsonHttpClient jsonHttpClient(HttpClient httpClient, ObjectMapper objectMapper) {
        var raw = new JdkJsonHttpClient(httpClient, objectMapper);
        return new RetryingJsonHttpClient(raw, 4, Duration.ofSeconds(1));
    }

    @Bean
    AuthHeaderStrategyResolver authHeaderStrategyResolver() {
        return new AuthHeaderStrategyResolver(List.of(
                new GitHubAuthHeaderStrategy(),
                new GitLabAuthHeaderStrategy(),
                new JiraAuthHeaderStrategy(),
                new BitbucketAuthHeaderStrategy(),
                new AzureDevOpsAuthHeaderStrategy()
        ));
    }

    @Bean
    ProviderRestClient providerRestClient(JsonHttpClient jsonHttpClient, AuthHeaderStrategyResolver resolver) {
        return new ProviderRestClient(jsonHttpClient, resolver);
    }

    /**
     * RegexTicketExtractor is exposed as the TicketExtractor bean, while the two issue providers
     * below each create their own GitHubRegexTicketExtractor instead of receiving this bean.
     */
    @Bean
    TicketExtractor ticketExtractor() {
        return new RegexTicketExtractor();
    }

    @Bean
    GistAssembler gistAssembler() {
        return new DefaultGistAssembler();
    }

    @Bean
    CommitEnrichmentService commitEnrichmentService(GistAssembler assembler) {
        return new CommitEnrichmentService(assembler);
    }

    @Bean
    GitHubSourceProvider gitHubSourceProvider(ProviderRestClient providerRestClient) {
        return new GitHubSourceProvider(providerRestClient);
    }

    @Bean
    GitHubIssueProvider gitHubIssueProvider(ProviderRestClient providerRestClient) {
        return new GitHubIssueProvider(providerRestClient, new GitHubRegexTicketExtractor());
    }

    @Bean
    GitLabSourceProvider gitLabSourceProvider(ProviderRestClient providerRestClient) {
        return new GitLabSourceProvider(providerRestClient);
    }

    @Bean
    GitLabIssueProvider gitLabIssueProvider(ProviderRestClient providerRestClient) {
        return new GitLabIssueProvider(providerRestClient, new GitHubRegexTicketExtractor());
    }

    /**
     * Spring injects every bean assignable to SourceControlProvider, so any such bean in the
     * context is registered without a change here; the issue registry below collects
     * IssueTrackerProvider beans the same way.
     */
    @Bean SourceProviderRegistry sourceProviderRegistry(List<SourceControlProvider> providers) {
        return new SourceProviderRegistry(providers);
    }

    @Bean
    IssueProviderRegistry issueProviderRegistry(List<IssueTrackerProvider> providers) {
        return new IssueProviderRegistry(providers);
    }

    @Bean
    DefaultGitHubPairStrategy gitHubPairStrategy(GitHubSourceProvider sourceProvider,
                                                 GitHubIssueProvider issueProvider,
                                                 CommitEnrichmentService enrichmentService) {
        return new DefaultGitHubPairStrategy(sourceProvider, issueProvider, enrichmentService);
    }

    @Bean
    DefaultGitLabPairStrategy gitLabPairStrategy(GitLabSourceProvider sourceProvider,
                                                 GitLabIssueProvider issueProvider,
                                                 CommitEnrichmentService enrichmentService) {
        return new DefaultGitLabPairStrategy(sourceProvider, issueProvider, enrichmentService);
    }

    @Bean
    PairStrategyResolver pairStrategyResolver(DefaultGitHubPairStrategy gitHubPairStrategy,
                                              DefaultGitLabPairStrategy gitLabPairStrategy) {
        return new PairStrategyResolver(gitHubPairStrategy, gitLabPairStrategy);
    }
}
