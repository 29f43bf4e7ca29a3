/*
 * Singleton settings object for the TOTP plugin, declared for the object system under the totp
 * bundle with defaults in its field annotations. It holds the issuer used in registration QR codes
 * and whether users may register during login. It also holds whether registration may be skipped
 * and how often, plus an instructions text.
 */
package com.elvevik.plugins.totp;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

@ObjectDefinition(
		bundle = "totp", 
		resourceKey = TotpConfiguration.RESOURCE_KEY,
		type = ObjectType.SINGLETON)
public class TotpConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 4909407309069662780L;
	
	public static final String RESOURCE_KEY = "totpConfiguration";

	/**
	 * The issuer appears twice in the registration QR URI, in the label and in the issuer
	 * parameter.
	 */
	@ObjectField(
			type = FieldType.TEXT, 
			defaultValue = "Elvevik")
	String issuer;
	
	/**
	 * canAuthenticate reads this to offer the method to users who can register during login.
	 */
	@ObjectField(
			type = FieldType.BOOL, 
			defaultValue = "true")
	Boolean allowLoginRegistration;

	/**
	 * TotpController allows a skip only when this is exactly Boolean.TRUE, so null counts as off.
	 */
	@ObjectField(
			type = FieldType.BOOL, 
			defaultValue = "true")
	Boolean allowSkip;
	
	/**
	 * The controller subtracts the user's logged skip count from this; with 5 and five skips
	 * logged the result is 0, which blocks further skips.
	 */
	@ObjectField(
			type = FieldType.INTEGER, 
			defaultValue = "5")
	Integer maximumSkips = 5;
	
	@ObjectField(
			type = FieldType.TEXT_AREA, 
			defaultValue = "Download and install the app from the app store icon below. "
					+ "Then scan the QR code above with the app. Click Next once complete.")
	String instructions;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getAllowLoginRegistration() {
		return allowLoginRegistration;
	}

	public void setAllowLoginRegistration(Boolean allowLoginRegistration) {
		this.allowLoginRegistration = allowLoginRegistration;
	}

	public Boolean getAllowSkip() {
		return allowSkip;
	}

	public void setAllowSkip(Boolean allowSkip) {
		this.allowSkip = allowSkip;
	}

	public Integer getMaximumSkips() {
		return maximumSkips;
	}

	public void setMaximumSkips(Integer maximumSkips) {
		this.maximumSkips = maximumSkips;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
	
}
