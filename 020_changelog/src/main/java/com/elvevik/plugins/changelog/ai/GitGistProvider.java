/*
 * Builds a release gist for a GitRelease in two steps. PairStrategyResolver first makes a request
 * from the release and configuration, and then the strategy resolved from that request's pairing
 * builds the gist.
 */
package com.elvevik.plugins.changelog.ai;

import com.elvevik.plugins.changelog.config.ChangelogArchitectConfiguration;
import com.elvevik.plugins.changelog.entity.GitRelease;
import com.elvevik.plugins.changelog.model.Domain;
import com.elvevik.plugins.changelog.pair.PairStrategyResolver;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class GitGistProvider {

    private final PairStrategyResolver pairStrategyResolver;

    public GitGistProvider(PairStrategyResolver pairStrategyResolver) {
        this.pairStrategyResolver = pairStrategyResolver;
    }

    public Optional<Domain.ReleaseGist> generate(ChangelogArchitectConfiguration config, GitRelease gitRelease)  {

        // A null config or release fails with NullPointerException before any resolver call.
        Objects.requireNonNull(config);
        Objects.requireNonNull(gitRelease);

        var releaseRequest = pairStrategyResolver.generateRequest(gitRelease, config);

        var gist = pairStrategyResolver.resolve(releaseRequest.pairing()).buildGist(releaseRequest);

        // Optional.of throws if buildGist returned null, so a returned Optional is never empty.
        return Optional.of(gist);

    }
}
