/*
 * Handles the wizard step that collects the X.500 subject name for a self-signed certificate. When
 * the form is shown, a common name that is blank, localhost, or the current server name is cleared
 * and offered as a placeholder instead. On save, a blank name becomes the request's server name.
 * The review page uses the same fallback. On finish, the step generates a self-signed certificate
 * from the saved X500NameEntity and stores the result back in the wizard state.
 */
package com.elvevik.plugins.certificates.setup;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.api.x509.MismatchedCertificateException;
import com.elvevik.plugins.certificates.CertificateService;
import com.elvevik.plugins.certificates.X500NameEntity;
import com.elvevik.utils.ObjectUtils;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class CertificateSubjectNameSection extends CertificateSetupSection {

	boolean csrRequired;
	
	@Autowired
	private CertificateService certificateService; 
	
	public CertificateSubjectNameSection(boolean csrRequired) {
		// Weight 200 places this step before the 400-weight import and upload steps.
		super(200);
		this.csrRequired = csrRequired;
	}
	
	@Override
	public void finish(WizardState state) {
		try {
			// Whatever generateSelfSigned returns is saved as its own state object; the checked
			// failures are rethrown unchecked with their cause.
			state.saveObject(certificateService.generateSelfSigned(state.getObject(X500NameEntity.class)));
		} catch (CertificateException | KeyStoreException | NoSuchAlgorithmException | IOException
				| MismatchedCertificateException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	public void afterProcess(Document document, WizardState state) {
		var obj = state.getObject(X500NameEntity.class);
		var srvName = Request.get().getServerName();
		
		// For example, if the page is opened on host1 and the stored name is localhost or host1,
		// the field is emptied and shows host1 as a placeholder. The default then follows
		// whichever host serves the page.
		if(StringUtils.isBlank(obj.getCommonName()) || 
				obj.getCommonName().equals("localhost") || 
				obj.getCommonName().equals(srvName)) {
			// Clears the entity as well as the input, so the state does not keep the default
			// value.
			obj.setCommonName("");
			document.getElementById("commonName").val("");
			document.getElementById("commonName").attr("placeholder", srvName);
		}
	}
	
	@Override
	public void validateAndSave(UUIDEntity object, WizardState state) {
		var srvName = Request.get().getServerName();
		var obj = (X500NameEntity)object;
		
		// A blank field means accepting the placeholder, so the server name is written in before
		// the base validation and save run.
		if(StringUtils.isBlank(obj.getCommonName())) {
			obj.setCommonName(srvName);
		}
	
		super.validateAndSave(object, state);
	}

	public void processReview(Document document, WizardState state) {
		var content = document.selectFirst("#wizardContent");
		
		var obj = ObjectUtils.assertObject(state.getObject(this), X500NameEntity.class);
		
		var commonName = obj.getCommonName();
		// Mirrors the save-time fallback, so review shows the name that will actually be used.
		if(StringUtils.isBlank(commonName)) {
			commonName = Request.get().getServerName();
		}
		
		content.appendChild(new Element("div")
				.addClass("col-12 w-100 my-3")
				.appendChild(new Element("h4")
						.attr("jad:i18n", "review.certificateSubjectName.header")
						.attr("jad:bundle", getBundle()))
				.appendChild(new Element("p")
						.attr("jad:bundle", getBundle())
						.attr("jad:i18n", "review.certificateSubjectName.desc")
				)
				.appendChild(createReviewRow("commonName.name", commonName))
				.appendChild(createReviewRow("organizationalUnit.name", obj.getOrganizationalUnit()))
				.appendChild(createReviewRow("organization.name", obj.getOrganization()))
				.appendChild(createReviewRow("locality.name", obj.getLocality()))
				.appendChild(createReviewRow("state.name", obj.getState()))
				.appendChild(createReviewRow("country.name", StringUtils.defaultString(obj.getCountry())))
		);
		
	}
	
}
