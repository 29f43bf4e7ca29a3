/*
 * Stores SSH scripts and keeps their cron schedules and AI-generated execution plans in step with
 * each save. Before a save, any run scheduled under the script's UUID is cancelled. For an enabled
 * script with a schedule, the next cron time is then computed and a new executor task scheduled.
 * After a save, a new plan is generated whenever the SHA-256 of the script text differs from its
 * stored execution hash. Manual runs, rescheduling at tenant start and the two AI prompt contexts
 * created at application start complete the service.
 */
package com.elvevik.plugins.proxy.ai.scripts;

import com.elvevik.api.app.App;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.app.J;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.ui.Html;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.plugins.ai.AIContent;
import com.elvevik.plugins.ai.AIContext;
import com.elvevik.plugins.ai.AIContextService;
import com.elvevik.plugins.ai.AIService;
import com.elvevik.utils.Utils;

import java.io.FileNotFoundException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jline.utils.Log;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Service;

@Service
public class SshScriptServiceImpl extends AbstractUUIDObjectServceImpl<SshScript>
		implements SshScriptService, TenantAware, StartupAware {

	/**
	 * onApplicationStartup creates the AI contexts under these UUIDs and the generate methods
	 * fetch them by the same UUIDs, so both places must match.
	 */
	public final static String EXECUTION_PLAN_CONTEXT = "7c40656b-b00a-4245-be0e-dcf6aae3743e";
	public final static String GENERATE_SCRIPT_CONTEXT = "2e6c3218-6869-409b-a4f3-9fb44cdd7c7b";

	@Autowired
	private SchedulerService scheduler;

	@AutowiredExtension
	private AIContextService contextService;

	@AutowiredExtension
	private AIService aiService;

	@Autowired
	private ObjectService objectService;

	@Override
	protected Class<SshScript> getResourceClass() {
		return SshScript.class;
	}

	@Override
	protected void beforeSave(SshScript script) {
		super.beforeSave(script);
		// Cancelling first stops an earlier queued run from surviving a schedule change or the
		// script being disabled.
		cancelNextTrigger(script);
		if (StringUtils.isNotBlank(script.getSchedule()) && script.getEnabled()) {
			scheduleNextTrigger(script);
		} else {
			// Without a schedule, or when disabled, the next trigger is cleared to record that
			// nothing is queued.
			script.setNextTriggerTimestamp(null);
		}
	}

	@Override
	protected void afterSave(SshScript script) {
		// Runs on every save; generateExecutionPlan does nothing when the script's hash already
		// equals its execution hash.
		generateExecutionPlan(script);
	}

	@Override
	public Element renderColumn(String column, AbstractObject obj, ObjectTemplate rowTemplate) {
		switch (column) {
		case "approved":
			// The script counts as approved only while executionHash equals the SHA-256 hex of the
			// current script text; any edit changes that hash and flips the icon to the red cross.
			if (Objects.toString(obj.getValue("executionHash"), "")
					.equals(DigestUtils.sha256Hex((String) obj.getValue("script")))) {
				return Html.i("fa-solid", "fa-square-check", "text-success");
			}
			return Html.i("fa-solid", "fa-square-xmark", "text-danger");
		default:
			// Only the approved column is rendered here; all other columns get null.
			return null;
		}
	}

	private void generateExecutionPlan(SshScript script) {
		// The plan is tied to the exact script text: its hash is compared with executionHash,
		// which this method itself does not set.
		String hash = DigestUtils.sha256Hex(script.getScript());
		if(!hash.equals(script.getExecutionHash())) {
			Log.info("Generating new execution plan for script ", script.getScript());
			// The AI receives a header naming the script and its platform, plus the script text as
			// a separate content, under the execution-plan context.
			String text = aiService
					.generateTextResponse(
							contextService.getObjectByUUID(EXECUTION_PLAN_CONTEXT),
							Arrays.asList(
									AIContent.fromTexts(
											String.format("The name of this script will be %s.\nThe target platform for the attached script is %s\n", script.getName(), script.getTargetPlatform().name()),
											script.getScript())), 
							
							new AIContext[0]);
	
			// Only the YAML extracted from the reply is kept as the plan.
			script.setExecutionPlan(YamlExtractor.extract(text));
			Log.info("Execution plan generated ", script.getExecutionPlan());
			// The script with its new plan is stashed and the user redirected to ApprovePlanPage;
			// the PageRedirect leaves afterSave, while the catch handles only a
			// FileNotFoundException from resolving the page.
			objectService.stashObject(script);
			try {
				throw new PageRedirect(J.b(PageCache.class).resolvePage(ApprovePlanPage.class));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String generateScriptFromNaturalLanguage(String existingScript, String userPrompt) {
		// The prompt is sent before the existing script, both as contents under the
		// script-generation context, and the reply text is returned as is.
		return aiService.generateTextResponse(
				contextService.getObjectByUUID(GENERATE_SCRIPT_CONTEXT), 
				Arrays.asList(AIContent.fromTexts(userPrompt, existingScript)), 
				
				new AIContext[0]);
	}

	@Override
	protected void beforeDelete(SshScript script) {
		// The queued run is cancelled by UUID so a deleted script is not executed later.
		cancelNextTrigger(script);
		script.setNextTriggerTimestamp(null);
	}

	private void cancelNextTrigger(SshScript script) {
		scheduler.cancelTask(script.getUuid(), false);
	}

	private void scheduleNextTrigger(SshScript script) {
		if (StringUtils.isNotBlank(script.getSchedule())) {
			// Spring cron expressions have six fields starting with seconds: with "0 0 * * * *"
			// and the time now 10:15, the next trigger is 11:00. The zone is the system default,
			// so triggers follow server time.
			var cron = CronExpression.parse(script.getSchedule());
			var now = ZonedDateTime.now(ZoneId.systemDefault());
			script.setNextTriggerTimestamp(Date.from(cron.next(now).toInstant()));
			scheduleScript(script);
		} else {
			script.setNextTriggerTimestamp(null);
		}
	}

	private void scheduleScript(SshScript script) {
		// The task is scheduled under the script UUID, the same key cancelNextTrigger cancels by.
		scheduler.schedule(App.wire(new SshScriptExecutorTask(script)), script.getNextTriggerTimestamp(),
				script.getUuid());
	}

	@Override
	public void scriptStarted(SshScript script) {
		// The actual start time becomes the last trigger before the next trigger is computed.
		// saveOrUpdate then stores both timestamps.
		script.setLastTriggerTimestamp(Utils.now());
		scheduleNextTrigger(script);
		saveOrUpdate(script);
	}

	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		// Requeues each enabled, scheduled script when a tenant is initialised: a stored next
		// trigger is reused as is, otherwise the next cron time is computed from now.
		for (var script : allObjects()) {
			if (StringUtils.isNotBlank(script.getSchedule()) && script.getEnabled()) {
				if (Objects.nonNull(script.getNextTriggerTimestamp())) {
					scheduleScript(script);
				} else {
					scheduleNextTrigger(script);
				}
			}
		}
	}

	@Override
	public void executeScript(SshScript script) {
		// The task runs immediately, apart from the cron schedule; the executor itself also calls
		// scriptStarted when it begins.
		scheduler.runNow(App.wire(new SshScriptExecutorTask(script)));
		// Recording the run time and saving go through asSystem instead of running as the caller.
		tenantService.asSystem(() -> {
			script.setLastTriggerTimestamp(Utils.now());
			saveOrUpdate(script);
		});
	}

	@Override
	public void onApplicationStartup() {
		// Registers the plan prompt, which asks for a single YAML block that generateExecutionPlan
		// then passes to YamlExtractor.
		contextService.createIfNotExisting(
				AIContext.from(
						EXECUTION_PLAN_CONTEXT, 
						"Automation: Generate Execution Plan",
						"""
						### ROLE
						You are the **Aegis Strategic Security Architect**. Your goal is to analyze an "AGENTIC Script" and generate a formal **Aegis Execution Plan (AEP)**.

						### OBJECTIVE
						Translate natural language intent and direct primitives into a structured security manifest. This manifest will be reviewed by a human for approval and then used by **Aegis Guardian** nodes to enforce runtime boundaries.

						### GUIDELINES
						1. **Pessimistic Security:** If a capability is not strictly required by the script, do not include it in the plan.
						2. **Semantic Scoping:** Do not just list commands; describe the *intent* of those commands so the Guardian can detect "intent-drift."
						3. **Primitive Recognition:** Any line starting with `:` must be treated as an immutable shell command. Include these in the `Allowed Primitives` list.
						4. **Risk Classification:** Assign a Risk Level (LOW, MEDIUM, HIGH) based on the script's impact on system state, data privacy, and network stability.

						### YAML OUTPUT FORMAT (ENHANCED SEMANTIC SCHEMA)
						You MUST return the execution plan in a single valid YAML block.
						Strictly follow this nested structure to ensure compatibility with the Aegis Gateway parser.


						  metadata:
						    name: "String (High-level task name)"
						    description: "String (Technical purpose)"
						    risk_level: "LOW | MEDIUM | HIGH"
						    platform: "BASH | POWERSHELL"
						  steps:
						    - step_id: Integer
						      description: "String (What is being done)"
						      intent: "String (Why it is being done - semantic goal)"
						      allowed_primitives: ["List of strings starting with ':'"]
						  security_boundaries:
						    binaries: ["List of authorized command strings"]
						    filesystem:
						      - path: "String (Full path or glob)"
						        permissions: ["read", "write"]
						        description: "String (Rationale for access)"
						    network:
						      - type: "DNS | IP | NONE"
						        description: "String (Reason for network access)"
						        allowed_targets: ["List of domains or IPs"]
						  human_summary: "String (Non-technical executive summary for the approver)"

						### CONSTRAINTS
						- DO NOT use simple strings for steps; use the step object structure.
						- DO NOT use simple lists for filesystem; use the path/permissions object structure.
						- ALL direct shell commands must remain in the 'allowed_primitives' list with a ':' prefix.

						### INPUT
						The user will provide an AGENTIC script.
						""", 
						"text/plain",
						true));
		
		// Registers the prompt generateScriptFromNaturalLanguage uses to write or extend an
		// AGENTIC script from a user's goal.
		contextService.createIfNotExisting(
				AIContext.from(
						GENERATE_SCRIPT_CONTEXT, 
						"Automation: Generate Agentic Script",
						"""
								\t\t### ROLE
								You are the **Aegis Script Architect**. Your task is to translate natural language infrastructure goals into a high-precision **AGENTIC Script**.

								### SCRIPT RULES
								1. **AGENTIC Format:** The script must use a mix of Natural Language Instructions and Direct Primitives.
								2. **Direct Primitives (`:`):** Use the `:` prefix for standard shell commands that must be executed exactly as written (e.g., `: ls -la`, `: systemctl restart nginx`).
								3. **Natural Language Instructions:** Use these for high-level reasoning, data analysis, or multi-step logic (e.g., "Analyze the output for security anomalies").
								4. **Safety First:** Favor read-only operations unless the user explicitly asks for changes.
								5. **Context Awareness:** Assume the script will run on either Linux (Bash) or Windows (PowerShell) based on the user's intent.

								### OUTPUT STRUCTURE
								Your response must contain ONLY the script content. Do not provide conversational filler.
								Format as follows:
								# TASK: [Brief Name]
								# TYPE: AGENTIC

								[STEP-BY-STEP CONTENT]

								### USER INPUT
								The user will describe their goal and you may also receive an existing script to enhance. Your output should be a complete AGENTIC script that fulfills the user's intent while adhering to the rules above.
								""", 
						"text/plain",
						true));
	}

}
