/*
 * Tests automations three ways. The wizard test fills AutomationWizard's sections on a mock
 * request and session, finishes them and the transaction, then checks the saved task list and the
 * completion redirect. The run test saves an automation, primes RunNowPage with its uuid, posts
 * the parameter as a visitor who is not signed in, and polls /app/api/run until a finished message
 * arrives. The failure test hands an AutomationJob straight to the scheduler with no parameters
 * and reads the feedback messages. EchoTask.RUNS is static and shared, so it is emptied before
 * each test.
 */
package com.elvevik.plugins.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.scheduler.SchedulerService;
import com.elvevik.api.servlet.RequestFilter;
import com.elvevik.api.tasks.FeedbackMessage;
import com.elvevik.api.tasks.FeedbackService;
import com.elvevik.api.tasks.FeedbackStatus;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.wizards.WizardService;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.automation.params.StringParameter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Automations. Their signed-in pages (the wizard, run-automation, the edit page) are locked while
 * the installation has no licence, so the wizard is driven through its bean and steps, and the
 * run-automation form through its page bean; the upload handler, the run page and the progress API
 * are used over HTTP as a visitor uses them.
 */
@ProgramTest
class AutomationTest {

	@LocalServerPort
	int port;

	@Autowired
	WizardService wizardService;

	@Autowired
	AutomationService automationService;

	@Autowired
	RunNowPage runNowPage;

	@Autowired
	SchedulerService schedulerService;

	@Autowired
	FeedbackService feedbackService;

	@Autowired
	RequestFilter requestFilter;

	@BeforeEach
	void clearRuns() {
		// Every test compares the whole of RUNS, so entries left by an earlier test would break
		// the equality checks.
		EchoTask.RUNS.clear();
	}

	@Test
	void wizardChainsTheChosenTasksIntoANewAutomation() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The wizard page only redirects while unlicensed, so below the wizard is reached through
		// its bean instead.
		assertEquals(302, admin.get("/app/ui/wizards/automationWizard").statusCode());

		var wizard = (AutomationWizard) wizardService.getWizard(AutomationWizard.RESOURCE_KEY);
		var request = new MockHttpServletRequest();
		request.setSession(new MockHttpSession());
		// The state is held in the mock session, so each section below reads and writes this same
		// state object.
		WizardState state = wizard.getState(request);
		state.getSections().get(0).validateAndSave(automation("Greeter"), state);
		// Section 1 takes the first task; its text reads the variable greeting of parameter 0.
		state.getSections().get(1).validateAndSave(new EchoTask("${param:0:greeting}"), state);
		state.getSections().get(2).validateAndSave(new EchoTask("${result:1:text}"), state);
		// After the NoopTask no further task section is added, which the size check of 4 confirms.
		state.getSections().get(3).validateAndSave(new NoopTask(), state);
		assertEquals(4, state.getSections().size(), "no step follows the stop");
		assertInstanceOf(AutomationStepSection.class, state.getSections().get(3));

		// Every section is finished before finishTransaction saves the automation whose uuid the
		// state holds.
		state.getSections().forEach(step -> step.finish(state));
		wizard.finishTransaction(state);

