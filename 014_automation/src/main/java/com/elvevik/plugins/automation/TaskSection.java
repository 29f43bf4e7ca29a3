/*
 * Wizard section keyed by a task's resource key. It appends a dropdown named "task" (bundle
 * "automationWizard") in a full-width row, then fills it with the child templates of "task".
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.tasks.Task;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.renderers.DropdownInput;
import com.elvevik.api.ui.wizards.DefaultWizardSection;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class TaskSection extends DefaultWizardSection {

	@Autowired
	private TemplateService templateService;
	
	public TaskSection(String bundle, Task task, Integer weight) {
		super(bundle, task.getResourceKey(), weight);
	}
	
	@Override
	protected void processSection(Document document, Element element,
			Page page) throws IOException {
		
		super.processSection(document, element, page);
	
		DropdownInput dropdown = new DropdownInput("task", "automationWizard");
		
		element.appendChild(Html.div("row").appendChild(Html.div("col-12")
				.appendChild(dropdown.renderInput())));
		
		// The values are filled in after the dropdown element has been appended to the section,
		// with an empty current value.
		dropdown.renderInputWithValues(templateService.children("task"), "", false);
	}
}
