/*
 * Base class for every certificate wizard step; it binds each step to CertificateSetupWizard's
 * resource key with a weight given by the subclass.
 */
package com.elvevik.plugins.certificates.setup;

import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.DefaultWizardSection;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public abstract class CertificateSetupSection extends DefaultWizardSection {

	public CertificateSetupSection(int weight) {
		super(CertificateSetupWizard.RESOURCE_KEY, weight);
	}
	
	/**
	 * The default only looks up the element whose id is the bundle name and leaves the page
	 * unchanged.
	 */
	protected void processSection(Document document, Element elementById, Page page) throws IOException {
		document.getElementById(getBundle());
	}
	
}
