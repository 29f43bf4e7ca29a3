/*
 * Tests the AI search plug-in from two sides: saving a filter over the objects API, where the
 * prompt is turned into stored search JSON, and driving the AI search page and the search page
 * extender directly inside a mock request, signed in as admin. The AI provider is fixed to gemini
 * for the whole class, and AIStandIns is registered as an extension so that prompts written as
 * operation, field, type and value terms come back as the matching search. The table test saves
 * two contexts and checks which rows the page renders for a saved filter, then for free text, then
 * for a request that posts nothing.
 */
package com.elvevik.plugins.ai.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.OnRequest;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.FormProcessor;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.pages.objects.Search;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.ai.AIContext;
import com.elvevik.plugins.ai.AIContextService;
import com.elvevik.plugins.ai.AIStandIns;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.Cookie;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * AI search filters, asked of the AI when saved, and the AI search page, locked by its licensed
 * feature: its own code narrows the table from behind the lock.
 */
@ProgramTest
class AISearchTest {

	/**
	 * Registered as a JUnit extension on a static field, so it applies around every test in the
	 * class.
	 */
	@RegisterExtension
	static AIStandIns standIns = new AIStandIns();

	@LocalServerPort
	int port;

	@Autowired
	AISearchFilterService filters;

	@Autowired
	AIContextService contexts;

	@Autowired
	AISearchPage page;

	@Autowired
	SearchPageExtender extender;

	@Autowired
	Search search;

	@Autowired
	TemplateService templates;

	@Autowired
	PermissionService permissions;

	@Autowired
	UserService users;

	@BeforeAll
	static void chooseProvider() {
		// A system property is JVM-wide, so it is cleared after the class to keep it from reaching
		// classes that run later in the same JVM.
		System.setProperty("elvevik.ai.provider", "gemini");
	}

	@AfterAll
	static void clearProvider() {
		System.clearProperty("elvevik.ai.provider");
	}

	@Test
	void savingAFilterAsksTheAiForTheSearch() throws Exception {
		var browser = signIn();
		// With searchKey aiContext and defaultSearch true, this filter becomes the default for
		// that resource until another default is saved for it.
		var saved = browser.postJson("/app/api/objects/aiSearchFilters", "{\"name\":\"Ferries\",\"searchKey\":\"aiContext\","
				+ "\"prompt\":\"operation=AND searchField=name type=LIKE searchValue=ferry\",\"defaultSearch\":true}");
		assertEquals(200, saved.statusCode());
		// The saved resource's json field holds the search as a JSON string, so it is parsed a
		// second time. For the prompt above it gives groups[0].fields[0] with searchField name,
		// type LIKE and searchValue as an array whose first item is ferry.
		var json = new ObjectMapper().readTree(new ObjectMapper().readTree(saved.body()).path("resource").path("json").asText());
		var field = json.path("groups").get(0).path("fields").get(0);
		assertEquals("name", field.path("searchField").asText());
		assertEquals("LIKE", field.path("type").asText());
		assertEquals("ferry", field.path("searchValue").get(0).asText());

		// One default filter per searched type.
		var first = filters.getObjectByUUID(new ObjectMapper().readTree(saved.body()).path("resource").path("uuid").asText());
		// A second default filter for the same searchKey must clear the default flag on the first,
		// which is then read back by its uuid.
		browser.postJson("/app/api/objects/aiSearchFilters", "{\"name\":\"Buses\",\"searchKey\":\"aiContext\","
				+ "\"prompt\":\"operation=AND searchField=name type=LIKE searchValue=bus\",\"defaultSearch\":true}");
		assertFalse(filters.getObjectByUUID(first.getUuid()).getDefaultSearch());
	}

	@Test
	void aFilterWhoseJsonFitsNoSearchIsNotSaved() throws Exception {
		// The operation SOMETIMES yields JSON that fits no search, so the save is refused with 400
		// and no filter of that name exists afterwards.
		var saved = signIn().postJson("/app/api/objects/aiSearchFilters", "{\"name\":\"Odd\",\"searchKey\":\"aiContext\","
				+ "\"prompt\":\"operation=SOMETIMES searchField=name type=LIKE searchValue=x\"}");
		assertEquals(400, saved.statusCode());
		assertTrue(filters.collection().stream().noneMatch(f -> "Odd".equals(f.getName())));
	}

