/*
 * After the parent class validates and saves the choice, removes any input step an earlier choice
 * inserted and inserts the step for the new choice, autowired so that it receives its
 * dependencies. Going back and choosing again thus leaves a single input step. The review page
 * then gets a row showing the chosen action.
 */
package com.elvevik.plugins.certificates.setup;

import com.elvevik.api.app.ApplicationService;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.ui.wizards.WizardSection;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.utils.ObjectUtils;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Step (weight 100) where the user chooses what the wizard does; the choice puts the step that
 * collects its input into the run, in place of one put there by an earlier choice.
 */
public class CertificateSetupActionSection extends CertificateSetupSection {

	@Autowired
	private ApplicationService applicationService;

	public CertificateSetupActionSection() {
		super(100);
	}

	@Override
	public void validateAndSave(UUIDEntity object, WizardState state) {
		super.validateAndSave(object, state);
		var action = ObjectUtils.assertObject(object, CertificateSetupAction.class);
		// Steps are removed by type, not by position, so repeated choices never stack input steps.
		state.getSections().removeIf(CertificateSetupActionSection::isActionStep);
		state.insertSection(applicationService.autowire(switch (action.getAction()) {
		// Both choices ask for a subject name; the flag tells the choice that also makes a signing
		// request apart from the plain self-signed one.
		case GENERATE_CSR -> new CertificateSubjectNameSection(true);
		case SELF_SIGNED -> new CertificateSubjectNameSection(false);
		case IMPORT_PEM -> new CertificateImportSection();
		case UPLOAD_CERTIFICATE -> new CertificateUploadSection();
		}));
	}

	private static boolean isActionStep(WizardSection section) {
		return section instanceof CertificateSubjectNameSection || section instanceof CertificateImportSection
				|| section instanceof CertificateUploadSection;
	}

	@Override
	public void processReview(Document document, WizardState state) {
		var action = state.getObject(CertificateSetupAction.class);
		// Adds one row, labelled by the key certificateAction.name, holding the enum constant's
		// name.
		document.selectFirst("#wizardContent").appendChild(new Element("div")
				.addClass("col-12 w-100 my-3")
				.appendChild(createReviewRow("certificateAction.name", action.getAction().name())));
	}
}
