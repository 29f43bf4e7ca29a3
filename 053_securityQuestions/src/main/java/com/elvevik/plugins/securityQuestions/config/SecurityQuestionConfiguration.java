/*
 * Singleton system entity that holds the pool of security questions and how many of them a user
 * must answer. The configuration service's beforeSave checks both fields before they are stored.
 */
package com.elvevik.plugins.securityQuestions.config;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

import java.util.Collection;

@ObjectDefinition(resourceKey = SecurityQuestionConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON, system = true)
@ObjectServiceBean(bean = SecurityQuestionConfigurationService.class)
public class SecurityQuestionConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 106707194444413772L;
	public static final String RESOURCE_KEY = "securityQuestionConfiguration";

	@ObjectField(type = FieldType.TEXT, defaultValue = "")
	private Collection<String> questions;

	/**
	 * Required, and it defaults to 2. beforeSave rejects values of zero or less, and values above
	 * the number of questions, so with the default at least two questions must be configured.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "2")
	@Validator(type = ValidationType.REQUIRED)
	private Integer minimumToAnswer;

	public Collection<String> getQuestions() {
		return questions;
	}
	
	public void setQuestions(Collection<String> questions) {
		this.questions = questions;
	}
	
	public Integer getMinimumToAnswer() {
		return minimumToAnswer;
	}
	
	public void setMinimumToAnswer(Integer minimumToAnswer) {
		this.minimumToAnswer = minimumToAnswer;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
}
