/*
 * Shared base for the setup and answer pages. Both render the same HTML, CSS and script template
 * and use one injected SecurityQuestionService. Each subclass fills the template's select and
 * hides the action span that does not apply to it.
 */
package com.elvevik.plugins.securityQuestions.page;

import com.elvevik.api.ui.AuthenticationPage;
import com.elvevik.plugins.securityQuestions.SecurityQuestionService;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSecurityQuestionPage extends AuthenticationPage<SecurityQuestionForm> {

	/**
	 * Message key that both subclasses use when a form is missing or has the wrong number of
	 * answers.
	 */
	protected static final String SECURITY_QUESTION_AUTHENTICATION_ANSWER_ALL="securityQuestionAuthentication.answer.all";
	
	@Autowired
	protected SecurityQuestionService securityQuestionService;
	
	protected AbstractSecurityQuestionPage(Class<SecurityQuestionForm> _class) {
		super(_class);
	}

	@Override
	public String getHtmlResource() {
		return "/com/elvevik/plugins/securityQuestions/SecurityQuestionPage.html";
	}

	@Override
	public String getCssResource() {
		return "/com/elvevik/plugins/securityQuestions/SecurityQuestionPage.css";
	}

	@Override
	public String getJsResource() {
		return "/com/elvevik/plugins/securityQuestions/SecurityQuestionPage.js";
	}
	
}
