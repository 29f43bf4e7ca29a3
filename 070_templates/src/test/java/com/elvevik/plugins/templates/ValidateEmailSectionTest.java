/*
 * Tests email verification through ValidateEmailSection and EmailVerificationService directly.
 * show builds a wizard page around the section's HTML and renders it, which mails a code. post
 * binds a form the way a posted wizard step would. The codes are read back out of the caught mail,
 * so the tests can try wrong, right, stale and reused codes. Address judging is also checked for
 * form, domain case and disposable domains.
 */
package com.elvevik.plugins.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.App;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.ui.wizards.WizardForms;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.email.MailCatcher;


import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * No wizard in the build inserts the section yet (the checkout wizard of the orders part will), so
 * it is driven here as the wizard page drives a step: its view is put into the page and rendered,
 * and the posted form is bound and handed to validateAndSave.
 */
@ProgramTest
class ValidateEmailSectionTest {

	@RegisterExtension
	static MailCatcher smtp = new MailCatcher();

	/**
	 * The mailed HTML carries the code as six digits inside a strong element; group 1 is the code.
	 */
	static final Pattern CODE = Pattern.compile("<strong>(\\d{6})</strong>");

	@Autowired
	EmailVerificationService verificationService;

	/**
	 * The codes mailed to the address, oldest first.
	 */
	static java.util.List<String> codesMailedTo(String address) throws Exception {
		// One code per mail, in the order MailCatcher lists the mails to that address.
		var codes = new java.util.ArrayList<String>();
		for (var m : smtp.to(address)) {
			var matcher = CODE.matcher(m.getContent().toString());
			// Every mail to the address must contain a code; the mail content is shown when one
			// does not.
			assertTrue(matcher.find(), m.getContent().toString());
			codes.add(matcher.group(1));
		}
		return codes;
	}

	Document show(ValidateEmailSection section, WizardState state) throws Exception {
		// A minimal page with the form and content element the section's HTML is placed into.
		var document = Jsoup.parse("<form id='wizardForm'><div id='wizardContent'></div></form>");
		try (var in = getClass().getResourceAsStream(section.getHtmlResource())) {
			for (var child : Jsoup.parse(in, "UTF-8", "").body().children()) {
				// jsoup's appendChild moves a node out of its old parent, so a clone is appended
				// to keep the list being iterated unchanged.
				document.getElementById("wizardContent").appendChild(child.clone());
			}
		}
		section.render(document, state, null);
		return document;
	}

	static UUIDEntity post(String code) {
		// The posted parameters name the ValidateEmail resource key and the code, as the wizard
		// form sends them.
		var request = new MockHttpServletRequest("POST", "/app/ui/wizards/checkout");
		request.setParameter(WizardForms.OBJECT_RESOURCE_KEY, ValidateEmail.RESOURCE_KEY);
		request.setParameter("code", code);
		return WizardForms.bind(ValidateEmail.RESOURCE_KEY, null, request);
	}

	@Test
	void shownStepMailsACodeAndOnlyThatCodeLetsTheWizardOn() throws Exception {
		var section = App.wire(new ValidateEmailSection("ann@verify.test", "checkout"));
		var state = new WizardState("checkout");

		var page = show(section, state);
		// Rendering sets the jad:handler attribute of objectRenderer to the wizard name the
		// section was made with.
		assertEquals("checkout", page.getElementById("objectRenderer").attr("jad:handler"));
		var codes = codesMailedTo("ann@verify.test");
		// Rendering the step once mails exactly one code.
		assertEquals(1, codes.size());

		// The wrong code is picked so it can never equal the mailed one.
		var wrong = codes.get(0).equals("000000") ? "111111" : "000000";
		var e = assertThrows(IllegalStateException.class, () -> section.validateAndSave(post(wrong), state));
		assertEquals("The code is incorrect!", e.getMessage());
		// A refused code leaves nothing saved for the section in the wizard state.
		assertEquals(null, state.getObject(section));

		var right = post(codes.get(0));
		section.validateAndSave(right, state);
		// The accepted form object itself is stored in the state.
		assertSame(right, state.getObject(section));
	}

	@Test
	void emptyCodeIsRefusedBeforeAnyCheck() {
		var section = App.wire(new ValidateEmailSection("bob@verify.test", "checkout"));
		assertThrows(ObjectException.class, () -> section.validateAndSave(post(""), new WizardState("checkout")));
	}

	@Test
	void aCodeWorksOnceAndOnlyTheLastCodeMailedWorks() throws Exception {
		verificationService.verifyEmail("Carl@Verify.test");
		// Both calls trim and lowercase the address to the same key, so the second code replaces
		// the first.
		verificationService.verifyEmail("carl@verify.test");
		var first = codesMailedTo("Carl@Verify.test").get(0);
		var last = codesMailedTo("carl@verify.test").get(0);

		// The two random codes can coincide, and the stale-code check only means something when
		// they differ.
		if (!first.equals(last)) {
			assertFalse(verificationService.assertCode("carl@verify.test", first), "an earlier code stops working");
		}
		assertFalse(verificationService.assertCode("dan@verify.test", last), "a code is for its address alone");
		// The address is lowercased and the typed code trimmed before they are compared.
		assertTrue(verificationService.assertCode("CARL@verify.test", " " + last + " "), "case of the address and spaces round the code do not matter");
		assertFalse(verificationService.assertCode("carl@verify.test", last), "a code is used up");
	}

	@Test
	void addressesAreJudgedByFormAndDomain() {
		assertEquals(EmailValidation.VALID, verificationService.validateEmail("ann@example.com"));
		assertEquals(EmailValidation.INVALID, verificationService.validateEmail("ann@"));
		// The address is well formed, but its domain has no dot, so validateEmail judges it
		// INVALID.
		assertEquals(EmailValidation.INVALID, verificationService.validateEmail("ann@localhost"));
		// A null address is trimmed to an empty string, which InternetAddress refuses.
		assertEquals(EmailValidation.INVALID, verificationService.validateEmail(null));
		// Domains are lowercased before the lookup, so the mixed-case domain still matches.
		assertEquals(EmailValidation.DISPOSABLE, verificationService.validateEmail("x@Mailinator.com"));
		assertTrue(verificationService.isFreeDomain("ann@GMAIL.com"));
		assertFalse(verificationService.isFreeDomain("ann@example.com"));
	}
}
