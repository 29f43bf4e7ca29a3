/*
 * Validates the security question configuration before it is persisted, throwing a
 * SecurityQuestionConfigurationValidationException with a localized message at the first rule
 * broken. The checks run in a fixed order: positive counts, then a non-empty pool, then the total
 * within the pool size, then the minimum within the total, then no blank entries, then no entries
 * that differ only by case or surrounding whitespace. The reported message is therefore always the
 * earliest failing rule. The class extends the generic UUID object service, naming the entity type
 * and overriding beforeSave.
 */
package com.elvevik.plugins.securityQuestions.config;

import com.elvevik.api.app.I18N;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.plugins.securityQuestions.exception.SecurityQuestionConfigurationValidationException;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SecurityQuestionConfigurationServiceImpl
        extends AbstractUUIDObjectServceImpl<SecurityQuestionConfiguration>
		implements SecurityQuestionConfigurationService {

    /**
     * Message keys are looked up under the configuration's resource key, and each one names one
     * rule checked in beforeSave.
     */
    private static final String SECURITY_QUESTION_CONFIGURATION_MIN_ANSWER_LESS_ZERO = "securityConfiguration.min.answer.zero";
    private static final String SECURITY_QUESTION_CONFIGURATION_MIN_ANSWER_MORE_THAN_TOTAL_TO_SETUP = "securityConfiguration.min.answer.more.than.total.to.setup";
    private static final String SECURITY_QUESTION_CONFIGURATION_TOTAL_TO_SETUP_LESS_ZERO = "securityConfiguration.total.to.setup.zero";
    private static final String SECURITY_QUESTION_CONFIGURATION_TOTAL_TO_SETUP_MORE_THAN_CONFIGURED = "securityConfiguration.total.to.setup.more.than.configured";
    private static final String SECURITY_QUESTION_CONFIGURATION_BLANK_QUESTION = "securityConfiguration.blank.question.found";
    private static final String SECURITY_QUESTION_CONFIGURATION_EMPTY_CONFIG_LIST = "securityConfiguration.empty.config.list";
    private static final String SECURITY_QUESTION_CONFIGURATION_DUPLICATE = "securityConfiguration.config.duplicate";


    @Override
    protected Class<SecurityQuestionConfiguration> getResourceClass() {
        return SecurityQuestionConfiguration.class;
    }

    @Override
    protected void beforeSave(SecurityQuestionConfiguration securityQuestionConfiguration) {

        Integer minimumToAnswer = securityQuestionConfiguration.getMinimumToAnswer();
        Integer totalToSetup = securityQuestionConfiguration.getTotalToSetup();
        // Null counts are rejected here, before the later comparisons unbox them. Zero is rejected
        // too, so the smallest accepted minimum is 1.
        if(minimumToAnswer == null || minimumToAnswer <= 0) {
            throw new SecurityQuestionConfigurationValidationException(I18N.getResource(
                    SecurityQuestionConfiguration.RESOURCE_KEY,
                    SECURITY_QUESTION_CONFIGURATION_MIN_ANSWER_LESS_ZERO
            ));
        }
        if(totalToSetup == null || totalToSetup <= 0) {
            throw new SecurityQuestionConfigurationValidationException(I18N.getResource(
                    SecurityQuestionConfiguration.RESOURCE_KEY,
                    SECURITY_QUESTION_CONFIGURATION_TOTAL_TO_SETUP_LESS_ZERO
            ));
        }
        Collection<String> configuredQuestions = securityQuestionConfiguration.getQuestions();
        if(configuredQuestions == null || configuredQuestions.isEmpty()) {
            throw new SecurityQuestionConfigurationValidationException(I18N.getResource(
                    SecurityQuestionConfiguration.RESOURCE_KEY,
                    SECURITY_QUESTION_CONFIGURATION_EMPTY_CONFIG_LIST
            ));
        }
        // Compares against the raw collection size, e.g. a total of 4 with 3 questions fails and a
        // total of 3 with 3 questions passes.
        if(totalToSetup > configuredQuestions.size()) {
            throw new SecurityQuestionConfigurationValidationException(I18N.getResource(
                    SecurityQuestionConfiguration.RESOURCE_KEY,
                    SECURITY_QUESTION_CONFIGURATION_TOTAL_TO_SETUP_MORE_THAN_CONFIGURED
            ));
        }
        // The minimum may equal the total but not exceed it, e.g. a minimum of 3 with a total of 2
        // fails.
        if(minimumToAnswer > totalToSetup) {
            throw new SecurityQuestionConfigurationValidationException(I18N.getResource(
                    SecurityQuestionConfiguration.RESOURCE_KEY,
                    SECURITY_QUESTION_CONFIGURATION_MIN_ANSWER_MORE_THAN_TOTAL_TO_SETUP
            ));
        }
        // StringUtils.isBlank treats null, empty and whitespace-only entries as blank, so a null
        // element is rejected here before the trim and Set.copyOf below, which would fail on it.
        if(configuredQuestions.stream().anyMatch(StringUtils::isBlank)) {
            throw new SecurityQuestionConfigurationValidationException(I18N.getResource(
                    SecurityQuestionConfiguration.RESOURCE_KEY,
                    SECURITY_QUESTION_CONFIGURATION_BLANK_QUESTION
            ));
        }
        // Normalising merges entries that differ only by case or surrounding whitespace, so a
        // smaller normalised set means such a near-duplicate exists, e.g. "Pet?" and " pet? " give
        // sizes 2 and 1 and the save is refused.
        Set<String> safeCopy = Set.copyOf(configuredQuestions);
        Set<String> normalised = safeCopy.stream()
                .map(String::trim)
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
        if (normalised.size() != safeCopy.size()) {
            throw new SecurityQuestionConfigurationValidationException(I18N.getResource(
                    SecurityQuestionConfiguration.RESOURCE_KEY,
                    SECURITY_QUESTION_CONFIGURATION_DUPLICATE
            ));
        }
    }
}
