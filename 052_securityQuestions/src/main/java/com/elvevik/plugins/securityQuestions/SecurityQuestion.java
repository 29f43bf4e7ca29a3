/*
 * Per-user record of one security question: the question text, the hashed answer as Base64 with
 * its Base64 salt and hashing scheme, a flag that separates personal questions from configured
 * ones, and an optional legacy username. The annotations declare it as a personal-scope collection
 * served by SecurityQuestionService. SecurityQuestionServiceImpl fills these fields when it saves
 * answers and reads them back when it checks answers.
 */
package com.elvevik.plugins.securityQuestions;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.PersonalUUIDEntity;
import com.elvevik.api.template.ExcludeView;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.utils.PasswordEncryptionType;

/**
 * The flags mark records as deletable but not creatable or updatable through the object framework;
 * the service's saveUserQuestions builds new records itself.
 */
@ObjectDefinition(resourceKey = SecurityQuestion.RESOURCE_KEY, aliases = "securityQuestions", creatable = false, updatable = false, deletable = true, type = ObjectType.COLLECTION, scope = ObjectScope.PERSONAL)
@TableView(defaultColumns = { "question" })
@ObjectServiceBean(bean = SecurityQuestionService.class) 
public class SecurityQuestion extends PersonalUUIDEntity {

	private static final long serialVersionUID = 806707194444413773L;

	public static final String RESOURCE_KEY = "securityQuestions";

	@ObjectField(type = FieldType.TEXT, searchable = true)
	@Validator(type = ValidationType.REQUIRED)
	private String question;
	
	// When written by saveUserQuestions this holds the Base64 hash, never the plain answer; a
	// value starting with "#HSH#" is checked by answerMatch through an encoder lookup instead.
	@ObjectField(type = FieldType.TEXT)
	@Validator(type = ValidationType.REQUIRED)
	private String answer;

	@ObjectField(type = FieldType.PASSWORD, hidden = true)
	@Validator(type = ValidationType.REQUIRED)
	private String salt;

	// saveUserQuestions sets the type explicitly from hashAnswer, which always picks
	// PBKDF2_SHA512_100000.
	@ObjectField(type = FieldType.ENUM, hidden = true, defaultValue="PBKDF2_SHA512_50000")
	@Validator(type = ValidationType.REQUIRED)
	private PasswordEncryptionType encodingType;

	// userSecurityQuestions loads only records where this is false, and beforeSave adds only such
	// non-personal questions to the configuration.
	@ObjectField(type = FieldType.BOOL, readOnly = true)
	@ExcludeView(values = { FieldView.CREATE, FieldView.UPDATE })
	private boolean personalQuestion;
	
	// When non-blank, beforeSave looks up this username and, if a user is found, makes that user
	// the owner.
	@ObjectField(type = FieldType.TEXT, hidden = true)
	@ExcludeView(values = { FieldView.CREATE, FieldView.UPDATE })
	private String legacyUsername;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public boolean isPersonalQuestion() {
		return personalQuestion;
	}

	public void setPersonalQuestion(boolean personalQuestion) {
		this.personalQuestion = personalQuestion;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public PasswordEncryptionType getEncodingType() {
		return encodingType;
	}

	public void setEncodingType(PasswordEncryptionType encodingType) {
		this.encodingType = encodingType;
	}

	public String getLegacyUsername() {
		return legacyUsername;
	}

	public void setLegacyUsername(String legacyUsername) {
		this.legacyUsername = legacyUsername;
	}
	
}
