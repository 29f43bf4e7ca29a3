/*
 * Renders the page shown after the certificate wizard finishes. If the wizard is not finished, it
 * redirects back to the wizard. Otherwise the page shows either the generated CSR or the
 * installed-certificate panel, depending on the chosen action, and sets a session flag. If the
 * flag is already set on the next load, for example after a hard refresh, the page clears the
 * wizard state and redirects to the root instead of rendering again.
 */
package com.elvevik.plugins.certificates.setup;

import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.wizards.WizardService;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.certificates.CSREntity;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path="certificate-setup-complete")
@PageDependencies(extensions= {"jquery","bootstrap","fontawesome","elvevik-utils"})
@PageProcessors(extensions= {"i18n"})
public class CertificateSetupComplete extends HtmlPage {

	// Session attribute key; a true value means this page was already rendered once for the
	// current wizard run.
	private static final String CTRL_F5_REFRESH = "ctrl+f5+refresh";
	
	static Logger LOG = LoggerFactory.getLogger(CertificateSetupComplete.class);
	
	@Autowired
	private WizardService wizardService;
	
	@Override
	public String getUri() {
		return "certificate-setup-complete";
	}

	@Override
	protected void generateContent(Document document) throws IOException {
		
		WizardState state = wizardService.getWizard(CertificateSetupWizard.RESOURCE_KEY).getState(Request.get());
		
		// Keeps this page from being opened before the last step has run.
		if(!state.isFinished()) {
			throw new UriRedirect("/app/ui/wizards/" + state.getResourceKey());
		}

		HttpServletRequest req = Request.get();
		var action = state.getObject(CertificateSetupAction.class);
		
		// The second request after a render finds the flag, clears it and the wizard state, and
		// leaves for the root, so the next visit starts the wizard afresh.
		if(Boolean.TRUE.equals(req.getSession().getAttribute(CTRL_F5_REFRESH))) {
			/** this is the solution for ctrl+f5 refresh */
			req.getSession().removeAttribute(CTRL_F5_REFRESH);
			wizardService.getWizard(CertificateSetupWizard.RESOURCE_KEY).clearState(req);
			throw new UriRedirect("/");
		}
		
		// GENERATE_CSR removes the installed-certificate block and fills #csrText from the saved
		// CSREntity; every other action removes the CSR row instead.
		switch(action.getAction()) {
		case GENERATE_CSR:
			document.selectFirst("#installedCert").remove();
			document.selectFirst("#csrText").val(
					state.getObject(CSREntity.class).getCsr());
			break;
		default:
			document.selectFirst("#csrRow").remove();
			break;
		}
		
		// Set only after a successful render, so a redirect above never arms the reset.
		req.getSession().setAttribute(CTRL_F5_REFRESH, true);
	}
	

}
