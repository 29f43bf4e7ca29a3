/*
 * Holds the files for the wizard path that uploads a certificate and CA bundle without a private
 * key. The annotations let the framework render and validate the object as a form under its
 * resource key. CertificateUploadSection reads both values at review and at finish.
 */
package com.elvevik.plugins.certificates.setup;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.wizards.WizardUUIDEntity;

@ObjectDefinition(resourceKey=CertificateUploadAction.RESOURCE_KEY,bundle="certificateSetup",scope=ObjectScope.GLOBAL,type=ObjectType.OBJECT)
public class CertificateUploadAction extends WizardUUIDEntity {

	private static final long serialVersionUID = 4247188294959698257L;

	public static final String RESOURCE_KEY = "certificateUploadAction";

	/**
	 * String reference to an uploaded file; DocumentService turns it into a filename or an input
	 * stream.
	 */
	@ObjectField(type=FieldType.FILE,summarise=true)
	@Validator(type=ValidationType.REQUIRED)
	private String certificate;
	
	/**
	 * Also required; it is passed to importCertificate alongside the certificate.
	 */
	@ObjectField(type=FieldType.FILE,summarise=true)
	@Validator(type=ValidationType.REQUIRED)
	private String caBundle;
	
	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getCaBundle() {
		return caBundle;
	}

	public void setCaBundle(String caBundle) {
		this.caBundle = caBundle;
	}

	/**
	 * Matches the annotation's key so the entity and its form definition line up.
	 */
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
