/*
 * Holds the single system-wide security question settings: the pool of question texts, how many of
 * them a user sets up, and how many are asked back when authenticating. The type is declared as a
 * singleton system object, and its saving goes through the service bean named in the annotation,
 * whose beforeSave checks the three values against each other.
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

@ObjectDefinition(
        resourceKey = "securityQuestionConfiguration",
        type = ObjectType.SINGLETON,
        system = true
)
@ObjectServiceBean(bean = SecurityQuestionConfigurationService.class)
public class SecurityQuestionConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 106707194444413772L;

	public static final String RESOURCE_KEY = "securityQuestionConfiguration";
    
    @ObjectField(
    		type = FieldType.TEXT,
			defaultValue = ""
    )
    private Collection<String> questions;
    
    /**
     * Defaults to 2; saves are rejected when it is null, not positive, or larger than
     * totalToSetup.
     */
    @ObjectField(
    		type = FieldType.INTEGER,
			defaultValue = "2"
    )
    @Validator(type = ValidationType.REQUIRED)
    private Integer minimumToAnswer;

    /**
     * Defaults to 4; it must be positive and no larger than the number of entries in questions, so
     * with this default the pool needs at least four questions before a save succeeds.
     */
    @ObjectField(
            type = FieldType.INTEGER,
			defaultValue = "4"
    )
    @Validator(type = ValidationType.REQUIRED)
    private Integer totalToSetup;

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

    public Integer getTotalToSetup() {
        return totalToSetup;
    }

    public void setTotalToSetup(Integer totalToSetup) {
        this.totalToSetup = totalToSetup;
    }

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
