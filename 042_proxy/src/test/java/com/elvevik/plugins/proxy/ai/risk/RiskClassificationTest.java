package com.elvevik.plugins.proxy.ai.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.plugins.ai.AIStandIns;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * The risk APIs: a command is classified by the model (the Gemini stand-in, which answers the
 * schema from name=value pairs in the text) and the answer is kept per tenant, so the same command
 * is not asked again; a script is inspected the same way.
 */
@ProgramTest
@ExtendWith(AIStandIns.class)
class RiskClassificationTest {

	@LocalServerPort
	int port;

	@Autowired
	TenantAwareObjectDatabase<RiskClassificationResult> results;

	@Autowired
	TenantService tenants;

	@Test
	void commandIsClassifiedOnceAndKept() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var command = "shred /srv/data risk=High";
		var first = admin.post("/app/api/risks/classify", "command", command);
		assertEquals(200, first.statusCode(), first.body());
		assertEquals("High", new ObjectMapper().readTree(first.body()).at("/resource/risk").asText(), first.body());
		var second = admin.post("/app/api/risks/classify", "command", command);
		assertEquals("High", new ObjectMapper().readTree(second.body()).at("/resource/risk").asText(), second.body());
		assertEquals(1, tenants.asSystem(() -> results.searchObjects(RiskClassificationResult.class, SearchField.eq("command", "shred"))).size());
	}

	@Test
	void plainCommandIsClassifiedByTheCachedInstructions() throws Exception {
		// The instructions, kept as cached content, hold examples: "ls -l" is Low.
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var classified = admin.post("/app/api/risks/classify", "command", "ls -la /tmp");
		assertEquals(200, classified.statusCode(), classified.body());
		assertEquals("Low", new ObjectMapper().readTree(classified.body()).at("/resource/risk").asText(), classified.body());
	}

	@Test
	void scriptIsInspected() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var inspected = admin.post("/app/api/risks/inspectScript",
				"sourceLocation", "/opt/backup.sh", "command", "tar czf /backup/etc.tgz /etc risk=Medium");
		assertEquals(200, inspected.statusCode(), inspected.body());
		var json = new ObjectMapper().readTree(inspected.body());
		assertEquals("Medium", json.at("/resource/risk").asText(), inspected.body());
		assertEquals("/opt/backup.sh", json.at("/resource/command").asText());
	}
}
