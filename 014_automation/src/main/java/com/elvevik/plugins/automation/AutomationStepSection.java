/*
 * Wizard page for one task step of an automation. Each page shows a dropdown of task types,
 * renders the form of the chosen task, and supplies the placeholders that task may use: the
 * automation's string parameters and the result fields of earlier steps. Saving a step that is not
 * noop inserts another step page with a weight one higher, so the wizard grows by one page per
 * task until the user picks noop. On finish, each step adds its task to the automation's task
 * list.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.tasks.Task;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TaskDefinition;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.pages.ext.ObjectRenderer;
import com.elvevik.api.ui.renderers.DropdownInput;
import com.elvevik.api.ui.wizards.DefaultWizardSection;
import com.elvevik.api.ui.wizards.Wizard;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.automation.params.StringParameter;
import com.elvevik.utils.ObjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class AutomationStepSection extends DefaultWizardSection {

	@Autowired
	private TemplateService templateService;
	
	@Autowired
	private ObjectRenderer objectRenderer;
	
	/**
	 * A step with no stored object adds nothing to the task list.
	 */
	@Override
	public void finish(WizardState state) {
		var automation = state.getObject(Automation.class);
		var task = (Task) state.getObject(this);
		if(Objects.nonNull(task)) {
			automation.getTasks().add(task);
		}
	}
	
	public AutomationStepSection(Integer weight) {
		super(AutomationWizard.RESOURCE_KEY, "automationStep", weight);
	}

	@Override
	public String getName() {
		// Appending the weight gives each inserted step a distinct name. For example, a step of
		// weight 3 gets the base name followed by ".3".
		return super.getName() + "." + getWeight();
	}
	
	/**
	 * Texts come from the bundle of the selected task's template. Before any object is chosen, the
	 * section's default bundle is used.
	 */
	@Override
	public String getBundle() {
		var current = Wizard.getCurrentState().getCurrentObject();
		if(Objects.nonNull(current)) {
			return templateService.get(current.getResourceKey()).getBundle();
		}
		return super.getBundle();
	}

	@Override
	public String getStepNamei18n() {
		var current = Wizard.getCurrentState().getCurrentObject();
		if(Objects.nonNull(current)) {
			return current.getResourceKey() + ".name";
		}
		return "automationStep.stepName";
	}

	@Override
	public String getStepSummaryi18n() {
		var current = Wizard.getCurrentState().getCurrentObject();
		if(Objects.nonNull(current)) {
			return current.getResourceKey() + ".summary";
		}
		return "automationStep.summary";
	}

	@Override
	public void processReview(Document document, WizardState state) {
		var object = state.getObject(this);
		if(Objects.nonNull(object)) {
			renderObjectReview(document, state);
		}
	}

	@Override
	protected void processSection(Document document, Element element, Page page) throws IOException {


		element = element.appendChild(new Element("form"));
		// The "task" request parameter picks the task type. Without it, the type of the object
		// already held in the current state is reused.
		var resourceKey = Request.get().getParameter("task");
		if(StringUtils.isBlank(resourceKey) && Objects.nonNull(Wizard.getCurrentState().getCurrentObject())) {
			resourceKey = Wizard.getCurrentState().getCurrentObject().getResourceKey();
		}
		var dropdown = new DropdownInput("nextTask", AutomationWizard.RESOURCE_KEY);
		
		element.appendChild(Html.div("col-12 m-3").appendChild(new Element("hr"))
					.appendChild(new Element("label"))
					.appendChild(Html.i18n(AutomationWizard.RESOURCE_KEY, "executeTask.text"))
					.appendChild(dropdown.renderInput()));
		

		
		// noop ends the chain, so it is offered only from the second displayed step onward. This
		// means the first step must pick a real task.
		if(Wizard.getCurrentState().getDisplayStep() > 1) {
			dropdown.addInputValue("noop", "noop.name", true);
		}
		
		// noop is filtered out here because it is added separately above, and only on later steps.
		for(var child : templateService.children("task")) {
			if(!child.getResourceKey().equals("noop")) {
				dropdown.addInputValue(child.getResourceKey(), child.getResourceKey() + ".name", true, child.getBundle());
			}
		}
		if(StringUtils.isNotBlank(resourceKey)) {
			// Placeholders are built only for real tasks. noop still gets its form rendered but no
			// parameter list.
			if(resourceKey.equals("noop")) {
				dropdown.setDefaultValue("noop.name", "noop", true, AutomationWizard.RESOURCE_KEY);
			} else {
				dropdown.setDefaultValue(resourceKey + ".name", resourceKey, true, templateService.get(resourceKey).getBundle());
				generateReplacementParameters();
			}
			renderObjectSection(document, resourceKey);
		}
		
		
	}

	/**
	 * Builds placeholder strings in the same forms that AutomationJob resolves: ${param:0:var} for
	 * each string parameter, and ${result:n:field} for each earlier step, with n counting from 1
	 * in section order. The loop stops at this section, so only earlier steps are listed. The
	 * finished list goes to the object renderer.
	 */
	private void generateReplacementParameters() {
		var state = Wizard.getCurrentState();
		
		var automation = state.getObject(Automation.class);
		var params = new ArrayList<String>();
		for(var param : automation.getParameters()) {
		    if(param instanceof StringParameter stringParameter) {
		    	params.add(String.format("${param:0:%s}", stringParameter.getVariable()));
		    }
		}
		
		int idx = 1;
		for(var section : state.getSections()) {
			// The automation's own section is skipped without counting, so the first task step
			// gets index 1, as in AutomationJob.
			if(section instanceof AutomationWizardSection) {
				continue;
			}
			if(section.equals(this)) {
				break;
			}
		    var t = (Task) ObjectUtils.assertObject(state.getObject(section), Task.class);
		    
		    var def = t.getClass().getAnnotation(TaskDefinition.class);
		    if(Objects.nonNull(def)) {
		    	var result = templateService.get(templateService.getTemplateResourceKey(def.result()));
		    	iterateParams(result, params, idx);
		    }
		    
		    idx++;
		}
		
		objectRenderer.setParameters(params);

	}

	private void iterateParams(ObjectTemplate result, List<String> params, int idx) {
		for(var field : result.getFields()) {
			var key = field.getResourceKey();
			// Bookkeeping fields of a result are not offered as placeholders.
			switch(key) {
			case "system":
			case "hidden":
			case "lastModified":
			case "resourceKey":
			case "timestamp":
			case "success":
			case "error":
				continue;
			}
			// Embedded, reference and option fields are left out. Every other field type becomes a
			// ${result:n:field} entry.
			switch(field.getFieldType()) {
			case OBJECT_EMBEDDED:
			case OBJECT_REFERENCE:
			case OPTIONS:
				break;
			default:
				params.add(String.format("${result:%d:%s}", idx, field.getResourceKey()));
				break;
			}
		}
	}

	@Override
	public void validateAndSave(UUIDEntity object, WizardState state) {
		// After the base save, choosing any task other than noop inserts the next step page.
		// Choosing noop inserts none, which ends the sequence.
		super.validateAndSave(object, state);
		
		if(!"noop".equals(object.getResourceKey())) {
			state.insertNextPage(new AutomationStepSection(getWeight() + 1), true);
		}
		
	}

}
