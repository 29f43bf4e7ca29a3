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
 * Wizard form for the choice of what the certificate wizard does.
 */
@ObjectDefinition(resourceKey=CertificateSetupAction.RESOURCE_KEY,bundle="certificateSetup",scope=ObjectScope.GLOBAL,type=ObjectType.OBJECT)
public class CertificateSetupAction extends WizardUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "certificateSetupAction";

	public enum Action {
		/** A new key with a self-signed certificate, and its signing request to take to a CA. */
		GENERATE_CSR,
		/** A new key with a self-signed certificate. */
		SELF_SIGNED,
		/** A PEM private key with its certificate and CA bundle. */
		IMPORT_PEM,
		/** A certificate signed from the request of the key the server holds, with its CA bundle. */
		UPLOAD_CERTIFICATE
	}

	/**
	 * Not named "action": the wizard's buttons post that name.
	 */
	@ObjectField(type=FieldType.ENUM,defaultValue="GENERATE_CSR")
	@Validator(type=ValidationType.REQUIRED)
	private Action certificateAction;

	public Action getAction() {
		return certificateAction;
	}

	public void setAction(Action action) {
		this.certificateAction = action;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
