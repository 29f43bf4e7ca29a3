/*
 * Holds the optional public address and port that clients use to reach the network, as a global
 * wizard object whose fields the annotation-driven form framework draws and checks.
 * NetworkExternalAccessSection fills in placeholders for these fields, and NetworkWizard.finish
 * copies both into the saved Network, using the bind port when the port is below 1.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;

@ObjectDefinition(resourceKey = NetworkExternalAccess.RESOURCE_KEY,
				  type = ObjectType.OBJECT, scope = ObjectScope.GLOBAL)
public class NetworkExternalAccess extends AbstractUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "networkExternalAccess";
	
	/**
	 * The address is flagged for the wizard summary; when it is left blank, the review page shows
	 * the addresses the agent discovered instead.
	 */
	@ObjectField(type = FieldType.TEXT, options = { FieldOptions.SHOW_IN_WIZARD_SUMMARISE } )
	@Validators({
		@Validator(type = ValidationType.IPV4),
		@Validator(type = ValidationType.IPV6),
		@Validator(type = ValidationType.HOSTNAME),
		@Validator(type = ValidationType.EMPTY)
	})
	private String externalAddress;
	
	/**
	 * The empty default makes the field start blank. The section also blanks a stored 0 and shows
	 * the reserved bind port as the placeholder, and finish uses that bind port for any value
	 * below 1, so 0 with a reserved 40000 gives 40000.
	 */
	@ObjectField(type = FieldType.INTEGER, defaultValue = "", options = { FieldOptions.SHOW_IN_WIZARD_SUMMARISE } )
	@Validator(type = ValidationType.PORT)
	private Integer externalPort;

	
	public String getExternalAddress() {
		return externalAddress;
	}

	public void setExternalAddress(String externalAddress) {
		this.externalAddress = externalAddress;
	}

	public Integer getExternalPort() {
		return externalPort;
	}

	public void setExternalPort(Integer externalPort) {
		this.externalPort = externalPort;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
