/*
 * Holds the user's choices for the wizard path that imports an existing PEM private key, its
 * optional passphrase, a server certificate and a CA bundle. The annotations let the framework
 * render this object as a form under its resource key and enforce the required fields.
 * CertificateImportSection renders the form, reads these values back for the review page, and
 * opens them as streams when the wizard finishes.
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

/**
 * The resource key here must match the one CertificateImportSection passes to renderObjectSection,
 * or the form will not be found.
 */
@ObjectDefinition(resourceKey=CertificateImportAction.RESOURCE_KEY,bundle="certificateSetup",scope=ObjectScope.GLOBAL,type=ObjectType.OBJECT)
public class CertificateImportAction extends WizardUUIDEntity {

	private static final long serialVersionUID = -4010321732203435166L;

	public static final String RESOURCE_KEY = "certificateImportAction";

	/**
	 * Stored as a string reference to an uploaded file rather than its content; DocumentService
	 * resolves it to a filename for review and to a stream for import.
	 */
	@ObjectField(type=FieldType.FILE,summarise=true)
	@Validator(type=ValidationType.REQUIRED)
	private String privateKey;
	
	/**
	 * The only field without a REQUIRED validator, so it may be left blank; the review page shows
	 * it masked.
	 */
	@ObjectField(type=FieldType.TEXT,summarise=true)
	String passphrase;
	
	@ObjectField(type=FieldType.FILE,summarise=true)
	@Validator(type=ValidationType.REQUIRED)
	private String certificate;
	
	@ObjectField(type=FieldType.FILE,summarise=true)
	@Validator(type=ValidationType.REQUIRED)
	private String caBundle;

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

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
	 * Returns the same key as the annotation, so the entity and its definition resolve to one
	 * form.
	 */
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
