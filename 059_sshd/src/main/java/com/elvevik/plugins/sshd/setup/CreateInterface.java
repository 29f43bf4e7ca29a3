/*
 * Holds the setup wizard's form state for one SSH interface. The address defaults to all local
 * addresses. The port has no default here, so InterfaceSection fills in its default port before
 * the form is shown.
 */
package com.elvevik.plugins.sshd.setup;

import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.ui.wizards.WizardUUIDEntity;

/**
 * The address and port a setup step asks for, to make an SSH interface from.
 */
@ObjectDefinition(resourceKey = CreateInterface.RESOURCE_KEY, bundle = "sshInterface")
public class CreateInterface extends WizardUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "createInterface";

	@ObjectField(type = FieldType.TEXT, defaultValue = "0.0.0.0")
	String addressToBind = "0.0.0.0";

	/**
	 * Until a value is set this field is 0. InterfaceSection.current sets it when it first creates
	 * the object.
	 */
	@ObjectField(type = FieldType.INTEGER)
	int port;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getAddressToBind() {
		return addressToBind;
	}

	public void setAddressToBind(String addressToBind) {
		this.addressToBind = addressToBind;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
