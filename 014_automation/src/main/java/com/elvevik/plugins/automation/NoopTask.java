/*
 * Task type with resource key "noop" and no behaviour of its own. EditAutomationPage skips tasks
 * of this type when drawing the task chain.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.tasks.Task;
import com.elvevik.api.template.ObjectDefinition;

@ObjectDefinition(resourceKey = NoopTask.RESOURCE_KEY, bundle = "automationWizard")
public class NoopTask extends Task {

	private static final long serialVersionUID = 6870803034637742174L;

	public static final String RESOURCE_KEY = "noop";
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
