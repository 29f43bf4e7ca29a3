/*
 * Persistent record of one blocked email address, stored under a UUID through its base class and
 * tied to the resource key blockedEmailAddress, which BlockedEmailAddressMenu also uses for its
 * path, bundle and read permission.
 */
package com.elvevik.plugins.messaging;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(resourceKey = BlockedEmailAddress.RESOURCE_KEY)
@TableView(defaultColumns = { "emailAddress" })
public class BlockedEmailAddress extends AbstractUUIDEntity {

	private static final long serialVersionUID = -4497147842066918410L;
	
	public static final String RESOURCE_KEY = "blockedEmailAddress";
	
	@ObjectField(type = FieldType.TEXT)
	@Validator(type = {ValidationType.REGEX}, value = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")
	private String emailAddress;

	public BlockedEmailAddress() {}
	
	public BlockedEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

}
