/*
 * Holds a global credential that lets a named agent connect back. The name identifies the agent,
 * the access code is what it presents when it first registers, and that registration fills in the
 * public key.
 */
package com.elvevik.plugins.proxy.callback;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.DisableStandardActions;
import com.elvevik.api.template.ExcludeView;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableView;

@ObjectDefinition(resourceKey = "callbackCredential", creatable = true, type=ObjectType.COLLECTION, scope = ObjectScope.GLOBAL, defaultColumn = "name")
@ObjectServiceBean(bean = CallbackCredentialService.class)
@DisableStandardActions
@TableView(defaultColumns = { "name", "accessCode" })
public class CallbackCredential extends NamedUUIDEntity {

	private static final long serialVersionUID = 2497017651382225293L;

	public static final String RESOURCE_KEY = "callbackCredential";
	
	// Hidden on create and in the table, since registerCredentials sets it from the key the agent
	// sends rather than from typed input.
	@ObjectField(type = FieldType.TEXT_AREA)
	@ExcludeView(values={ FieldView.CREATE, FieldView.TABLE })
	String publicKey;
	
	// Hidden on the create form; before saving, the service fills a blank code with six random
	// characters and upper-cases it.
	@ObjectField(type = FieldType.TEXT)
	@ExcludeView(values={ FieldView.CREATE })
	String accessCode;
	
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getAccessCode() {
		return accessCode;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}
}
