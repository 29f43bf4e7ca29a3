/*
 * Contract for checking a starter form's completion parameters, building its redirect and opening
 * a conversation from a submission.
 */
package com.elvevik.plugins.conversations.starters.forms;

import com.elvevik.api.ui.Redirect;

import java.util.Map;

public interface FormStarterService {
	
	void validateCompletionParams(Map<String,String[]> params, FormStarter form);
	Redirect generateRedirect(FormStarter form, Map<String,String[]> params);
	void createConversation(StarterFormTemplate message);
}
