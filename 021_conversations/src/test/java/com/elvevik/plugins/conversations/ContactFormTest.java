/*
 * Drives one contact-form starter end to end over HTTP. An admin browser saves the starter through
 * the objects API. A second, signed-out browser reads the rendered page, posts the form to the
 * upload endpoint and then calls the start endpoint. The redirect from the start call shows
 * whether the submission was refused or accepted. The start call carries no fields, so it acts on
 * what the upload before it left for this visitor, and conversations are then looked up through
 * ConversationService by their subject.
 */
package com.elvevik.plugins.conversations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.db.SearchField;
import com.elvevik.plugins.conversations.queues.QueueService;
import com.elvevik.plugins.conversations.starters.forms.UserContactForm;
import com.elvevik.plugins.email.MailCatcher;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * A visitor opens the page of a saved contact-form starter and sends its form: a free mail address
 * is refused and the visitor sent back to the form with the reason; a business address starts a
 * conversation and ends on the starter's completion page.
 */
@ProgramTest
class ContactFormTest {

	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	/**
	 * Port of the server started for the test; each Browser is pointed at it.
	 */
	@LocalServerPort
	int port;

	@Autowired
	QueueService queues;

	@Autowired
	ConversationService conversations;

	@Test
	void visitorsFormStartsAConversationFromABusinessAddressOnly() throws Exception {
		Templates.store();
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		// The subject pattern has [name] and [company] placeholders, and formatted puts the queue
		// uuid and the form's resource key into the two %s slots.
		var saved = admin.postJson("/app/api/objects/contactForm", """
				{"name":"Sales","queue":{"uuid":"%s"},"formTemplate":{"uuid":"%s"},"pageHeading":"Talk to sales",
				"pageContent":"<p>We answer within a day.</p>","actionName":"Send","disableMessageField":false,"disablePhoneField":false,"finishAction":"BuiltinCompletionPage",
				"completionMessage":"<p>Thank you.</p>","createInitialConversation":true,"subject":"Sales: [name] at [company]"}"""
				.formatted(queues.getQueueByName("Incoming").getUuid(), UserContactForm.RESOURCE_KEY));
		assertEquals(200, saved.statusCode(), saved.body());
		// The saved object's uuid comes back under resource.uuid and names the starter in every
		// visitor URL below.
		var uuid = new ObjectMapper().readTree(saved.body()).get("resource").get("uuid").asText();

		var visitor = new Browser(port);
		// Parsed with Jsoup so the checks read elements by id: heading and button text come from
		// pageHeading and actionName, and formContent carries the form's resource key.
		var page = Jsoup.parse(visitor.get("/app/ui/contact-form/" + uuid).body());
		assertEquals("Talk to sales", page.getElementById("heading").text());
		assertEquals(UserContactForm.RESOURCE_KEY, page.getElementById("formContent").attr("jad:resourceKey"));
		assertEquals("Send", page.getElementById("buttonName").text());

		// Flat name/value pairs. Index 3 holds the e-mail value, which the second attempt
		// replaces, and starterForm ties the upload to the saved starter.
		var form = new String[] { "name", "Kari", "emailAddress", "kari@gmail.com", "message", "A quote, please.", "starterForm", uuid };
		send(visitor, form);
		// A refusal is a 302 back to the starter's own page.
		var refused = visitor.get("/app/api/contact-form/start/" + UserContactForm.RESOURCE_KEY);
		assertEquals(302, refused.statusCode(), refused.body());
		assertTrue(refused.headers().firstValue("Location").orElse("").endsWith("/app/ui/contact-form/" + uuid));
		// The reason shows in the feedback element on the next load of the form page.
		assertEquals("Please give a business e-mail address.",
				Jsoup.parse(visitor.get("/app/ui/contact-form/" + uuid).body()).getElementById("feedback").text());
		// No company is posted, so the subject ends in "at " with nothing after it. Zero matches
		// proves the refused attempt made no conversation.
		assertEquals(0, conversations.countTable(SearchField.eq("subject", "Sales: Kari at ")));

		// Only the address changes; the other fields and the starter uuid stay as sent before.
		form[3] = "kari@fjordtre.example";
		send(visitor, form);
		var started = visitor.get("/app/api/contact-form/start/" + UserContactForm.RESOURCE_KEY);
		// With finishAction BuiltinCompletionPage, acceptance redirects to form-complete for the
		// same starter.
		assertTrue(started.headers().firstValue("Location").orElse("").endsWith("/app/ui/form-complete/" + uuid), started.body());
		// iterator().next() throws if no conversation matches, so this line also asserts that one
		// was made.
		var conversation = conversations.collection(SearchField.eq("subject", "Sales: Kari at ")).iterator().next();
		assertEquals("kari@fjordtre.example", conversation.getRequestor().getEmail());
		// The completionMessage HTML is rendered into starterContent, and text() drops its
		// paragraph tag.
		assertEquals("Thank you.", Jsoup.parse(visitor.get("/app/ui/form-complete/" + uuid).body()).getElementById("starterContent").text());
	}

	/**
	 * Posts the pairs to the upload endpoint under the form's resource key and fails on any status
	 * but 200. It does not call the start endpoint itself.
	 */
	private static void send(Browser visitor, String... form) throws Exception {
		var sent = visitor.post("/upload/automation/" + UserContactForm.RESOURCE_KEY, form);
		assertEquals(200, sent.statusCode(), sent.body());
	}
}
