/*
 * Form object for the network's core settings: its name, its address pool, and the hidden
 * interface name and bind port that validation fills in. The pool is either a CIDR block or a
 * start/end range, and the dynamic field rules show cidr only when poolType is CIDR and the two
 * range fields only when it is RANGE. NetworkMainSection checks the name and pool, derives iface
 * from the name and copies the reserved port into port. NetworkWizard.finish then copies all of
 * these into the saved Network.
 */
package com.elvevik.plugins.nodal.vpnserver.wizard;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.templates.ObjectDynamicField;
import com.elvevik.api.templates.ObjectDynamicFields;
import com.elvevik.plugins.nodal.vpnserver.PoolType;

@ObjectDefinition(resourceKey = NetworkMain.RESOURCE_KEY,
				  type = ObjectType.OBJECT, scope = ObjectScope.GLOBAL,
				  bundle = NetworkMain.RESOURCE_KEY)
@ObjectDynamicFields({ 
	// Each rule ties a field to the poolType radio value, so switching the radio swaps the single
	// cidr box for the pair of range boxes.
	@ObjectDynamicField(field = "cidr", dependsOn = "poolType", dependsValue = "CIDR"),
	@ObjectDynamicField(field = "rangeStart", dependsOn = "poolType", dependsValue = "RANGE"),
	@ObjectDynamicField(field = "rangeEnd", dependsOn = "poolType", dependsValue = "RANGE")
})
public class NetworkMain extends AbstractUUIDEntity {

	private static final long serialVersionUID = -5787732201268485137L;

	public static final String RESOURCE_KEY = "networkMain";
		
	@Validator(type = ValidationType.REQUIRED)
	@ObjectField(type = FieldType.TEXT)
	private String name = "nodal-vpn";
	
	@ObjectField(type = FieldType.ENUM, defaultValue = "CIDR", renderer = FieldRenderer.RADIO_BUTTON)
	private PoolType poolType = PoolType.CIDR;
	
	@ObjectField(type = FieldType.TEXT, defaultValue = "172.16.0.0/24")
	@Validators({
		@Validator(type = ValidationType.CIDR_V4),
		@Validator(type = ValidationType.CIDR_V6),
		@Validator(type = ValidationType.REQUIRED)
	})
	private String cidr;

	@ObjectField(type = FieldType.TEXT, defaultValue = "172.16.0.1")
	@Validators({
		@Validator(type = ValidationType.IPV4),
		@Validator(type = ValidationType.IPV6),
		@Validator(type = ValidationType.REQUIRED)
	})
	private String rangeStart;
	
	@ObjectField(type = FieldType.TEXT, defaultValue = "172.16.0.255")
	@Validators({
		@Validator(type = ValidationType.IPV4),
		@Validator(type = ValidationType.IPV6),
		@Validator(type = ValidationType.REQUIRED)
	})
	private String rangeEnd;
	
	// Hidden from the form; it stays 0 until NetworkMainSection.onValidate copies the reserved
	// port into it.
	@ObjectField(type = FieldType.INTEGER, hidden = true,
			options = {FieldOptions.SHOW_IN_WIZARD_SUMMARISE}, defaultValue = "0")
	private int port = 0;

	// Hidden from the form and derived from the name by Driver.networkNameToIface during
	// validation, so a renamed network gets a new iface on its next validation.
	@ObjectField(type = FieldType.TEXT, hidden = true,
			options = {FieldOptions.SHOW_IN_WIZARD_SUMMARISE}, defaultValue = "")
	private String iface = "";
	
	public String getIface() {
		return iface;
	}

	public void setIface(String iface) {
		this.iface = iface;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public void setName(String networkName) {
		this.name = networkName;
	}

	public String getCidr() {
		return cidr;
	}

	public void setCidr(String networkCidr) {
		this.cidr = networkCidr;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public PoolType getPoolType() {
		return poolType;
	}

	public String getRangeStart() {
		return rangeStart;
	}

	public String getRangeEnd() {
		return rangeEnd;
	}

	public void setPoolType(PoolType poolType) {
		this.poolType = poolType;
	}

	public void setRangeStart(String rangeStart) {
		this.rangeStart = rangeStart;
	}

	public void setRangeEnd(String rangeEnd) {
		this.rangeEnd = rangeEnd;
	}
	
}
