/*
 * Implements the security-question service against a singleton configuration store and a per-user
 * object store. Answers are saved as PBKDF2 hashes with a random salt. They are checked either by
 * rehashing with the stored salt and scheme or, for values carrying the "#HSH#" prefix, through an
 * identity4j encoder after the answer is normalised. Forms carry questions as URL-safe Base64 keys
 * made by encodedConfiguredQuestions and turned back into text by
 * decodedConfiguredQuestionsAnsweredMap. Saving a record also copies non-personal questions into
 * the configuration and resolves an owner from a legacy username.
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
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SecurityQuestionServiceImpl extends AbstractUUIDObjectServceImpl<SecurityQuestion>
		implements SecurityQuestionService {

	/**
	 * Form keys use URL-safe Base64 without padding, so "ab" encodes as "YWI"; the URL decoder
	 * below accepts such unpadded input.
	 */
	private static final Base64.Encoder URL_SAFE_ENCODER = Base64.getUrlEncoder().withoutPadding();

	private static final Base64.Decoder URL_SAFE_DECODER = Base64.getUrlDecoder();
	/**
	 * Resource key of the message used when beforeSave rejects a blank answer, salt or question.
	 */
	private static final String SECURITY_QUESTION_BLANK_VALUES = "security.question.blank.value";

	/**
	 * Stored answers starting with this marker are checked through an identity4j encoder instead
	 * of PasswordUtils.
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
		SecurityQuestionConfiguration cfg = configuration.getObject(SecurityQuestionConfiguration.class);
		// With no configuration the minimum is -1, which answersMatchConfiguredQuestions can never
		// equal, so it then always throws. A present question list is copied into an immutable
		// set, and a null minimum from the configuration passes through unchanged.
		return cfg != null
				? new QuestionConfigurationInfo(
						cfg.getQuestions() != null ? Set.copyOf(cfg.getQuestions()) : Collections.emptySet(),
						cfg.getMinimumToAnswer())
				: new QuestionConfigurationInfo(Collections.emptySet(), -1);
	}

	@Override
	public Set<String> configuredSecurityQuestions() {
		// Delegates to configuredSecurityQuestionInfo, so an absent configuration yields an empty
		// set.
		return configuredSecurityQuestionInfo().questions();
	}

	@Override
	public Set<SecurityQuestion> userSecurityQuestions(User user) {
		// Loads only the user's non-personal records; personal questions take no part in matching
		// or statistics.
		Iterable<SecurityQuestion> itr = securityQuestionDatabase.allPersonalObjects(SecurityQuestion.class, user,
				SearchField.eq("personalQuestion", false));
		return StreamSupport.stream(itr.spliterator(), false).collect(Collectors.toSet());
	}

	@Override
	public boolean allConfiguredAnswered(User user, Set<String> configuredSecurityQuestions) {
		HashSet<String> configSet = new HashSet<>(configuredSecurityQuestions);
		Set<SecurityQuestion> userQuestionsAnswered = userSecurityQuestions(user);
		Set<String> userQuestionsAnsweredSet = userQuestionsAnswered.stream().map(SecurityQuestion::getQuestion)
				.collect(Collectors.toSet());
		// True when every configured question has a stored answer; an empty configured set is
		// always satisfied, and extra stored questions do not matter.
		return userQuestionsAnsweredSet.containsAll(configSet);
	}

	@Override
	public QuestionStoreStatistics questionStoreStatistics(User user, Set<String> configuredSecurityQuestions) {
		HashSet<String> configSet = new HashSet<>(configuredSecurityQuestions);
		Set<SecurityQuestion> userQuestionsAnswered = userSecurityQuestions(user);
		Set<String> userQuestionsAnsweredSet = userQuestionsAnswered.stream().map(SecurityQuestion::getQuestion)
				.collect(Collectors.toSet());
		// Worked example: configured {A, B, C} and stored {B, D} give missingInStore {A, C} and
		// extraInStore {D}.
		HashSet<String> missingInStore = new HashSet<>(configSet);
		missingInStore.removeAll(userQuestionsAnsweredSet);
		HashSet<String> extraInStore = new HashSet<>(userQuestionsAnsweredSet);
		extraInStore.removeAll(configSet);
		return new QuestionStoreStatistics(missingInStore, extraInStore);
	}

	@Override
	public Map<String, String> encodedConfiguredQuestions(Set<String> configuredSecurityQuestions) {
		// Keys are the encoded questions and values the plain text, so the form can send questions
		// as opaque identifiers.
		return configuredSecurityQuestions.stream().collect(Collectors
				.toMap(q -> URL_SAFE_ENCODER.encodeToString(q.getBytes(StandardCharsets.UTF_8)), q -> q));
	}

	@Override
	public Map<String, String> decodedConfiguredQuestionsAnsweredMap(SecurityQuestionForm form) {
		Objects.requireNonNull(form, "Form cannot be null");
		String[] inputQuestions = form.getQuestions();
		String[] inputAnswers = form.getAnswers();

		Objects.requireNonNull(inputQuestions, "Input questions must not be empty.");
		Objects.requireNonNull(inputAnswers, "Input answers must not be empty.");

		// Questions and answers are paired by index, so empty or uneven arrays are refused.
		if ((inputQuestions.length == 0) || (inputAnswers.length == 0)
				|| (inputQuestions.length != inputAnswers.length)) {
			throw new SecurityQuestionValidationException("Invalid request!");
		}
		return IntStream.range(0, inputQuestions.length).mapToObj(i -> {
			String q = inputQuestions[i];
			String a = inputAnswers[i];
			// A key that is not valid Base64 makes the decoder throw IllegalArgumentException.
			String decoded = new String(URL_SAFE_DECODER.decode(q), StandardCharsets.UTF_8);
			// Map.entry rejects a null answer, and two keys that decode to the same question make
			// the collector throw IllegalStateException.
			return Map.entry(decoded, a);
		}).collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	@Override
	public void clearUserQuestions(User user, Set<String> questions) {
		Objects.requireNonNull(user, "User cannot be null.");
		Objects.requireNonNull(questions, "User questions collection cannot be null.");
		questions.stream().forEach(q -> {
			// Lookup is by exact question text within this user's personal objects.
			SecurityQuestion sq = securityQuestionDatabase.getPersonalObject(SecurityQuestion.class, user,
					SearchField.eq("question", q));
			securityQuestionDatabase.deletePersonalObject(sq);
		});
	}

	@Override
	public void saveUserQuestions(User user, Set<String> missingInStore, Map<String, String> answered) {
		Objects.requireNonNull(user, "User cannot be null.");
		Objects.requireNonNull(missingInStore, "Missing in store cannot be null.");
		Objects.requireNonNull(answered, "Answered collection cannot be null.");

		// Equal sizes do not prove equal keys: if a missing question is absent from answered,
		// answered.get returns null and hashAnswer throws NullPointerException.
		if (missingInStore.size() != answered.size()) {
			throw new SecurityQuestionValidationException(
					"Missing in store reference does not matches the answered map collection.");
		}

		missingInStore.stream().forEach(q -> {
			String a = answered.get(q);
			// Each answer gets its own fresh salt from hashAnswer; the record keeps hash, salt and
			// scheme so answerMatch can rehash later.
			QuestionHashArtifacts hashArtifacts = hashAnswer(a);
			SecurityQuestion sq = new SecurityQuestion();
			sq.setQuestion(q);
			// Marked non-personal so userSecurityQuestions picks it up again.
			sq.setPersonalQuestion(false);
			sq.setAnswer(hashArtifacts.hash());
			sq.setSalt(hashArtifacts.salt());
			sq.setEncodingType(hashArtifacts.passwordEncryptionType());
			securityQuestionDatabase.saveOrUpdate(sq, user);
		});
	}

	@Override
	public boolean answersMatchConfiguredQuestions(User user, QuestionConfigurationInfo questionConfigurationInfo,
			SecurityQuestionForm form) {
		Objects.requireNonNull(user, "User cannot be null");
		Objects.requireNonNull(questionConfigurationInfo, "Question info cannot be null.");
		Objects.requireNonNull(form, "Form cannot be null");

		Set<String> configuredSecurityQuestions = questionConfigurationInfo.questions();
		Integer minimumToAnswer = questionConfigurationInfo.minimumToAnswer();

		// Decoding first means a malformed form throws before any stored data is read.
		Map<String, String> decodedConfiguredQuestionsAnsweredMap = decodedConfiguredQuestionsAnsweredMap(form);
		Set<SecurityQuestion> userSecurityQuestions = userSecurityQuestions(user);

		// stored answers for questions that are both configured and present in the submitted form
		Map<String, SecurityQuestion> userQuestionsAnswers = userSecurityQuestions.stream()
				.filter(sq -> configuredSecurityQuestions.contains(sq.getQuestion())
						&& decodedConfiguredQuestionsAnsweredMap.containsKey(sq.getQuestion()))
				.collect(Collectors.toUnmodifiableMap(SecurityQuestion::getQuestion, Function.identity()));

		// The count must equal the minimum exactly: with a minimum of 2, a form that answers 3
		// stored configured questions is refused just like one that answers 1.
		if (minimumToAnswer.intValue() != userQuestionsAnswers.size()) {
			throw new SecurityQuestionValidationException("All asked not answered.");
		}

		return userQuestionsAnswers.entrySet().stream().allMatch(e -> {
			String answerProvided = decodedConfiguredQuestionsAnsweredMap.get(e.getKey());
			SecurityQuestion sq = e.getValue();
			// Rebuilds the artifacts from the stored record so one check serves both hash formats.
			QuestionHashArtifacts questionHashArtifacts = new QuestionHashArtifacts(sq.getAnswer(), sq.getSalt(),
					sq.getEncodingType());
			return answerMatch(questionHashArtifacts, answerProvided);
		});
	}

	@Override
	protected Class<SecurityQuestion> getResourceClass() {
		return SecurityQuestion.class;
	}

	@Override
	public QuestionHashArtifacts hashAnswer(String answer) {
		Objects.requireNonNull(answer, "Answer cannot be null.");
		try {
			// New answers always use the 100000-iteration PBKDF2 scheme, whatever default the
			// entity declares.
			PasswordEncryptionType passwordEncryptionType = PasswordEncryptionType.PBKDF2_SHA512_100000;
			byte[] salt = PasswordUtils.generateSalt();
			byte[] encodedPassword = PasswordUtils.getEncryptedPassword(answer.toCharArray(), salt,
					passwordEncryptionType);
			// Salt and hash use the standard Base64 alphabet, unlike the URL-safe form keys;
			// answerMatch decodes them with the standard decoder.
			String base64Salt = Base64.getEncoder().encodeToString(salt);
			String baseEncodedPassword = Base64.getEncoder().encodeToString(encodedPassword);
			return new QuestionHashArtifacts(baseEncodedPassword, base64Salt, passwordEncryptionType);
		} catch (Exception e) {
			// Any failure, including checked crypto exceptions, is rethrown unchecked with the
			// original as cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public boolean answerMatch(QuestionHashArtifacts questionHashArtifacts, String answerProvided) {
		try {
			String storedAnswerHash = questionHashArtifacts.hash();
			// Only prefixed values normalise the provided answer with fuzzyAnswer; answers hashed
			// by hashAnswer must match character for character.
			if (storedAnswerHash.startsWith(I4J_HASH_FORMAT_PREFIX)) {
				answerProvided = fuzzyAnswer(answerProvided);
				// Strips the eight-character "#HSH#__:" header, then splits on ":__", so
				// "#HSH#__:id:__value" yields ["id", "value"]: the encoder id and the encoded
				// hash.
				storedAnswerHash = storedAnswerHash.substring("#HSH#__:".length());
				String[] parts = storedAnswerHash.split(":__");
				Encoder encoder = DefaultEncoderManager.getInstance().getEncoderById(parts[0]);
				// An unknown encoder id becomes NoSuchAlgorithmException, which the catch below
				// wraps in IllegalStateException.
				if (encoder == null) {
					throw new NoSuchAlgorithmException(String.format("No encoder %s", parts[0]));
				}
				return encoder.match(parts[1].getBytes(StandardCharsets.UTF_8),
						answerProvided.getBytes(StandardCharsets.UTF_8), null, StandardCharsets.UTF_8.name());
			} else {
				PasswordEncryptionType passwordEncryptionType = questionHashArtifacts.passwordEncryptionType();
				// Rehashes the provided answer with the stored salt and scheme, then compares the
				// raw bytes with the decoded stored hash.
				byte[] salt = Base64.getDecoder().decode(questionHashArtifacts.salt());
				byte[] answerProvidedHash = PasswordUtils.getEncryptedPassword(answerProvided.toCharArray(), salt,
						passwordEncryptionType);
				byte[] storedAnswer = Base64.getDecoder().decode(questionHashArtifacts.hash());
				return Arrays.equals(answerProvidedHash, storedAnswer);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	protected void beforeSave(SecurityQuestion securityQuestion) {
		// Any blank answer, salt or question aborts the save with a localised message from the
		// securityQuestions bundle.
		if (StringUtils.isBlank(securityQuestion.getAnswer()) || StringUtils.isBlank(securityQuestion.getSalt())
				|| StringUtils.isBlank(securityQuestion.getQuestion())) {
			throw new SecurityQuestionValidationException(
					I18N.getResource("securityQuestions", SECURITY_QUESTION_BLANK_VALUES));
		}

		String legacyUsername = securityQuestion.getLegacyUsername();

		// A legacy username that matches no user leaves the current owner unchanged.
		if (StringUtils.isNotBlank(legacyUsername)) {
			User owner = userService.getUser(legacyUsername);
			if (owner != null) {
				securityQuestion.setOwner(owner);
				securityQuestion.setOwnerUUID(owner.getUuid());
			}
		}

		// check with the configuration. if not available, add in record
		SecurityQuestionConfiguration sqc = configuration.getObject(SecurityQuestionConfiguration.class);

		if (sqc != null) {
			// A missing question list becomes an empty set so the add below can run; the
			// configuration is saved only when a question is actually added.
			if (sqc.getQuestions() == null) {
				sqc.setQuestions(new HashSet<>());
			}
			// Only non-personal questions absent from the configuration are appended, so saving
			// such a record widens the set configuredSecurityQuestions returns.
			if (!sqc.getQuestions().contains(securityQuestion.getQuestion()) && !securityQuestion.isPersonalQuestion()) {
				sqc.getQuestions().add(securityQuestion.getQuestion());
				configuration.saveObject(sqc);
			}
		}

	}

	// keeps only letters and digits, lower-cased
	private static String fuzzyAnswer(String answer) {
		// Null becomes an empty string; for example "Blue-Car 7!" becomes "bluecar7".
		if (answer == null)
			return "";
		char[] a = answer.toCharArray();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			char ch = a[i];
			if (Character.isDigit(ch) || Character.isAlphabetic(ch)) {
				b.append(Character.toLowerCase(ch));
			}
		}
		return b.toString();
	}

}
