/*
 * Validates the singleton security question configuration on top of the generic UUID object
 * service. Each rule that fails throws SecurityQuestionConfigurationValidationException with a
 * message looked up under the configuration's resource key. Because the method throws at the first
 * broken rule, no later check runs and at most one problem is reported per attempt.
 */
package com.elvevik.plugins.securityQuestions.config;

import com.elvevik.api.app.I18N;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.plugins.securityQuestions.exception.SecurityQuestionConfigurationValidationException;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SecurityQuestionConfigurationServiceImpl extends AbstractUUIDObjectServceImpl<SecurityQuestionConfiguration> implements SecurityQuestionConfigurationService {

	/**
	 * Message keys in the configuration's resource bundle, one for each rule that beforeSave
	 * enforces.
	 */
	private static final String SECURITY_QUESTION_CONFIGURATION_MIN_ANSWER_LESS_ZERO 
            = "securityConfiguration.min.answer.zero";
    private static final String SECURITY_QUESTION_CONFIGURATION_MIN_ANSWER_MORE_THAN_CONFIGURED 
            = "securityConfiguration.min.answer.more.than.configured";
    private static final String SECURITY_QUESTION_CONFIGURATION_BLANK_QUESTION 
    		= "securityConfiguration.blank.question.found";
    private static final String SECURITY_QUESTION_CONFIGURATION_EMPTY_CONFIG_LIST
    		= "securityConfiguration.empty.config.list";
    private static final String SECURITY_QUESTION_CONFIGURATION_DUPLICATE
			= "securityConfiguration.config.duplicate";
	
	@Override
	protected Class<SecurityQuestionConfiguration> getResourceClass() {
		return SecurityQuestionConfiguration.class;
	}
	
	/**
	 * The checks run in a fixed order: the minimum must be positive, the list must be non-null and
	 * non-empty, the minimum must not exceed the question count, no question may be blank, and no
	 * two may match after trimming and lower-casing. For example, a minimum of 3 with two
	 * questions fails the count check.
	 */
	@Override
    protected void beforeSave(SecurityQuestionConfiguration value) {
    	
    	if(value.getMinimumToAnswer() <= 0) {
    		throw new SecurityQuestionConfigurationValidationException(
    				I18N.getResource(
    						SecurityQuestionConfiguration.RESOURCE_KEY, 
    						SECURITY_QUESTION_CONFIGURATION_MIN_ANSWER_LESS_ZERO));
    	}
    	
    	Collection<String> configuredQuestions = value.getQuestions();
    	
    	// A null or empty list falls to the else branch and is rejected outright. This happens
    	// even when the minimum is valid.
    	if(Objects.nonNull(configuredQuestions) && !configuredQuestions.isEmpty()) {
    		
    		if(value.getMinimumToAnswer() > configuredQuestions.size()) {
    			throw new SecurityQuestionConfigurationValidationException(
        				I18N.getResource(
        						SecurityQuestionConfiguration.RESOURCE_KEY, 
        						SECURITY_QUESTION_CONFIGURATION_MIN_ANSWER_MORE_THAN_CONFIGURED));
    		}
    		
    		// isBlank also treats null entries as blank, so nulls are rejected here, before
    		// Set.copyOf, which does not accept null elements.
    		if(configuredQuestions.stream().anyMatch(StringUtils::isBlank)) {
    			throw new SecurityQuestionConfigurationValidationException(
        				I18N.getResource(
        						SecurityQuestionConfiguration.RESOURCE_KEY, 
        						SECURITY_QUESTION_CONFIGURATION_BLANK_QUESTION));
    		}
    		
    		Set<String> safeCopy = Set.copyOf(configuredQuestions);
    		// Questions differing only by case or surrounding whitespace count as duplicates
    		Set<String> normalised =
    				safeCopy.stream()
    				 		.map(String::trim)
    				 		.map(String::toLowerCase)
    				 		.collect(Collectors.toSet());

    		// The normalised size is compared with the original count, not with safeCopy's. That
    		// is what also catches exact repeats, which Set.copyOf has already collapsed. For
    		// example, ["Pet?", " pet?"] normalises to one entry against two configured, so it is
    		// rejected.
    		if (normalised.size() != configuredQuestions.size()) {
    			throw new SecurityQuestionConfigurationValidationException(
    					I18N.getResource(
    							SecurityQuestionConfiguration.RESOURCE_KEY, 
    							SECURITY_QUESTION_CONFIGURATION_DUPLICATE));
    		}
    		
    	}else {
    		throw new SecurityQuestionConfigurationValidationException(
    				I18N.getResource(
    						SecurityQuestionConfiguration.RESOURCE_KEY, 
    						SECURITY_QUESTION_CONFIGURATION_EMPTY_CONFIG_LIST));
    	}
    	
    }

}
