/*
 * Loads the stored changelog configuration, asks GitGistProvider for a gist of the given release,
 * and passes that gist to the AI notes generator.
 */
package com.elvevik.plugins.changelog.ai.notes;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.plugins.changelog.ai.GitGistProvider;
import com.elvevik.plugins.changelog.config.ChangelogArchitectConfiguration;
import com.elvevik.plugins.changelog.entity.GitRelease;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ChangelogNotestOrchestrator {

    private final ChangelogNotesAIGenerator changelogNotesAIGenerator;
    private final GitGistProvider gitGistProvider;
    private SingletonObjectDatabase<ChangelogArchitectConfiguration> configurationDatabase;
    
    public ChangelogNotestOrchestrator(ChangelogNotesAIGenerator changelogNotesAIGenerator,
            GitGistProvider gitGistProvider, SingletonObjectDatabase<ChangelogArchitectConfiguration> configurationDatabase) {
        super();
        this.changelogNotesAIGenerator = changelogNotesAIGenerator;
        this.gitGistProvider = gitGistProvider;
        this.configurationDatabase = configurationDatabase;
    }

    	
	public Optional<String> generate(GitRelease gitRelease) {
	    Objects.requireNonNull(gitRelease, "GitRelease cannot be null");
	    
	    // The configuration is fetched afresh for each call rather than held in a field.
	    var configuration = configurationDatabase.getObject(ChangelogArchitectConfiguration.class);
	    
		// map wraps the generator's Optional<String> in another Optional, and orElseThrow unwraps
		// it. If the provider yields no gist, NoSuchElementException is thrown, whereas a
		// generator failure comes back as an empty Optional.
		return gitGistProvider.generate(configuration, gitRelease)
		        .map(changelogNotesAIGenerator::generate)
				.orElseThrow();
	}
}
