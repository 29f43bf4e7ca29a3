/*
 * Three finish choices named by the constants; the enum holds no behaviour.
 */
package com.elvevik.plugins.conversations.starters.forms;

public enum FinishAction {
	
	BuiltinCompletionPage,
	RedirectToCompletionPage,
	RedirectToURLVariable

}
