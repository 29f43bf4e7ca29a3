/*
 * Defines an FAQ entry as a serializable collection object; the template layer picks up its three
 * fields through their field annotations, and entries cannot be created from the generic object
 * screens because creatable is false.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

import java.io.Serializable;

/**
 * A question and its answer, shown on purchase pages in ascending weight.
 */
@ObjectDefinition(resourceKey = "faq", type = ObjectType.COLLECTION, creatable = false)
public class Faq implements Serializable {

	private static final long serialVersionUID = 1L;

	@ObjectField(type = FieldType.TEXT)
	private String question;

	@ObjectField(type = FieldType.TEXT_AREA)
	private String answer;

	/**
	 * Weight starts at 0 in both the annotation default and the initializer, so entries built in
	 * code and entries built from the template agree. A null passed to the setter is stored as
	 * given.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "0")
	private Integer weight = 0;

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

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}
}
