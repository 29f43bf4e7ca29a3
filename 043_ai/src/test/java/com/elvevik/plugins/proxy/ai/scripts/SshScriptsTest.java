/*
 * Exercises SSH scripts against one Apache SSHD target that the whole class shares. The target
 * takes password sign-in and runs /bin/sh. Helpers register a password device for a tag at most
 * once, and they build a disabled bash script for a tag. Success and error events land in static
 * lists that every test polls. Some tests go through the web API with a signed-in admin, and
 * others call the script service directly.
 */
package com.elvevik.plugins.proxy.ai.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.events.EventService;
import com.elvevik.plugins.ai.AIStandIns;
import com.elvevik.plugins.devices.SSHClientDevice;
import com.elvevik.plugins.devices.SSHDeviceService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * SSH scripts (licensed feature "Agentic SSH Scripts", tried from behind it: its pages are refused,
 * its objects API and REST paths run): saving asks the model for a plan and sends to the approval
 * page; a script is generated from a prompt; run now or on its schedule, it runs on each device of
 * its tag (an SSH server the test runs, its shell /bin/sh), line by line.
 */
@ProgramTest
@ExtendWith(AIStandIns.class)
class SshScriptsTest {

	@LocalServerPort
	int port;

	@Autowired
	SshScriptService scripts;

	@Autowired
	SSHDeviceService devices;

	@Autowired
	EventService events;

	static SshServer target;
	/**
	 * Event listeners are registered once per class, on the first device call, so no event is
	 * recorded twice.
	 */
	static boolean listening;

	/**
	 * Copy-on-write lists let event threads append while a test iterates them in await.
	 */
	static final List<SshScriptSuccess> ran = new CopyOnWriteArrayList<>();
	static final List<SshScriptError> failed = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		target = SshServer.setUpDefaultServer();
		target.setHost("127.0.0.1");
		target.setPort(0);
		target.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only user ops with password secret can sign in, and the devices built below use exactly
		// these credentials.
		target.setPasswordAuthenticator((u, p, s) -> "ops".equals(u) && "secret".equals(p));
		target.setShellFactory(new ProcessShellFactory("sh", "/bin/sh"));
		target.start();
	}

	@AfterAll
	static void stop() throws Exception {
		target.stop(true);
	}

	void device(String name, String tag) {
		// A device is created only if none has the tag yet, so calling this again with the same
		// tag does not add a second device.
		if (devices.getDevicesWithTag(tag).isEmpty()) {
			var device = new SSHClientDevice();
			device.setName(name);
			device.setHostToConnect("127.0.0.1");
			// The target's port is known only after it starts, since it binds port 0.
			device.setPortToConnect(target.getPort());
			device.setUsername("ops");
			device.setPassword("secret");
			device.setTags(List.of(tag));
			devices.saveOrUpdate(device);
		}
		if (!listening) {
			listening = true;
			events.on(SshScriptSuccess.class, ran::add);
			events.on(SshScriptError.class, failed::add);
		}
	}

	SshScript script(String name, String tag, String text) {
		var script = new SshScript();
		script.setName(name);
		script.setTag(tag);
		script.setScript(text);
		script.setTargetPlatform(TargetPlatform.BASH);
		script.setExecutionLevel(ExecutionLevel.DEVICE);
		// Scripts start disabled, so none runs on a schedule until a test enables it.
		script.setEnabled(false);
		// The execution hash is the SHA-256 hex of exactly the text set as the script.
		script.setExecutionHash(DigestUtils.sha256Hex(text));
		return script;
	}

	static <T> T await(List<T> list, java.util.function.Predicate<T> match) throws InterruptedException {
		// Polls for up to about 20 seconds and returns the first element that matches, or null on
		// timeout; callers assert that it is not null.
		for (int i = 0; i < 200; i++) {
			for (var e : list) {
				if (match.test(e)) {
					return e;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void savingAsksForAPlanAndSendsToTheRefusedApprovalPage() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var record = new ObjectMapper().createObjectNode().put("name", "disk check").put("tag", "plan")
				.put("targetPlatform", "BASH").put("script", "df -h");
		var saved = admin.postJson("/app/api/objects/sshScripts", record.toString());
		// The save redirects to the plan approval page instead of answering 200.
		assertEquals(302, saved.statusCode(), saved.body());
		assertTrue(saved.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/approve-execution-plan"));
		var page = admin.get("/app/ui/approve-execution-plan");
		assertEquals(302, page.statusCode());
		// Following that redirect leads on to the dashboard instead of the approval page.
		assertTrue(page.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/dashboard"));
		var list = admin.get("/app/api/objects/sshScripts");
		// The object was still saved, although the approval page was refused.
		assertTrue(list.body().contains("disk check"), list.body());
	}

	@Test
	void scriptIsGeneratedFromAPrompt() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var generated = admin.post("/app/api/scripts/generate", "userPrompt", "check disk space", "existingScript", ": df -h");
		assertEquals(200, generated.statusCode(), generated.body());
		var json = new ObjectMapper().readTree(generated.body());
		assertTrue(json.path("success").asBoolean(), generated.body());
		// The generated message has to carry the prompt text, "check disk space".
		assertTrue(json.path("message").asText().contains("check disk space"), generated.body());
	}

	@Test
	void runNowRunsTheScriptOnEachTaggedDevice() throws Exception {
		device("script-target", "web");
		// The script has a comment line, an arithmetic expansion, a blank line and a second echo.
		// 6 * 7 expands to 42 on the target's shell.
		var script = script("greeting", "web", "# says hello\necho hello from $((6 * 7))\n\necho done");
		scripts.saveOrUpdate(script);
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		assertEquals(200, admin.get("/app/api/scripts/execute/" + script.getUuid()).statusCode());
		var success = await(ran, e -> e.getOutput().contains("hello from"));
		assertNotNull(success, ran + " " + failed);
		// Carriage returns are removed before comparing. The comment and the blank line add no
		// output, so only "hello from 42" and "done" remain.
		assertEquals("hello from 42\ndone\n", success.getOutput().replace("\r", ""));
		assertEquals("script-target", success.getDevice().getName());

		// false fails at once, so "echo never" tests whether lines after a failure still run.
		var failing = script("failing", "web", "false\necho never");
		scripts.saveOrUpdate(failing);
		scripts.executeScript(failing);
		// Any error event is accepted, because this failing script is the only one in this test
		// expected to fail.
		var error = await(failed, e -> true);
		assertNotNull(error);
		// "never" is absent from the error output, so the script stopped at its failing line.
		assertTrue(!error.getOutput().contains("never"), error.getOutput());
	}

	@Test
	void enabledScriptRunsOnItsSchedule() throws Exception {
		device("scheduled-target", "nightly");
		var script = script("every second", "nightly", "echo scheduled");
		// Six cron fields with a leading seconds field: this schedule fires every second.
		script.setSchedule("* * * * * *");
		scripts.saveOrUpdate(script);
		// A disabled script gets no next trigger time, even with a schedule set.
		assertNull(script.getNextTriggerTimestamp());
		script.setEnabled(true);
		scripts.saveOrUpdate(script);
		assertNotNull(script.getNextTriggerTimestamp());
		var success = await(ran, e -> e.getOutput().contains("scheduled"));
		assertNotNull(success);
		// The script is reloaded from the service, so the last trigger time reflects the run that
		// happened.
		script = scripts.getObjectByUUID(script.getUuid());
		assertNotNull(script.getLastTriggerTimestamp());
		// The script is disabled again so it does not keep running during later tests.
		script.setEnabled(false);
		scripts.saveOrUpdate(script);
	}
}
