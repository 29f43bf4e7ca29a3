/*
 * Declares the contract for users' security questions: reading the configured question set and its
 * counts, comparing a user's stored answers against that set, turning questions into form keys and
 * back, saving or clearing answers, and hashing and checking answers.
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
     * Currently configured Security Question(s).
     * @return set of Questions.
     */
    Set<String> configuredSecurityQuestions();

    QuestionConfigurationInfo configuredSecurityQuestionInfo();

    Set<SecurityQuestion> userSecurityQuestions(User user);

    QuestionStoreStatistics questionStoreStatistics(User user, Set<String> configuredSecurityQuestions);

    boolean allConfiguredAnswered(User user, Set<String> configuredSecurityQuestions);

    Map<String, String> encodedConfiguredQuestions(Set<String> configuredSecurityQuestions);

    Map<String, String> decodedConfiguredQuestionsAnsweredMap(SecurityQuestionForm form);

    void clearUserQuestions(User user, Set<String> questions);

    void saveUserQuestions(User user, Set<String> missingInStore, Map<String, String> answered);

    boolean answersMatchConfiguredQuestions(User user, QuestionConfigurationInfo questionConfigurationInfo, SecurityQuestionForm form);

    QuestionHashArtifacts hashAnswer(String answer);

    boolean answerMatch(QuestionHashArtifacts questionHashArtifacts, String answerProvided);

    /**
     * missingInStore holds configured questions the user has no stored answer for, and
     * extraInStore holds stored questions that are no longer configured.
     */
    record QuestionStoreStatistics(Set<String> missingInStore, Set<String> extraInStore) { }
    /**
     * The implementation sets both counts to -1 when no configuration object exists.
     */
    record QuestionConfigurationInfo(Set<String> questions, Integer minimumToAnswer, Integer totalToSetup) { }

    /**
     * hash and salt are Base64 text, though a stored hash may instead use a prefixed legacy form
     * that answerMatch handles separately.
     */
    record QuestionHashArtifacts(String hash, String salt, PasswordEncryptionType passwordEncryptionType) { }
}