	@Test
	void filterNarrowsTheTableBehindTheLicensedPage() throws Exception {
		var browser = signIn();
		// Before any licence is applied, the AI search page redirects to the dashboard; the test
		// reads the Location header of the response itself.
		assertTrue(browser.get("/app/ui/ai-search/aiContext").headers().firstValue("Location").orElseThrow().endsWith("/app/ui/dashboard"));

		// Two contexts whose names differ only in ferry and bus, so a LIKE search on name can be
		// seen to pick exactly one of them.
		contexts.saveOrUpdate(AIContext.from(null, "Ferry timetable", "Every hour.", "text/plain", false));
		contexts.saveOrUpdate(AIContext.from(null, "Bus timetable", "Every ten minutes.", "text/plain", false));
		var filter = AISearchFilter.from(null, "Timetables by ferry", "operation=AND searchField=name type=LIKE searchValue=ferry",
				null, false, "aiContext");
		// The parameter is set to an empty value here; the filter has no uuid until saveOrUpdate
		// runs inside the request, and the parameter is then overwritten with it.
		var request = new MockHttpServletRequest("POST", "/app/ui/ai-search/aiContext");
		request.setParameter("filterUUID", "");
		var rows = permissions.as(users.getUser("admin"), () -> OnRequest.run(request, () -> {
			filters.saveOrUpdate(filter);
			request.setParameter("filterUUID", filter.getUuid());
			// The page is called directly rather than reached through its URI, so its resource key
			// and template are set by reflection to the aiContext ones before the form is
			// processed.
			ReflectionTestUtils.setField(page, "resourceKey", "aiContext");
			ReflectionTestUtils.setField(page, "template", templates.get("aiContext"));
			var document = view("/com/elvevik/plugins/ai/search/AISearchPage.html");
			// The request's parameters are bound to the page's form class and processed first;
			// only then does generating the content render the narrowed table, whose cell texts
			// are returned.
			page.processForm(document, FormProcessor.bind(page.getFormClass(), request));
			page.doGenerateTemplateContent(document);
			return document.select("#table td").eachText();
		}));
		assertTrue(rows.contains("Ferry timetable"), rows.toString());
		assertFalse(rows.contains("Bus timetable"), rows.toString());

		// Free text, in a new session: the AI turns it into the search.
		var text = new MockHttpServletRequest("POST", "/app/ui/ai-search/aiContext");
		// No filterUUID is sent this time, only free text in searchValue, which the AI turns into
		// a search for bus.
		text.setParameter("searchValue", "operation=AND searchField=name type=LIKE searchValue=bus");
		var found = permissions.as(users.getUser("admin"), () -> OnRequest.run(text, () -> {
			var document = view("/com/elvevik/plugins/ai/search/AISearchPage.html");
			page.processForm(document, FormProcessor.bind(page.getFormClass(), text));
			page.doGenerateTemplateContent(document);
			return document.select("#table td").eachText();
		}));
		assertTrue(found.contains("Bus timetable"), found.toString());
		assertFalse(found.contains("Ferry timetable"), found.toString());

		// Another session that posts nothing sees none of the search above.
		var other = new MockHttpServletRequest("GET", "/app/ui/ai-search/aiContext");
		var box = permissions.as(users.getUser("admin"), () -> OnRequest.run(other, () -> {
			var document = view("/com/elvevik/plugins/ai/search/AISearchPage.html");
			page.doGenerateTemplateContent(document);
			return document.selectFirst("#searchValue").val();
		}));
		assertEquals("", box);
	}

	@Test
	void searchPagesLinkToAiSearchAndReturnThereOnceChosen() throws Exception {
		// The ordinary search page for aiContext is extended, and the link the extender adds after
		// the simple-search block must lead to the AI search page of the same resource.
		var request = new MockHttpServletRequest("GET", "/app/ui/search/aiContext");
		ReflectionTestUtils.setField(search, "resourceKey", "aiContext");
		var document = view("/com/elvevik/api/ui/pages/objects/Search.html");
		OnRequest.run(request, () -> {
			extender.generateContent(document, search);
			return null;
		});
		assertEquals("/app/ui/ai-search/aiContext", document.selectFirst("#simpleSearch + div a").attr("href"));

		// With the cookie named after the resource plus -switched set to true, the extender no
		// longer renders but throws UriRedirect to the AI search page.
		request.setCookies(new Cookie("aiContext-switched", "true"));
		var redirect = assertThrows(UriRedirect.class, () -> OnRequest.run(request, () -> {
			extender.generateContent(view("/com/elvevik/api/ui/pages/objects/Search.html"), search);
			return null;
		}));
		assertEquals("/app/ui/ai-search/aiContext", redirect.getUri());
	}

	private Browser signIn() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		return browser;
	}

	/**
	 * Parses an HTML template from the classpath as UTF-8 with an empty base URI;
	 * try-with-resources closes the stream once Jsoup has read it.
	 */
	private static Document view(String resource) throws Exception {
		try (var in = AISearchTest.class.getResourceAsStream(resource)) {
			return Jsoup.parse(in, "UTF-8", "");
		}
	}
}
