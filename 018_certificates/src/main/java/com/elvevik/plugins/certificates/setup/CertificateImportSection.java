/*
 * Handles the wizard step that imports a PEM key, certificate and CA bundle. The step renders the
 * CertificateImportAction form, adds a summary of the chosen files and a masked passphrase to the
 * review page, and on finish hands all of them to CertificateService.importPEM. The step reads all
 * its input from the CertificateImportAction stored in the wizard state, so that object must have
 * been saved before review or finish runs.
 */
package com.elvevik.plugins.certificates.setup;

import com.elvevik.api.db.DocumentService;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.api.x509.FileFormatException;
import com.elvevik.api.x509.InvalidPassphraseException;
import com.elvevik.api.x509.MismatchedCertificateException;
import com.elvevik.plugins.certificates.CertificateService;
import com.elvevik.utils.Utils;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class CertificateImportSection extends CertificateSetupSection {

	@Autowired
	private CertificateService certificateService; 
	
	@Autowired
	private DocumentService documentService; 
	
	public CertificateImportSection() {
		// Weight 400 is the same as CertificateUploadSection and sits after
		// CertificateSubjectNameSection's 200.
		super(400);
	}

	@Override
	protected void processSection(Document document, Element elementById, Page page) throws IOException {
		// Draws the form generated from CertificateImportAction's annotations instead of a
		// hand-written template.
		renderObjectSection(document, CertificateImportAction.RESOURCE_KEY);	
	}
	
	/**
	 * Appends one block under #wizardContent; each file row shows the stored file's name, resolved
	 * through DocumentService, rather than the raw reference.
	 */
	public void processReview(Document document, WizardState state) {
		var fileImport = state.getObject(CertificateImportAction.class);
		
		var content = document.selectFirst("#wizardContent");
		
		content.appendChild(new Element("div")
				.addClass("col-12 w-100 my-3")
				.appendChild(new Element("p")
						.attr("jad:bundle", getBundle())
						.attr("jad:i18n", "review.certificateImportSection.desc")
						)
				.appendChild(
						createReviewRow("certificateFile.name", 
								documentService.getFileTypeFilename(fileImport.getCertificate()))
				)
				.appendChild(createReviewRow("privateKeyFile.name", 
						documentService.getFileTypeFilename(fileImport.getPrivateKey())))
				.appendChild(createReviewRow("passphrase.name", 
						Utils.maskingString(fileImport.getPassphrase(), 3, "*")))
				.appendChild(createReviewRow("caBundle.name", 
						documentService.getFileTypeFilename(fileImport.getCaBundle())))
		);
	}
	


	@Override
	public void finish(WizardState state) {
		var fileImport = state.getObject(CertificateImportAction.class);
		try {
			// Opens a separate input stream for each stored file and passes them in the order key,
			// passphrase, certificate, CA bundle, which is the argument order importPEM takes.
			certificateService.importPEM(documentService.getFileTypeInputStream(fileImport.getPrivateKey()), 
					fileImport.getPassphrase(), 
					documentService.getFileTypeInputStream(fileImport.getCertificate()),
					documentService.getFileTypeInputStream(fileImport.getCaBundle()));
		} catch (CertificateException | KeyStoreException | NoSuchAlgorithmException | InvalidPassphraseException | 
				FileFormatException | IOException | MismatchedCertificateException e) {
			// Each checked failure, such as a wrong passphrase or a key that does not match the
			// certificate, is rethrown unchecked with its message and cause, because finish cannot
			// declare them.
			throw new IllegalStateException(e.getMessage(), e);
		}
		
	}
}
