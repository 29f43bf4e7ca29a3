/*
 * Builds the edit page for one automation. After the parent template content is generated, it
 * loads the automation by uuid, fills the run-form and webhook panels, and then appends a vertical
 * chain of cards to #canvas. The parameters card comes first, then one card per task in list
 * order, each task preceded by a down arrow. Both public URLs are the current request's base URL
 * plus a fixed path and the lowercased automation name. The card links combine the automation uuid
 * with each task's uuid.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.role.Role;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.tasks.Task;
import com.elvevik.api.tasks.TaskImpl;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.TaskDefinition;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.pages.ObjectTemplatePage;
import com.elvevik.api.ui.renderers.form.BooleanFormInput;
import com.elvevik.api.ui.renderers.form.SwitchFormInput;
import com.elvevik.api.user.User;
import com.elvevik.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path= { "automation-update/{uuid}" })
@PageDependencies(extensions = {	"jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "widgets", "i18n" })
public class EditAutomationPage extends ObjectTemplatePage {

	// Identifies the automation being edited. This class only reads it, for the lookup and for
	// every edit link it builds.
	String uuid;
	
	@Autowired
	private AutomationService automationService; 
	
	@Override
	public String getUri() {
		return "automation-update";
	}
	
	@Override
	public void onCreate() throws FileNotFoundException {
		// The key is set before super.onCreate() so the parent's creation step already runs with
		// "automations".
		resourceKey = "automations";
		super.onCreate();
	}

	@Override
	protected void doGenerateTemplateContent(Document document) throws FileNotFoundException, IOException {
		
		// The parent's content is generated first, so the element lookups below work on the
		// document it produced.
		super.doGenerateTemplateContent(document);
		
		Automation auto = automationService.getObjectByUUID(uuid);
		Element canvas = document.selectFirst("#canvas");

		configureForm(document, auto);
		configureWebhook(document, auto);
		
		// Cards are appended in call order, so the parameters card always sits above the task
		// cards.
		renderForm(auto, canvas);
		
		for(Task task : auto.getTasks()) {
			renderTask(task, canvas);
		}
	}

	private void configureForm(Document document, Automation auto) throws IOException {
		BooleanFormInput input = new SwitchFormInput("enableForm", "enableForm", "automations");
		input.disableDecoration();
		input.renderInput(document.selectFirst("#enableForm"), 
				String.valueOf(auto.getEnableWebhook()), false, new String[0]);
		
		// For a base of <base> and an automation named Backup, this gives <base>/app/run/backup.
		// Lowercasing is the only change made to the name.
		String url = Utils.getBaseURL(Request.get().getRequestURL().toString());
		url += "/app/run/" + auto.getName().toLowerCase();
		document.selectFirst("#displayFormURL").text(url);
		document.selectFirst("#copyFormURL").attr("href", url);
		
		// One buffer serves both lists and is cleared between them.
		StringBuffer buf = new StringBuffer();
		// With no users, both the value and its label are removed rather than left empty.
		if(auto.getUsers().isEmpty()) {
			document.selectFirst("#userAssignments").remove();
			document.selectFirst("#userAssignmentsLabel").remove();
		} else {
			for(User user : auto.getUsers()) {
				// A separator goes only before the second and later names, so alice and bob become
				// "alice, bob".
				if(buf.length() > 0) {
					buf.append(", ");
				}
				buf.append(user.getUsername());
			}
			document.selectFirst("#userAssignments").text(buf.toString());
		}

		// The buffer is reset here; otherwise the role list would start with the user names.
		buf.setLength(0);
		if(auto.getRoles().isEmpty()) {
			document.selectFirst("#roleAssignments").remove();
			document.selectFirst("#roleAssignmentsLabel").remove();
		} else {
			for(Role role : auto.getRoles()) {
				if(buf.length() > 0) {
					buf.append(", ");
				}
				buf.append(role.getName());
			}
			document.selectFirst("#roleAssignments").text(buf.toString());
		}
	
	}

	// Sets the two method fields to the text "true" or "false" and builds the webhook URL the same
	// way as the run URL, but under /app/webhook/.
	private void configureWebhook(Document document, Automation auto) {
		
		document.selectFirst("#allowGet").val(String.valueOf(auto.getAllowGet()));
		document.selectFirst("#allowPost").val(String.valueOf(auto.getAllowPost()));
		
		String url = Utils.getBaseURL(Request.get().getRequestURL().toString());
		url += "/app/webhook/" + auto.getName().toLowerCase();
		
		document.selectFirst("#displayURL").text(url);
		document.selectFirst("#copyURL").attr("href", url);
		
	}

	// NoopTask entries are skipped and draw nothing. Other tasks read the TaskDefinition
	// annotation of their class, and its impl is created through a public no-arg constructor. That
	// instance supplies the icon group, icon, bundle and resource key. A class without the
	// annotation, or a failing constructor, ends in an IllegalStateException that keeps the
	// original message and cause.
	private void renderTask(Task task, Element container) {
		
		try {
			if(task instanceof NoopTask) {
				return;
			}

			TaskDefinition def = task.getClass().getAnnotation(TaskDefinition.class);
			TaskImpl<?> impl = def.impl().getConstructor().newInstance();
			
			container.appendChild(Html.div("text-center mt-2")
					.appendChild(Html.i("fa-solid fa-2x fa-arrow-down")));

			// The heading uses the impl's bundle with the key "<resourceKey>.name". The edit link
			// points to automation-task/<automation uuid>/<task uuid>.
			container.appendChild(Html.div("task my-3")
				.appendChild(Html.i("fa-solid fa-8x", impl.getIconGroup(), impl.getIcon()))
				.appendChild(Html.h5(impl.getBundle(), impl.getResourceKey() + ".name"))
				.appendChild(Html.a(
							"/app/ui/automation-task/" + uuid + "/" + task.getUuid(), 
							"editTasks")
					.appendChild(Html.i("fa-solid fa-edit"))
					)
				);
			
		} catch(Throwable ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	// Draws the fixed parameters card, whose edit link is automation-parameters/<automation uuid>.
	private void renderForm(Automation auto, Element container) {
		
		container.appendChild(Html.div("task mb-3")
				.appendChild(Html.i("fa-solid fa-8x fa-window"))
				.appendChild(Html.h5("automations", "parameters.name"))
				.appendChild(Html.a(
						"/app/ui/automation-parameters/" + uuid,
						"editParameters", "text-dark").appendChild(Html.i("fa-solid fa-edit"))
						)
				);	
	}

	@Override
	public FieldView getScope() {
		// Selects the update view of the template's fields.
		return FieldView.UPDATE;
	}
}
