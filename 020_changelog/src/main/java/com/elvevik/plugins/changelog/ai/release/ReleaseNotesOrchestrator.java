/*
 * Fetches the stored changelog configuration and asks the gist provider for a gist of the given
 * release. The gist is then handed to the AI generator, and its result is returned. A missing gist
 * throws NoSuchElementException from orElseThrow. A generator failure instead comes back as an
 * empty Optional, so the two failures reach the caller differently.
 */
package com.elvevik.plugins.changelog.ai.release;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.plugins.changelog.ai.GitGistProvider;
import com.elvevik.plugins.changelog.config.ChangelogArchitectConfiguration;
import com.elvevik.plugins.changelog.entity.GitRelease;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ReleaseNotesOrchestrator {

    private final ReleaseNotesAIGenerator releaseNotesAIGenerator;
    private final GitGistProvider gitGistProvider;
    private SingletonObjectDatabase<ChangelogArchitectConfiguration> configurationDatabase;

    public ReleaseNotesOrchestrator(
            ReleaseNotesAIGenerator releaseNotesAIGenerator,
            GitGistProvider gitGistProvider,
            SingletonObjectDatabase<ChangelogArchitectConfiguration> configurationDatabase) {
        this.releaseNotesAIGenerator = releaseNotesAIGenerator;
        this.gitGistProvider = gitGistProvider;
        this.configurationDatabase = configurationDatabase;
    }

    public Optional<String> generate(GitRelease gitRelease) {
        // A null release fails fast here, before the configuration lookup or gist generation.
        Objects.requireNonNull(gitRelease, "GitRelease cannot be null");

        ChangelogArchitectConfiguration configuration = configurationDatabase.getObject(ChangelogArchitectConfiguration.class);

        // Mapping produces an Optional of the generator's Optional. orElseThrow unwraps the outer
        // layer only, so the inner empty-on-failure result passes through.
        return gitGistProvider.generate(configuration, gitRelease)
                .map(releaseNotesAIGenerator::generate)
                .orElseThrow();
    }
}
