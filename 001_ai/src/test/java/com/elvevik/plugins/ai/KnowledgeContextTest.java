/*
 * Tests knowledge contexts saved and read through the objects API, and the review of AI drafts.
 * The review page redirects away under the licence lock, so the test binds a request to the page's
 * form class and calls processForm directly. It reads the redirect that processForm throws to
 * learn where the page would send the browser.
 */
package com.elvevik.plugins.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.servlet.OnRequest;
import com.elvevik.api.ui.FormProcessor;
import com.elvevik.api.ui.UriRedirect;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Knowledge contexts through the objects API, and the review of AI drafts, whose page the licence
 * check locks: its form is taken by the page's own code.
 */
@ProgramTest
class KnowledgeContextTest {

	@LocalServerPort
	int port;

	@Autowired
	KnowledgeAuthorizePage authorizePage;

	@Autowired
	AIContextService contexts;

	@Test
	void contextsAreKeptThroughTheObjectsApi() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var saved = browser.postJson("/app/api/objects/aiContext", "{\"name\":\"Opening hours\",\"data\":\"Open 9 to 5.\"}");
		assertEquals(200, saved.statusCode());
		// The saved object's uuid is read from resource.uuid in the response body.
		var uuid = new ObjectMapper().readTree(saved.body()).path("resource").path("uuid").asText();
		var stored = contexts.getObjectByUUID(uuid);
		assertEquals("Open 9 to 5.", stored.getData());
		// The request sent no content type, and the stored context has text/plain.
		assertEquals("text/plain", stored.getContentType());

		// A context without data is refused with 400.
		assertEquals(400, browser.postJson("/app/api/objects/aiContext", "{\"name\":\"Empty\"}").statusCode());
		// Each tenant holds the context the AI search asks with.
		assertTrue(browser.get("/app/api/objects/aiContext/" + AIService.CONTEXT_SEARCH_GENERATION).body().contains("Search: Inteligent Search"));
	}

	@Test
	void draftsAreAuthorizedSkippedAndWalkedInTurn() throws Exception {
		var first = draft("First", "old one", "new one");
		var second = draft("Second", "old two", "new two");
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The page answers with a redirect to the dashboard instead of content, so the form is
		// driven through post below.
		var page = browser.get("/app/ui/knowledge-authorize/" + first.getUuid());
		assertEquals(302, page.statusCode());
		assertTrue(page.headers().firstValue("Location").orElseThrow().endsWith("/app/ui/dashboard"));

		// One request serves both posts, and post overwrites its uuid, action and updatedDraft
		// parameters each time.
		var request = new MockHttpServletRequest("POST", "/app/ui/knowledge-authorize/" + first.getUuid());
		// skip leaves the first draft's data as it was and moves on to the second draft's page.
		// The submitted text is ignored.
		assertEquals("/app/ui/knowledge-authorize/" + second.getUuid(), post(request, first, "skip", "ignored"));
		assertEquals("old one", contexts.getObjectByUUID(first.getUuid()).getData());

		// authorizeNext stores the edited text as the data, clears the draft flag and
		// updatedDraft, and with no draft left goes to the context list.
		assertEquals("/app/ui/search/aiContext", post(request, second, "authorizeNext", "reviewed two"));
		var authorized = contexts.getObjectByUUID(second.getUuid());
		assertEquals("reviewed two", authorized.getData());
		assertFalse(authorized.getDraft());
		assertEquals(null, authorized.getUpdatedDraft());
	}

	/**
	 * Saves a context whose data is the old text and whose updatedDraft holds the pending text,
	 * marked as a draft.
	 */
	private AIContext draft(String name, String data, String draft) {
		var ctx = AIContext.from(null, name, data, "text/plain", false);
		ctx.setUpdatedDraft(draft);
		ctx.setDraft(true);
		contexts.saveOrUpdate(ctx);
		return ctx;
	}

	/**
	 * Where the page sends the browser after taking the form.
	 */
	private String post(MockHttpServletRequest request, AIContext ctx, String action, String draft) throws Exception {
		request.setParameter("uuid", ctx.getUuid());
		request.setParameter("action", action);
		request.setParameter("updatedDraft", draft);
		// processForm reports its redirect by throwing UriRedirect, so the result is that
		// redirect's uri, or null when none is thrown.
		return OnRequest.run(request, () -> {
			try {
				authorizePage.processForm(null, FormProcessor.bind(authorizePage.getFormClass(), request));
				return null;
			} catch (UriRedirect r) {
				return r.getUri();
			}
		});
	}
}
