/*
 * Plugin extension adding a menu entry that opens the security-question search page. Its label
 * comes from the securityQuestions bundle, and it sits under a fixed parent menu UUID with weight
 * 5000.
 */
package com.elvevik.plugins.securityQuestions;

import com.elvevik.api.ui.menu.ApplicationMenu;

import org.pf4j.Extension;

@Extension
public class SecurityQuestionMenu implements ApplicationMenu {

	@Override
	public String getI18n() {
		return "securityQuestions.names";
	}

	@Override
	public String getBundle() {
		return "securityQuestions";
	}

	@Override
	public String getPath() {
		return "/app/ui/search/securityQuestions";
	}

	@Override
	public String getIcon() {
		return "fa-question";
	}

	@Override
	public String getParent() {
		return "390a4865-e96a-4382-929f-ab0db0591fe7";
	}

	@Override
	public String getUuid() {
		return "d93df972-5248-4053-b004-d19301a59e02";
	}
	
	@Override
	public Integer weight() {
		return 5000;
	}

}
