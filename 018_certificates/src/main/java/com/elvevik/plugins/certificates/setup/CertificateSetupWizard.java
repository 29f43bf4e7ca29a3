/*
 * Defines the certificate setup wizard and its menu entry. Its steps are the subclasses of
 * CertificateSetupSection, found through getSectionClass. The wizard opens with a start page that
 * shows the current system certificate, and its default step is an autowired
 * CertificateSetupActionSection. When the wizard finishes, the complete page it returns is
 * CertificateSetupComplete. init seeds the state with the system certificate's subject name, and
 * the start page reads the certificate again on each render.
 */
package com.elvevik.plugins.certificates.setup;

import com.elvevik.api.app.ApplicationService;
import com.elvevik.api.setup.SetupSection;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.ui.wizards.AbstractWizard;
import com.elvevik.api.ui.wizards.WizardSection;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.certificates.CertificateService;
import com.elvevik.plugins.certificates.ParsedCertificate;
import com.elvevik.plugins.certificates.X500NameEntity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@PageMenu(
		parent = "7dc19db3-0547-451f-8f7b-cf5c3e147c97",
		icon = "fa-diploma",
		weight = 500,
		withPermission = "tenant.read",
		path = "/app/ui/wizards/" + CertificateSetupWizard.RESOURCE_KEY,
		bundle = "certificateSetup",
		i18n = "certificateSetup.name"
)
public class CertificateSetupWizard extends AbstractWizard {
	
	/**
	 * Shared by the menu path, by every section's constructor through CertificateSetupSection, and
	 * by CertificateSetupComplete to look up this wizard's state.
	 */
	public static final String RESOURCE_KEY = "certificateSetup";
	
	@Autowired
	private PageCache pageCache;
	
	@Autowired
	private CertificateService certificateService;
	
	@Autowired
	private ApplicationService applicationService;
	
	public CertificateSetupWizard() {}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	@Override
	public Page getCompletePage() throws FileNotFoundException {
		return pageCache.resolvePage(CertificateSetupComplete.class);
	}

	@Override
	protected Class<? extends WizardSection> getSectionClass() {
		// Sections are gathered by this base type, so a new step only needs to extend
		// CertificateSetupSection.
		return CertificateSetupSection.class;
	}

	@Override
	protected void init(WizardState state) {
		// Stores the current system certificate's subject name in the state under the literal key
		// certificateSubjectNameSection.
		ParsedCertificate cert = certificateService.systemCertificate();
		
		state.setStateObject("certificateSubjectNameSection", cert.getSubjectName());
		
	}
	
	protected WizardSection getStartSection() {
		// Weight 0 with an HTML template resource; each render reads the live system certificate
		// rather than wizard state.
		return new SetupSection(CertificateSetupWizard.RESOURCE_KEY, RESOURCE_KEY, 
				"/com/elvevik/plugins/certificates/setup/CertificateSetupStart.html", 0) {
			
			@Override
			protected void processSection(Document document, Element elementById, Page page) throws IOException {
				ParsedCertificate cert = certificateService.systemCertificate();
				// Subject and issuer share one helper; the id prefix picks the template fields,
				// for example subjectName.commonName.
				doName(cert.getSubjectName(), document.body(), "subjectName");
				doName(cert.getIssuerName(), document.body(), "issuerName");
				
				// A null date renders as empty text; other dates are formatted with the JVM's
				// default locale date-time style.
				document.getElementById("notBefore").html(cert.getNotBefore()==null ? "" : DateFormat.getDateTimeInstance().format(cert.getNotBefore()));
				document.getElementById("notAfter").html(cert.getNotAfter()==null ? "" : DateFormat.getDateTimeInstance().format(cert.getNotAfter()));
			}
			
			// Fills six template elements named id plus a suffix; a null name part becomes empty
			// text. The template must contain all six ids, because jsoup returns null for a
			// missing id.
			private void doName(X500NameEntity name, Element element, String id) {
				element.getElementById(id +".commonName").html(StringUtils.defaultString(name.getCommonName()));
				element.getElementById(id +".country").html(StringUtils.defaultString(name.getCountry()));
				element.getElementById(id +".locality").html(StringUtils.defaultString(name.getLocality()));
				element.getElementById(id +".organization").html(StringUtils.defaultString(name.getOrganization()));
				element.getElementById(id +".organizationalUnit").html(StringUtils.defaultString(name.getOrganizationalUnit()));
				element.getElementById(id +".state").html(StringUtils.defaultString(name.getState()));
			}
			
		};
	}

	@Override
	protected Collection<? extends WizardSection> getDefaultSections() {
		// The section is created with new, so autowire is needed to inject its fields before use.
		return Arrays.asList(applicationService.autowire(new CertificateSetupActionSection()));
	}
}
