/*
 * Form submitted from the security question pages: question values and answers, each as an array.
 */
package com.elvevik.plugins.securityQuestions.page;

public interface SecurityQuestionForm {

	String[] getQuestions();
	String[] getAnswers();
	
}
