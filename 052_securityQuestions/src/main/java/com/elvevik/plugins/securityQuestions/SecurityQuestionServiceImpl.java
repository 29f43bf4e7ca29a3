/*
 * Implements the security question contract over a singleton configuration store and a per-user
 * object store. Questions go out to forms as unpadded URL-safe Base64 keys and come back through
 * decodedConfiguredQuestionsAnsweredMap, whose map feeds both saveUserQuestions and
 * answersMatchConfiguredQuestions. Answers are stored only as salted hashes made by hashAnswer and
 * checked by answerMatch, which also accepts a prefixed legacy hash format. Every save goes
 * through beforeSave, which rejects blank fields, may reassign the owner from a legacy username,
 * and adds new non-personal questions to the shared configuration.
 */
package com.elvevik.plugins.securityQuestions;

import com.identity4j.util.crypt.Encoder;
import com.identity4j.util.crypt.impl.DefaultEncoderManager;
import com.elvevik.api.app.I18N;
import com.elvevik.api.db.PersonalObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.securityQuestions.config.SecurityQuestionConfiguration;
import com.elvevik.plugins.securityQuestions.exception.SecurityQuestionValidationException;
import com.elvevik.plugins.securityQuestions.page.SecurityQuestionForm;
import com.elvevik.utils.PasswordEncryptionType;
import com.elvevik.utils.PasswordUtils;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SecurityQuestionServiceImpl extends AbstractUUIDObjectServceImpl<SecurityQuestion> implements SecurityQuestionService {

    /**
     * Unpadded URL-safe Base64 gives question text a key that holds no '+', '/' or '='; the
     * matching decoder accepts the unpadded input.
     */
    private static final java.util.Base64.Encoder URL_SAFE_ENCODER = java.util.Base64.getUrlEncoder().withoutPadding();
    private static final java.util.Base64.Decoder URL_SAFE_DECODER = java.util.Base64.getUrlDecoder();
    private static final String SECURITY_QUESTION_BLANK_VALUES = "security.question.blank.value";
    /**
     * Marks a stored hash in the legacy encoder format; answerMatch checks for it before picking a
     * verification path.
     */
    private static final String I4J_HASH_FORMAT_PREFIX = "#HSH#";
    @Autowired
    private SingletonObjectDatabase<SecurityQuestionConfiguration> configuration;
    @Autowired
    private PersonalObjectDatabase<SecurityQuestion> securityQuestionDatabase;
    @Autowired
    private UserService userService;

    @Override
    public QuestionConfigurationInfo configuredSecurityQuestionInfo() {
        // The configuration is read fresh on each call, so changes made by beforeSave show up in
        // later calls.
        SecurityQuestionConfiguration cfg = configuration.getObject(SecurityQuestionConfiguration.class);
        if(cfg != null) {
            // The question set is copied so callers cannot change the configuration through it; a
            // null list becomes an empty set.
            return new QuestionConfigurationInfo(
                    cfg.getQuestions() != null ? Set.copyOf(cfg.getQuestions()) : Collections.emptySet(),
                    cfg.getMinimumToAnswer(),
                    cfg.getTotalToSetup());
        }
        // -1 marks "not configured" for both counts; effectiveSetupCount still returns 0 here
        // because the question set is empty.
        return new QuestionConfigurationInfo(Collections.emptySet(), -1, -1);
    }

    @Override
    public Set<String> configuredSecurityQuestions() {
        return configuredSecurityQuestionInfo().questions();
    }

    @Override
    public Set<SecurityQuestion> userSecurityQuestions(User user) {
        // Only non-personal records are returned, so questions a user wrote personally never count
        // toward the configured ones.
        Iterable<SecurityQuestion> itr = securityQuestionDatabase.allPersonalObjects(SecurityQuestion.class, user, SearchField.eq("personalQuestion", false));
        return StreamSupport.stream(itr.spliterator(), false)
                .collect(Collectors.toSet());
    }

    @Override
    public boolean allConfiguredAnswered(User user, Set<String> configuredSecurityQuestions) {
        // A null argument counts as no configured questions, which makes the method return true
        // further down.
        Set<String> configSet = configuredSecurityQuestions == null
                ? new HashSet<>()
                : new HashSet<>(configuredSecurityQuestions);
        Set<SecurityQuestion> userQuestionsAnswered = this.userSecurityQuestions(user);
        Set<String> userQuestionsAnsweredSet = userQuestionsAnswered.stream()
                .map(SecurityQuestion::getQuestion)
                .collect(Collectors.toSet());

        // The user must have answered the effective number of configured questions to set up.
        // If no questions are configured, nothing is required.
        QuestionConfigurationInfo configuredInfo = configuredSecurityQuestionInfo();
        // For example, with 5 configured questions and totalToSetup 3 the requirement is 3; with
        // totalToSetup null, 0 or 8 it is 5.
        int requiredSetupCount = effectiveSetupCount(configSet, configuredInfo.totalToSetup());
        if (requiredSetupCount <= 0) {
            return true;
        }

        // Only distinct stored question texts that are still configured are counted, so stale or
        // duplicate records do not raise the count.
        long answeredConfiguredCount = userQuestionsAnsweredSet.stream()
                .filter(configSet::contains)
                .count();
        return answeredConfiguredCount >= requiredSetupCount;
    }

    @Override
    public QuestionStoreStatistics questionStoreStatistics(User user, Set<String> configuredSecurityQuestions) {
        Set<String> configSet = configuredSecurityQuestions == null
                ? new HashSet<>()
                : new HashSet<>(configuredSecurityQuestions);
        Set<SecurityQuestion> userQuestionsAnswered = this.userSecurityQuestions(user);
        Set<String> userQuestionsAnsweredSet = userQuestionsAnswered.stream()
                .map(SecurityQuestion::getQuestion)
                .collect(Collectors.toSet());

        // Two set differences: with configured {A,B,C} and stored {B,D}, missingInStore is {A,C}
        // and extraInStore is {D}.
        HashSet<String> missingInStore = new HashSet<>(configSet);
        missingInStore.removeAll(userQuestionsAnsweredSet);
        HashSet<String> extraInStore = new HashSet<>(userQuestionsAnsweredSet);
        extraInStore.removeAll(configSet);

        return new QuestionStoreStatistics(missingInStore, extraInStore);
    }

    @Override
    public Map<String, String> encodedConfiguredQuestions(Set<String> configuredSecurityQuestions) {
        // Keys are the encoded text and values the plain text; the input set must not be null.
        return configuredSecurityQuestions
                .stream()
                .collect(Collectors.toMap(q -> URL_SAFE_ENCODER.encodeToString(q.getBytes(StandardCharsets.UTF_8)), q -> q));
    }

    @Override
    public Map<String, String> decodedConfiguredQuestionsAnsweredMap(SecurityQuestionForm form) {
        Objects.requireNonNull(form, "Form cannot be null");
        String [] inputQuestions = form.getQuestions();
        String[] inputAnswers = form.getAnswers();
        Objects.requireNonNull(inputQuestions, "Input questions must not be empty.");
        Objects.requireNonNull(inputAnswers, "Input answers must not be empty.");
        // Questions and answers are paired by index, so the arrays must be non-empty and of equal
        // length.
        if(inputQuestions.length == 0 || inputAnswers.length == 0 || inputQuestions.length != inputAnswers.length) {
            throw new SecurityQuestionValidationException("Invalid request!");
        }

        return IntStream.range(0, inputQuestions.length)
                .mapToObj(i -> {
                    String q = inputQuestions[i];
                    String a = inputAnswers[i];
                    // Reverses the encoding from encodedConfiguredQuestions; a key that is not
                    // valid Base64 makes the decoder throw IllegalArgumentException.
                    String decoded = new String(
                            URL_SAFE_DECODER.decode(q),
                            StandardCharsets.UTF_8
                    );
                    return Map.entry(decoded, a);
                })
                .collect(Collectors.toUnmodifiableMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (existing, replacement) -> {
                            // Two keys that decode to the same question are rejected rather than
                            // letting one answer silently replace the other.
                            throw new SecurityQuestionValidationException("Duplicate security question submitted.");
                        }
                ));
    }

    @Override
    public void clearUserQuestions(User user, Set<String> questions) {
        Objects.requireNonNull(user, "User cannot be null.");
        Objects.requireNonNull(questions, "User questions collection cannot be null.");
        questions.forEach(q -> {
            // Each question is looked up by text with no personalQuestion filter, so a personal
            // question with the same text can be deleted too; questions with no record are
            // skipped.
            SecurityQuestion sq = securityQuestionDatabase.getPersonalObject(SecurityQuestion.class, user, SearchField.eq("question", q));
            if(sq != null)
                securityQuestionDatabase.deletePersonalObject(sq);
        });
    }

    @Override
    public void saveUserQuestions(User user, Set<String> missingInStore, Map<String, String> answered) {
        Objects.requireNonNull(user, "User cannot be null.");
        Objects.requireNonNull(missingInStore, "Missing in store cannot be null.");
        Objects.requireNonNull(answered, "Answered collection cannot be null.");

        // The subset check runs before any write, so a request that answers an already stored or
        // unconfigured question changes nothing.
        if(!missingInStore.containsAll(answered.keySet())) {
            throw new SecurityQuestionValidationException("Answered question set must be a subset of configured unanswered questions.");
        }

        answered.entrySet()
            .forEach(entry -> {
                String q = entry.getKey();
                String a = entry.getValue();
                // Finds any earlier non-personal record for this question so that it is updated in
                // place instead of duplicated.
                List<SecurityQuestion> existing = StreamSupport.stream(securityQuestionDatabase
                                .allPersonalObjects(SecurityQuestion.class,
                                        user,
                                        SearchField.eq("personalQuestion", false),
                                        SearchField.eq("question", q)
                                ).spliterator(), false)
                        .toList();
                // Every save hashes with a new salt, so saving the same answer twice gives
                // different stored values.
                QuestionHashArtifacts hashArtifacts = this.hashAnswer(a);
                SecurityQuestion sq = existing.isEmpty() ? new SecurityQuestion() : existing.get(0);
                // If several records share the question, the first is kept and updated and the
                // rest are deleted, leaving one record per question.
                if (existing.size() > 1) {
                    existing.subList(1, existing.size())
                            .forEach(securityQuestionDatabase::deletePersonalObject);
                }
                sq.setQuestion(q);
                sq.setPersonalQuestion(false);
                sq.setAnswer(hashArtifacts.hash());
                sq.setSalt(hashArtifacts.salt());
                sq.setEncodingType(hashArtifacts.passwordEncryptionType());
                // saveOrUpdate passes through beforeSave, which rejects blank answer, salt or
                // question values.
                securityQuestionDatabase.saveOrUpdate(sq, user);
            }
        );
    }


    @Override
    public boolean answersMatchConfiguredQuestions(User user, QuestionConfigurationInfo questionConfigurationInfo, SecurityQuestionForm form) {
        Objects.requireNonNull(user, "User cannot be null");
        Objects.requireNonNull(questionConfigurationInfo, "Question info cannot be null.");
        Objects.requireNonNull(form, "Form cannot be null");

        Set<String> configuredSecurityQuestions = questionConfigurationInfo.questions();
        Integer minimumToAnswer = questionConfigurationInfo.minimumToAnswer();
        Map<String, String> decodedConfiguredQuestionsAnsweredMap =
                this.decodedConfiguredQuestionsAnsweredMap(form);

        Set<SecurityQuestion> userSecurityQuestions = this.userSecurityQuestions(user);
        // Keeps stored answers whose question is both configured and present in the form, grouped
        // by question text; submitted questions the user never stored are dropped here.
        Map<String, List<SecurityQuestion>> userQuestionsAnswers = userSecurityQuestions
                .stream()
                .filter(sq -> configuredSecurityQuestions.contains(sq.getQuestion())
                        && decodedConfiguredQuestionsAnsweredMap.containsKey(sq.getQuestion()))
                .collect(Collectors.groupingBy(SecurityQuestion::getQuestion));

        // The count of distinct matched questions must equal minimumToAnswer exactly: with minimum
        // 2, three matching submitted questions throw just as one does.
        if (minimumToAnswer.intValue() != userQuestionsAnswers.size()) {
            throw new SecurityQuestionValidationException("All asked not answered.");
        }

        // Every matched question must pass, but within a question any one of its stored records
        // matching is enough.
        return userQuestionsAnswers
                .entrySet()
                .stream()
                .allMatch(e -> {
                    String answerProvided = decodedConfiguredQuestionsAnsweredMap.get(e.getKey());
                    return e.getValue().stream().anyMatch(sq -> {
                        QuestionHashArtifacts questionHashArtifacts = new QuestionHashArtifacts(
                                sq.getAnswer(),
                                sq.getSalt(),
                                sq.getEncodingType()
                        );
                        return this.answerMatch(questionHashArtifacts, answerProvided);
                    });
                });
    }

    /**
     * Returns the entity class handled by the generic base service.
     */
    protected Class<SecurityQuestion> getResourceClass() {
        return SecurityQuestion.class;
    }

    @Override
    public QuestionHashArtifacts hashAnswer(String answer) {
        Objects.requireNonNull(answer, "Answer cannot be null.");
        try {
            PasswordEncryptionType passwordEncryptionType = PasswordEncryptionType.PBKDF2_SHA512_100000;
            // A new random salt is made per call and stored next to the hash, since answerMatch
            // needs it to hash the supplied answer again.
            byte[] salt = PasswordUtils.generateSalt();
            byte[] encodedPassword = PasswordUtils.getEncryptedPassword(answer.toCharArray(), salt, passwordEncryptionType);
            String base64Salt = Base64.getEncoder().encodeToString(salt);
            String baseEncodedPassword = Base64.getEncoder().encodeToString(encodedPassword);
            return new QuestionHashArtifacts(baseEncodedPassword, base64Salt, passwordEncryptionType);
        } catch (Exception e) {
            // Any hashing failure is rethrown unchecked with the original exception kept as its
            // cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public boolean answerMatch(QuestionHashArtifacts questionHashArtifacts, String answerProvided) {
        try {
            String storedAnswerHash = questionHashArtifacts.hash();
            if(storedAnswerHash.startsWith(I4J_HASH_FORMAT_PREFIX)) {
                // Legacy hashes are compared against a normalized answer, so "Blue Car!" and
                // "bluecar" match the same stored value.
                answerProvided = fuzzyAnswer(answerProvided);
                // After skipping the prefix and a three-character separator, the rest splits on
                // ":__" into an encoder id and the encoded hash.
                storedAnswerHash = storedAnswerHash.substring(I4J_HASH_FORMAT_PREFIX.length() + "__:".length());
                String[] parts = storedAnswerHash.split(":__");
                Encoder encoder = DefaultEncoderManager.getInstance().getEncoderById(parts[0]);
                if(encoder == null) {
                    // An unknown encoder id becomes an exception, which the catch below wraps in
                    // IllegalStateException.
                    throw new NoSuchAlgorithmException(String.format("No encoder %s", parts[0]));
                }
                return encoder.match(parts[1].getBytes(StandardCharsets.UTF_8), answerProvided.getBytes(StandardCharsets.UTF_8), null, StandardCharsets.UTF_8.name()) ;
            } else {
                PasswordEncryptionType passwordEncryptionType = questionHashArtifacts.passwordEncryptionType();
                byte[] salt = Base64.getDecoder().decode(questionHashArtifacts.salt());
                // Hashes the supplied answer again with the stored salt and scheme; unlike the
                // legacy path it is not normalized, so case and spacing count.
                byte[] answerProvidedHash = PasswordUtils.getEncryptedPassword(answerProvided.toCharArray(), salt, passwordEncryptionType);
                byte[] storedAnswer = Base64.getDecoder().decode(questionHashArtifacts.hash());
                return Arrays.equals(answerProvidedHash, storedAnswer);
            }
        } catch (Exception e) {
            // Decoding, lookup and hashing errors all reach callers as IllegalStateException
            // rather than a false result.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    protected void beforeSave(SecurityQuestion securityQuestion) {
        // Blank answer, salt or question values are rejected with a localized message before
        // anything else runs.
        if(StringUtils.isBlank(securityQuestion.getAnswer()) || StringUtils.isBlank(securityQuestion.getSalt()) || StringUtils.isBlank(securityQuestion.getQuestion())) {
            throw new SecurityQuestionValidationException(I18N.getResource("securityQuestions", SECURITY_QUESTION_BLANK_VALUES));
        }

        // A record carrying a legacy username is reassigned to the user found under that name; an
        // unknown name leaves the owner unchanged.
        String legacyUsername = securityQuestion.getLegacyUsername();
        if(StringUtils.isNotBlank(legacyUsername)) {
            User owner = userService.getUser(legacyUsername);
            if(owner != null) {
                securityQuestion.setOwner(owner);
                securityQuestion.setOwnerUUID(owner.getUuid());
            }
        }

        SecurityQuestionConfiguration sqc = configuration.getObject(SecurityQuestionConfiguration.class);
        if(sqc != null) {
            if(sqc.getQuestions() == null) {
                sqc.setQuestions(new HashSet<>());
            }
            // Saving a non-personal question whose text is not configured yet adds it to the
            // configuration and saves the configuration as well.
            if(!sqc.getQuestions().contains(securityQuestion.getQuestion()) && !securityQuestion.isPersonalQuestion()) {
                sqc.getQuestions().add(securityQuestion.getQuestion());
                this.configuration.saveObject(sqc);
            }
        }
    }

    /**
     * Keeps only letters and digits, lowercased, and maps null to an empty string; it is used only
     * on the legacy hash path.
     */
    private static String fuzzyAnswer(String answer) {
        if(answer == null)
            return "";
        char [] a = answer.toCharArray();
        StringBuilder b = new StringBuilder();
        for(int i = 0 ; i  < a.length ; i++) {
            char ch = a[i];
            if(Character.isDigit(ch) || Character.isAlphabetic(ch)) {
                b.append(Character.toLowerCase(ch));
            }
        }
        return b.toString();
    }

    /**
     * Gives the number of configured questions a user must answer: 0 when none are configured, all
     * of them when totalToSetup is null or not positive, and otherwise totalToSetup capped at the
     * number configured.
     */
    private static int effectiveSetupCount(Set<String> configuredQuestions, Integer totalToSetup) {
        int available = configuredQuestions == null ? 0 : configuredQuestions.size();
        if (available <= 0) {
            return 0;
        }
        int requested = totalToSetup == null ? available : totalToSetup;
        if (requested <= 0) {
            return available;
        }
        return Math.min(requested, available);
    }
}
