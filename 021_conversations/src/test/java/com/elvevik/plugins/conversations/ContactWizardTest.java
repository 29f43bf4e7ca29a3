/*
 * Saves a contact-wizard starter over HTTP, then runs its steps inside the server rather than
 * through the wizard page. Each step is a mock POST passed through RequestFilter, whose chain
 * loads the WizardState for that request and hands it to a callback. All mock requests share one
 * MockHttpSession, so what one step saves is found by the next. The steps must run in the page's
 * order: start, user details, message, review, finish. Afterwards ConversationService is used to
 * check the conversation and the requestor's customer account.
 */
package com.elvevik.plugins.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.servlet.RequestFilter;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.wizards.StartSection;
import com.elvevik.api.ui.wizards.WizardForms;
import com.elvevik.api.ui.wizards.WizardSection;
import com.elvevik.api.ui.wizards.WizardService;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.forms.BusinessContactForm;
import com.elvevik.plugins.conversations.starters.forms.wizard.ContactWizard;
import com.elvevik.plugins.conversations.starters.forms.wizard.NewConversationSection;
import com.elvevik.plugins.conversations.starters.forms.wizard.PublicComment;
import com.elvevik.plugins.conversations.starters.forms.wizard.UserSection;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.email.MailCatcher;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.function.Consumer;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * A contact-wizard starter is saved and its wizard run by a visitor. The wizard page is refused
 * while the installation has no licence, so its steps are driven as the wizard page drives them:
 * the start step, the visitor's details, the message, the review, then finish, which makes the
 * customer account and the conversation and sends the visitor to the starter's completion page.
 */
@ProgramTest
class ContactWizardTest {

	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	@LocalServerPort
	int port;

	@Autowired
	QueueService queues;

	@Autowired
	ConversationService conversations;

	@Autowired
	WizardService wizardService;

	@Autowired
	RequestFilter requestFilter;

	/**
	 * Set on every request that form builds; the wizard state carries from one call to the next
	 * only through this session.
	 */
	MockHttpSession session = new MockHttpSession();

	@Test
	void visitorsWizardRunMakesTheirAccountAndConversation() throws Exception {
		Templates.store();
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var saved = admin.postJson("/app/api/objects/contactWizard", """
				{"name":"Support","queue":{"uuid":"%s"},"formTemplate":{"uuid":"%s"},"useStartPage":true,
				"startHeading":"Ask us","startContent":"<p>Two short steps.</p>","allowAttachment":false,
				"finishAction":"BuiltinCompletionPage","completionMessage":"<p>We will write back.</p>"}"""
				.formatted(queues.getQueueByName("Incoming").getUuid(), BusinessContactForm.RESOURCE_KEY));
		assertEquals(200, saved.statusCode(), saved.body());
		var uuid = new ObjectMapper().readTree(saved.body()).get("resource").get("uuid").asText();
		var address = "/app/ui/wizards/" + ContactWizard.RESOURCE_KEY;
		// A fresh, signed-out browser asking for the wizard page is redirected to the dashboard,
		// which is why the steps below are driven directly.
		var refused = new Browser(port).get(address + "/" + uuid);
		assertEquals(302, refused.statusCode());
		assertTrue(refused.headers().firstValue("Location").orElse("").endsWith("/app/ui/dashboard"));

		// Only this first request has the starter uuid in its path. Its job is empty, so it just
		// creates the state, whose first section is a StartSection.
		var state = run(form(address + "/" + uuid, null), s -> {
		});
		assertTrue(state.getSections().get(0) instanceof StartSection);
		// step finds the section by type, and form names BusinessContactForm's key so the posted
		// fields are bound to that form's object.
		next(step(state, UserSection.class), form(address, BusinessContactForm.RESOURCE_KEY, "name", "Per", "emailAddress",
				"per@bryggen.example", "companyName", "Bryggen AS", "message", "About our order"));
		next(step(state, NewConversationSection.class), form(address, PublicComment.RESOURCE_KEY, "subject", "Order 71 late",
				"htmlText", "<p>Still waiting.</p>"));

		// A bare wizardContent element gives processReview somewhere to write; its text then holds
		// what the earlier steps saved.
		var review = Jsoup.parse("<div id=\"wizardContent\"></div>");
		// Every section adds its part to the review from the state read back through the shared
		// session.
		run(form(address, null), s -> s.getSections().forEach(section -> section.processReview(review, s)));
		assertTrue(review.text().contains("Bryggen AS") && review.text().contains("Order 71 late"), review.text());

		// Sections finish in list order, and the job is expected to end by throwing UriRedirect.
		// assertThrows returns that exception so its target URI can be checked.
		var done = assertThrows(UriRedirect.class, () -> run(form(address, null), s -> {
			s.getSections().forEach(section -> section.finish(s));
			try {
				wizardService.getWizard(ContactWizard.RESOURCE_KEY).getCompletePage();
			} catch (java.io.FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}));
		assertEquals("/app/ui/form-complete/" + uuid, done.getUri());
		var conversation = conversations.collection(SearchField.eq("subject", "Order 71 late")).iterator().next();
		// The cast is needed because the customer is read through CRMUser. The company name from
		// the user step became the customer's name.
		var requestor = (CRMUser) conversation.getRequestor();
		assertEquals("per@bryggen.example", requestor.getEmail());
		assertEquals("Bryggen AS", requestor.getCustomer().getName());
	}

	/**
	 * Returns the first section that is an instance of type, cast to it. It throws
	 * NoSuchElementException if the state has no such section.
	 */
	private static <T extends WizardSection> T step(WizardState state, Class<T> type) {
		return state.getSections().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
	}

	/**
	 * Submits one step. The request's parameters are bound onto the section's current object under
	 * the posted resource key, then the section validates and saves it into the state.
	 */
	private void next(WizardSection step, MockHttpServletRequest request) throws Exception {
		run(request, state -> step.validateAndSave(WizardForms.bind(request.getParameter(WizardForms.OBJECT_RESOURCE_KEY),
				state.getObject(step), request), state));
	}

	/**
	 * Runs request through the app's RequestFilter with a chain that loads the wizard state for it
	 * and passes it to job. A one-element array carries the state out of the lambda, which cannot
	 * assign a local. The result stays null if the filter never calls the chain.
	 */
	private WizardState run(MockHttpServletRequest request, Consumer<WizardState> job) throws Exception {
		var wizard = wizardService.getWizard(ContactWizard.RESOURCE_KEY);
		var state = new WizardState[1];
		requestFilter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
			state[0] = wizard.getState(request);
			job.accept(state[0]);
		});
		return state[0];
	}

	/**
	 * Builds a POST on the shared session and sets the object key only when one is given.
	 * nameValues are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
	 * last name.
	 */
	private MockHttpServletRequest form(String uri, String objectKey, String... nameValues) {
		var request = new MockHttpServletRequest("POST", uri);
		request.setSession(session);
		if (objectKey != null) {
			request.setParameter(WizardForms.OBJECT_RESOURCE_KEY, objectKey);
		}
		for (int i = 0; i < nameValues.length; i += 2) {
			request.setParameter(nameValues[i], nameValues[i + 1]);
		}
		return request;
	}
}
