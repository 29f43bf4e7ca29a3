/*
 * Each step is driven with a mock request on one shared session, passed through the application's
 * RequestFilter so that the wizard state is looked up as for a page request. A step is found among
 * the state's sections by type and shown with beforeProcess. It then gets its bound form through
 * validateAndSave, before the review and finish run. The saved network's interface, bind port and
 * external port are compared with the port the main step reserved.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.servlet.RequestFilter;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.wizards.WizardForms;
import com.elvevik.api.ui.wizards.WizardSection;
import com.elvevik.api.ui.wizards.WizardService;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.nodal.vpnserver.NetworkService;
import com.elvevik.plugins.nodal.vpnserver.NetworkStateService;

import java.util.function.Consumer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import stubs.whatsmyip.WhatsMyIpStandIn;

/**
 * The network wizard. Its page is refused while the installation has no licence, so its steps are
 * driven as the wizard page drives them: each step shown, its posted form bound and handed to it,
 * the review, then finish, which saves the network; the network starts on this host.
 */
@ProgramTest
class NetworkWizardTest {

	@LocalServerPort
	int port;

	@Autowired
	WizardService wizardService;

	@Autowired
	RequestFilter requestFilter;

	@Autowired
	NetworkService networks;

	@Autowired
	NetworkStateService states;

	/**
	 * Shared by every mock request, so each run call sees the same wizard state.
	 */
	MockHttpSession session = new MockHttpSession();

	@Test
	void networkIsMadeThroughTheWizardAndStarted() throws Exception {
		var browser = new Browser(port);
		browser.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		assertEquals(302, browser.get("/app/ui/wizards/" + NetworkWizard.RESOURCE_KEY).statusCode());

		// A run with an empty form only fetches the state for the session.
		var state = run(null, s -> {
		});
		var choice = step(state, NodeAgentChoiceSection.class);
		choice.beforeProcess(page(), state);
		// The choice is saved as it is, with no agent set, which leaves the local platform chosen.
		run(null, s -> choice.validateAndSave((UUIDEntity) s.getObject(choice), s));

		var main = step(state, NetworkMainSection.class);
		main.beforeProcess(page(), state);
		// Kept to compare later with the review, the bind port and the external port.
		var reserved = (Integer) state.getParameter(NetworkMainSection.RESERVED);
		next(main, form(NetworkMain.RESOURCE_KEY, "name", "Wizard Net", "poolType", "CIDR", "cidr", "10.85.0.0/28"));

		var external = step(state, NetworkExternalAccessSection.class);
		// External port 0 keeps the reserved port in force, because calcExternalPort falls back on
		// it for values below 1.
		next(external, form(NetworkExternalAccess.RESOURCE_KEY, "externalAddress", "", "externalPort", "0"));

		var test = page();
		step(state, NodeAgentTestSection.class).afterProcess(test, state);
		// The local platform cannot run the port test, so the result element gets the unsupported
		// i18n key instead of a reply.
		assertEquals("nodeAgentTest.unsupported", test.getElementById("portTestResult").attr("jad:i18n"));

		var whatsMyIp = WhatsMyIpStandIn.start(0);
		System.setProperty("elvevik.vpn.whatsMyIpUrl", whatsMyIp.getUrl());
		try {
			var review = page();
			external.processReview(review, state);
			assertEquals(String.valueOf(reserved), review.getElementById("summary-value-externalPort").text());
			assertEquals("127.0.0.1", review.getElementById("summary-value-externalAddress").text());
		} finally {
			System.clearProperty("elvevik.vpn.whatsMyIpUrl");
			whatsMyIp.stop();
		}

		var wizard = wizardService.getWizard(NetworkWizard.RESOURCE_KEY);
		// finish throws UriRedirect to the networks list rather than returning.
		var done = assertThrows(UriRedirect.class, () -> wizard.finish(state));
		assertEquals("/app/ui/search/networks", done.getUri());

		var net = networks.getByName("Wizard Net");
		assertEquals("wizardnet", net.getIface());
		assertEquals(reserved.intValue(), net.getBindPort());
		assertEquals(reserved.intValue(), net.getExternalPort());
		assertTrue(states.isActive(net));
	}

	private static Document page() {
		return Jsoup.parse("<div id=\"wizardContent\"><p id=\"portTestResult\"></p></div>");
	}

	private static <T extends WizardSection> T step(WizardState state, Class<T> type) {
		// A missing section type makes orElseThrow throw NoSuchElementException.
		return state.getSections().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
	}

	private void next(WizardSection step, MockHttpServletRequest request) throws Exception {
		// Binds the form to the object the step holds, found by the object key posted in the
		// request, and saves it within a filtered request.
		run(request, state -> step.validateAndSave(WizardForms.bind(request.getParameter(WizardForms.OBJECT_RESOURCE_KEY),
				state.getObject(step), request), state));
	}

	private WizardState run(MockHttpServletRequest request, Consumer<WizardState> job) throws Exception {
		var r = request == null ? form(null) : request;
		var wizard = wizardService.getWizard(NetworkWizard.RESOURCE_KEY);
		// The state is read inside the filter chain's lambda, so a one-element array carries it
		// out.
		var state = new WizardState[1];
		requestFilter.doFilter(r, new MockHttpServletResponse(), (req, res) -> {
			state[0] = wizard.getState(r);
			job.accept(state[0]);
		});
		return state[0];
	}

	private MockHttpServletRequest form(String objectKey, String... nameValues) {
		var request = new MockHttpServletRequest();
		request.setMethod("POST");
		request.setRequestURI("/app/ui/wizards/" + NetworkWizard.RESOURCE_KEY);
		request.setSession(session);
		if (objectKey != null) {
			request.setParameter(WizardForms.OBJECT_RESOURCE_KEY, objectKey);
		}
		// nameValues alternate name and value, so they must come in pairs.
		for (int i = 0; i < nameValues.length; i += 2) {
			request.setParameter(nameValues[i], nameValues[i + 1]);
		}
		return request;
	}
}
