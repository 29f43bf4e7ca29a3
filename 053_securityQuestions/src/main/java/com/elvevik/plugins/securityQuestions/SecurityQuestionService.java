/*
 * Service contract for per-user security questions, built on the generic UUID object service. It
 * reads the configured question set and minimum, compares that set with a user's stored answers,
 * and turns form question keys between URL-safe Base64 and text. It also saves and clears answers
 * and hashes and verifies them. The records carry these values from one call to the next.
 */
package com.elvevik.plugins.securityQuestions;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.user.User;
import com.elvevik.plugins.securityQuestions.page.SecurityQuestionForm;
import com.elvevik.utils.PasswordEncryptionType;

import java.util.Map;
import java.util.Set;

public interface SecurityQuestionService extends AbstractUUIDObjectService<SecurityQuestion> {

	/**
	 * minimumToAnswer is the exact number of stored configured questions a form must answer; the
	 * implementation uses -1 when no configuration exists.
	 */
	record QuestionConfigurationInfo(Set<String> questions, Integer minimumToAnswer) {
	}

	record QuestionStoreStatistics(Set<String> missingInStore, Set<String> extraInStore) {
	}

	/**
	 * Everything answerMatch needs to re-check an answer: the stored hash, its salt and the scheme
	 * used.
	 */
	record QuestionHashArtifacts(String hash, String salt, PasswordEncryptionType passwordEncryptionType) {
	}

	Set<String> configuredSecurityQuestions();

	QuestionConfigurationInfo configuredSecurityQuestionInfo();

	Set<SecurityQuestion> userSecurityQuestions(User user);

	QuestionStoreStatistics questionStoreStatistics(User user, Set<String> configuredSecurityQuestions);

	boolean allConfiguredAnswered(User user, Set<String> configuredSecurityQuestions);

	Map<String, String> encodedConfiguredQuestions(Set<String> configuredSecurityQuestions);

	Map<String, String> decodedConfiguredQuestionsAnsweredMap(SecurityQuestionForm form);

	void clearUserQuestions(User user, Set<String> questions);

	void saveUserQuestions(User user, Set<String> missingInStore, Map<String, String> answered);

	boolean answersMatchConfiguredQuestions(User user, QuestionConfigurationInfo questionConfigurationInfo,
			SecurityQuestionForm form);

	QuestionHashArtifacts hashAnswer(String answer);

	boolean answerMatch(QuestionHashArtifacts questionHashArtifacts, String answerProvided);
}