		var saved = automationService.getObjectByUUID(state.getObject(Automation.class).getUuid());
		assertEquals("Greeter", saved.getName());
		assertEquals(List.of("${param:0:greeting}", "${result:1:text}", "noop"),
				saved.getTasks().stream().map(t -> t instanceof EchoTask e ? e.text : t.getResourceKey()).toList());
		var done = new UriRedirect[1];
		// getCompletePage throws a UriRedirect. It runs inside the filter chain so that the
		// request is in place, and the one-element array carries the thrown redirect out of the
		// lambda.
		requestFilter.doFilter(request, new MockHttpServletResponse(),
				(req, res) -> done[0] = assertThrows(UriRedirect.class, wizard::getCompletePage));
		assertEquals("/app/ui/automation-created/" + saved.getUuid(), done[0].getUri());
	}

	@Test
	void runFromTheFormGoesThroughEachTaskToCompletion() throws Exception {
		var automation = automation("Shouter");
		// The fourth task comes after the NoopTask and must not run, so RUNS ends with two
		// entries.
		automation.getTasks().addAll(List.of(new EchoTask("${param:0:greeting}"), new EchoTask("${result:1:text}"),
				new NoopTask(), new EchoTask("after the stop")));
		automationService.saveOrUpdate(automation);
		var uuid = automation.getUuid();

		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		assertEquals(302, admin.get("/app/ui/run-automation/" + uuid).statusCode());
		// The run-automation page is locked while unlicensed, so its bean is given the uuid and
		// onCreate is called by hand.
		runNowPage.uuid = uuid;
		runNowPage.onCreate();

		var visitor = new Browser(port);
		// The form posts greeting=hello as parameter 0, so the first echo runs with "hello" and
		// the second with that task's result text "hello!".
		var upload = visitor.post("/upload/automation/" + uuid, "greeting", "hello");
		assertEquals(200, upload.statusCode(), upload.body());
		var run = visitor.get("/app/ui/run/" + uuid);
		assertEquals(200, run.statusCode());
		var page = Jsoup.parse(run.body());
		assertEquals("Starting Shouter...", page.getElementById("processingMessage").text());
		// The execution id is read from the body's jad:executionId attribute, as the page's script
		// would.
		var progress = follow(visitor, page.body().attr("jad:executionId"));

		assertEquals(List.of("Automation Shouter started.", "Automation Shouter completed."),
				progress.stream().map(FeedbackMessage::text).toList());
		assertEquals(FeedbackStatus.SUCCESS, progress.get(1).status());
		// Trace: "${param:0:greeting}" becomes "hello" and the echo returns "hello!".
		// "${result:1:text}" becomes "hello!". The fourth task never runs.
		assertEquals(List.of("hello", "hello!"), EchoTask.RUNS);
	}

	@Test
	void failingTaskStopsTheRunWithItsErrorAndAParameterLeftOutTakesItsDefault() throws Exception {
		var automation = automation("Breaker");
		automation.getTasks().addAll(List.of(new EchoTask("${param:0:greeting}"), new EchoTask("fail"), new EchoTask("never")));
		automationService.saveOrUpdate(automation);

		// The parameter map is empty, so greeting takes its default "hi".
		var job = new AutomationJob(automation.getUuid(), new HashMap<>());
		// The execution is registered with the feedback service before the job runs, so
		// nextMessage below has an execution to read.
		feedbackService.automationCreated(job.getExecutionId());
		schedulerService.runNow(job);

		// The first message is the INFO start; the next is the ERROR that carries the failing
		// task's error text.
		assertEquals(FeedbackStatus.INFO, feedbackService.nextMessage(job.getExecutionId()).status());
		var last = feedbackService.nextMessage(job.getExecutionId());
		assertEquals(FeedbackStatus.ERROR, last.status());
		assertEquals("The automation stopped with an error: Echo refused fail", last.text());
		// Trace: "hi" from the default, then "fail" fails the run, so "never" is not recorded.
		assertEquals(List.of("hi", "fail"), EchoTask.RUNS);
	}

	/**
	 * Builds an unsaved automation with one string parameter, greeting, defaulting to "hi".
	 * Callers add tasks before saving.
	 */
	private static Automation automation(String name) {
		var greeting = new StringParameter();
		greeting.setName("Greeting");
		greeting.setVariable("greeting");
		greeting.setDefaultValue("hi");
		var automation = new Automation();
		automation.setName(name);
		automation.getParameters().add(greeting);
		return automation;
	}

	/**
	 * The messages of the execution, as the run page's script reads them, up to the last.
	 */
	private List<FeedbackMessage> follow(Browser browser, String executionId) throws Exception {
		// Polls until the last message read is marked finished. Each response must report success
		// and carry a resource, so an empty wait fails the test instead of looping.
		assertNotNull(executionId);
		var mapper = new ObjectMapper();
		var messages = new ArrayList<FeedbackMessage>();
		while (messages.isEmpty() || !messages.get(messages.size() - 1).finished()) {
			HttpResponse<String> r = browser.get("/app/api/run/" + executionId);
			var status = mapper.readTree(r.body());
			assertTrue(status.get("success").asBoolean(), r.body());
			var m = status.get("resource");
			assertTrue(m != null && !m.isNull(), "a message within the wait");
			messages.add(new FeedbackMessage(FeedbackStatus.valueOf(m.get("status").asText()), m.get("bundle").asText(),
					m.get("key").asText(), m.get("text").asText(), m.get("finished").asBoolean()));
		}
		return messages;
	}
}
