package com.elvevik.api.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.app.Browser;
import com.elvevik.api.app.ProgramTest;
import com.elvevik.api.servlet.RequestFilter;
import com.elvevik.api.ui.wizards.WizardSection;
import com.elvevik.api.ui.wizards.WizardService;
import com.elvevik.plugins.authentication.policies.reset.PasswordResetSetupSection;
import com.elvevik.plugins.nodal.vpnserver.remote.CreateVPNNodeInterfaceSection;
import com.elvevik.plugins.proxy.basic.setup.CreateBasicInterfaceSection;
import com.elvevik.plugins.verification.phone.PhoneVerificationWizardPage;

import java.util.ArrayList;
import java.util.Comparator;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The set-up wizard. Its page is refused while unlicensed, so its run is made as the page makes it.
 */
@ProgramTest
class SetupWizardTest {

	@LocalServerPort
	int port;

	@Autowired
	WizardService wizardService;

	@Autowired
	RequestFilter requestFilter;

	@Test
	void hiddenStepsAreFinishedAtStartAndTheRunShowsTheOthersByWeight() throws Exception {
		var admin = new Browser(port);
		admin.signIn("admin", ProgramTest.ADMIN_PASSWORD);
		var policies = admin.get("/app/api/objects/passwordResetPolicy").body();
		assertTrue(policies.contains("\"name\":\"Password Reset Policy\""), policies);

		var request = new MockHttpServletRequest("GET", "/app/ui/wizards/" + SetupWizard.RESOURCE_KEY);
		var steps = new ArrayList<WizardSection>();
		requestFilter.doFilter(request, new MockHttpServletResponse(),
				(req, res) -> steps.addAll(wizardService.getWizard(SetupWizard.RESOURCE_KEY).getState(request).getSections()));
		assertTrue(steps.stream().anyMatch(CreateBasicInterfaceSection.class::isInstance), steps.toString());
		assertTrue(steps.stream().anyMatch(CreateVPNNodeInterfaceSection.class::isInstance), steps.toString());
		assertTrue(steps.stream().anyMatch(PhoneVerificationWizardPage.class::isInstance), steps.toString());
		assertTrue(steps.stream().noneMatch(s -> s.isHidden() || s instanceof PasswordResetSetupSection), steps.toString());
		assertEquals(steps.stream().sorted(Comparator.comparing(WizardSection::getWeight)).toList(), steps);
	}
}
