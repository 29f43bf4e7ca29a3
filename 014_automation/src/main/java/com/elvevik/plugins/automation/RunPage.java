/*
 * Starts an automation run and renders its progress page. It reads the values submitted for the
 * automation's string parameters from the stashed object keyed by the same uuid, and builds an
 * AutomationJob from them. The title, processing message and body are then tagged with i18n
 * attributes and the job's execution id. Finally the execution is registered with FeedbackService
 * and the job is handed to the scheduler to run immediately.
 */
package com.elvevik.plugins.automation;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.tasks.FeedbackService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.automation.params.StringParameter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequestPage(path= {"run/{uuid}"})
@PageDependencies(extensions = {	"jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = {"i18n"} )
public class RunPage extends HtmlPage {

	public static final String MESSAGE_QUEUE = "messageQueue";

	String uuid;
	ObjectTemplate template;
	
	@Autowired
	private SchedulerService schedulerService;
	
	@Autowired
	private ObjectService objectService;
	
	@Autowired
	private TenantAwareObjectDatabase<Automation> automationDatabase;
	
	@Autowired
	private FeedbackService feedbackService;
	
	@Override
	public String getUri() {
		return "run";
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		
		// The stash lookup and the automation lookup share one uuid. Each value is cast to String,
		// and upload parameters are not copied into the map.
		AbstractObject obj = objectService.fromStashToAbstractObject(uuid);

		Automation automation = automationDatabase.get(uuid, Automation.class);
		Map<String,String> parameters = new HashMap<>();
		for(AutomationParameter param : automation.getParameters()) {
			if(param instanceof StringParameter str) {
				parameters.put(str.getVariable(), (String) obj.getValue(str.getVariable()));
			}
		}
		
		AutomationJob job = new AutomationJob(uuid, parameters);

		document.selectFirst("title")
			.attr("jad:bundle", "automations")
			.attr("jad:i18n", "running.text")
			.attr("jad:arg0", automation.getName());
		
		document.selectFirst("#processingMessage")
			.attr("jad:bundle", "automations")
			.attr("jad:i18n", "starting.text")
			.attr("jad:arg0", automation.getName());
		
		// The execution id placed on the body is the same id ExecutionController uses to return
		// feedback messages.
		document.selectFirst("body")
			.attr("jad:executionId", job.getExecutionId());
		
		// Registration comes before runNow, so FeedbackService already knows the id when the job
		// starts.
		feedbackService.automationCreated(job.getExecutionId());
		schedulerService.runNow(job);
		
	}

}
