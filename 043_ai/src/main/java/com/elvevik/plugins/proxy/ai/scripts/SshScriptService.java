/*
 * Contract for stored SSH scripts: marking a run started, queuing an immediate run, and generating
 * script text from a prompt plus an existing script.
 */
package com.elvevik.plugins.proxy.ai.scripts;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.api.template.DynamicColumnService;

public interface SshScriptService extends AbstractUUIDObjectService<SshScript>, DynamicColumnService {

	void scriptStarted(SshScript script);

	void executeScript(SshScript script);

	String generateScriptFromNaturalLanguage(String existingScript, String userPrompt);

}
