/*
 * Rebuilds the stored security question configuration from the question data after a successful
 * import of the securityQuestions resource. onApplicationStartup registers a handler for
 * import.completed events, which ignores failed imports and other resources, then collects the
 * distinct non-personal question texts as the new pool. The number to set up comes from
 * minGroupCount over owners, capped by the pool size, and the stored minimum is clamped to fit
 * before the singleton is saved. An empty pool leaves the stored configuration untouched.
 */
package com.elvevik.plugins.securityQuestions.config;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.events.EventService;
import com.elvevik.api.events.ImportCompletedEvent;
import com.elvevik.plugins.securityQuestions.SecurityQuestion;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SecurityQuestionImportCompletionListener implements StartupAware {

    private static final Logger log = LoggerFactory.getLogger(SecurityQuestionImportCompletionListener.class);
    /**
     * Fallback for a missing or non-positive stored minimum; it is the same value as the entity
     * field's declared default.
     */
    private static final int DEFAULT_MINIMUM_TO_ANSWER = 2;

    @Autowired
    private EventService eventService;

    @Autowired
    private PersonalObjectDatabase<SecurityQuestion> securityQuestionDatabase;

    @Autowired
    private SingletonObjectDatabase<SecurityQuestionConfiguration> securityQuestionConfigurationDatabase;

    public void onApplicationStartup() {
        eventService.on("import.completed", evt -> {
            // Events of other types under the same name are ignored.
            if (evt instanceof ImportCompletedEvent event) {
                onImportCompleted(event);
            }
        });
    }

    private void onImportCompleted(ImportCompletedEvent event) {
        if (!event.isSuccessful()) {
            return;
        }
        if (!Objects.equals("securityQuestions", event.getImportedResourceKey())) {
            return;
        }
        reconcileConfigurationFromImportedQuestions();
    }

    private void reconcileConfigurationFromImportedQuestions() {
        // Null texts are dropped, the rest are trimmed and then dropped if empty. The
        // LinkedHashSet keeps first-seen order and merges texts that differed only by surrounding
        // whitespace.
        LinkedHashSet<String> configuredPool = securityQuestionDatabase.distinctValues(
                        SecurityQuestion.class,
                        "question",
                        SearchField.eq("personalQuestion", false)
                ).stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(q -> !q.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Without a pool there is nothing valid to save, so the existing configuration stays as it
        // is.
        if (configuredPool.isEmpty()) {
            return;
        }

        SecurityQuestionConfiguration configuration = securityQuestionConfigurationDatabase.getObject(SecurityQuestionConfiguration.class);
        if (configuration == null) {
            configuration = new SecurityQuestionConfiguration();
        }

        // Replaces the whole pool, so questions present only in the old configuration are dropped.
        configuration.setQuestions(configuredPool);

        int totalToSetup = determineTotalToSetup(configuredPool.size());
        configuration.setTotalToSetup(totalToSetup);

        // A missing or non-positive minimum falls back to 2, then is clamped into 1..totalToSetup. For
        // example, 2 with a total of 1 gives 1.
        Integer currentMinimum = configuration.getMinimumToAnswer();
        if (currentMinimum == null || currentMinimum <= 0) {
            currentMinimum = DEFAULT_MINIMUM_TO_ANSWER;
        }
        int minimumToAnswer = Math.max(1, Math.min(currentMinimum, totalToSetup));
        configuration.setMinimumToAnswer(minimumToAnswer);

        log.info(
                "Reconciled security question configuration after import: poolSize={}, totalToSetup={}, minimumToAnswer={}",
                configuredPool.size(),
                totalToSetup,
                minimumToAnswer
        );

        securityQuestionConfigurationDatabase.saveObject(configuration);
    }

    /**
     * Uses the value minGroupCount returns for non-personal questions grouped by ownerUUID. Zero
     * or less makes the whole pool required; otherwise the value is clamped into 1..pool size,
     * e.g. 3 with a pool of 4 gives 3, and 6 gives 4. The int cast cannot overflow because the
     * value is capped by an int.
     */
    private int determineTotalToSetup(int maxPoolSize) {
        long minimumAnswered = securityQuestionDatabase.minGroupCount(
                SecurityQuestion.class,
                "ownerUUID",
                SearchField.eq("personalQuestion", false)
        );
        if (minimumAnswered <= 0) {
            return maxPoolSize;
        }
        return (int) Math.max(1L, Math.min(minimumAnswered, maxPoolSize));
    }
}
