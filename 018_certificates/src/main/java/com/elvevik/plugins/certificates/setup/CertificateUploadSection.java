/*
 * Handles the wizard step that uploads only a certificate and a CA bundle. The step renders the
 * CertificateUploadAction form, adds two file-name rows to the review page, and on finish passes
 * both files as streams to CertificateService.importCertificate. All of its input comes from the
 * CertificateUploadAction saved in the wizard state.
 */
package com.elvevik.plugins.certificates.setup;

import com.elvevik.api.db.DocumentService;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.api.x509.FileFormatException;
import com.elvevik.api.x509.InvalidPassphraseException;
import com.elvevik.api.x509.MismatchedCertificateException;
import com.elvevik.plugins.certificates.CertificateService;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class CertificateUploadSection extends CertificateSetupSection {
	
	@Autowired
	private CertificateService certificateService; 
	
	@Autowired
	private DocumentService documentService; 
	
	public CertificateUploadSection() {
		// Same weight as CertificateImportSection, after the subject-name step at 200.
		super(400);
	}

	@Override
	protected void processSection(Document document, Element elementById, Page page) throws IOException {
		// Uses the form generated from CertificateUploadAction's annotations.
		renderObjectSection(document, CertificateUploadAction.RESOURCE_KEY);	
	}
	
	/**
	 * Reuses the import step's description key, then lists only the certificate and CA bundle
	 * names, resolved from their stored references.
	 */
	public void processReview(Document document, WizardState state) {
		var fileImport = state.getObject(CertificateUploadAction.class);
		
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
				.appendChild(
						createReviewRow("caBundle.name", 
								documentService.getFileTypeFilename(fileImport.getCaBundle()))
				)
		);
	}

	@Override
	public void finish(WizardState state) {
		var fileImport = state.getObject(CertificateUploadAction.class);
		try {
			// No key or passphrase is given here; only the certificate stream and then the CA
			// bundle stream are passed.
			certificateService.importCertificate(documentService.getFileTypeInputStream(fileImport.getCertificate()),
					documentService.getFileTypeInputStream(fileImport.getCaBundle()));
		} catch (CertificateException | KeyStoreException | NoSuchAlgorithmException 
				| InvalidPassphraseException | FileFormatException | IOException 
				| MismatchedCertificateException | UnrecoverableKeyException | NoSuchProviderException e) {
			// The checked failures are rethrown as one unchecked exception that keeps the original
			// message and cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
		
	}
}
