/*
 * Defines the CRM account entity. It is a platform User that may belong to a Customer, and it
 * holds hashed forms of its email address and email domain for lookups. The class annotations
 * register it as a global collection served by UserService, with two extra views, a customer
 * column in tables, a row delete action filtered by DeleteAccountAction, and EmailHashTransformer
 * for searches. CRMUserDatabase fills the hash fields before saving, and getAdditionalData exposes
 * the customer for token resolution.
 */
package com.elvevik.plugins.crm.accounts;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectSearchField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.utils.ITokenResolver;

import java.util.Objects;

@ObjectDefinition(resourceKey = CRMUser.RESOURCE_KEY, scope = ObjectScope.GLOBAL, type = ObjectType.COLLECTION )
@ObjectServiceBean(bean = UserService.class)
@ObjectViews({
	// The two views get distinct weights, 9999 and 8888. The customer field is shown in CRM_VIEW
	// and the notification flag in MAIL_VIEW.
	@ObjectViewDefinition(bundle = CRMUser.RESOURCE_KEY, value = CRMUser.CRM_VIEW, weight = 9999),
	@ObjectViewDefinition(bundle = CRMUser.RESOURCE_KEY, value = CRMUser.MAIL_VIEW, weight = 8888)
})
@TableView( defaultColumns = "customer" )
@TableAction( 
		resourceKey = "deleteAccount",
		bundle = "customer",
		confirmationRequired = true, 
		icon="fa-trash",
		target = TableAction.Target.ROW, 
		url = "/app/api/accounts/delete/{uuid}",
		filter = DeleteAccountAction.class
)
@ObjectSearchField(EmailHashTransformer.class)
@GenerateEventTemplates
public class CRMUser extends User {

	private static final long serialVersionUID = 3553988308555866601L;

	public static final String RESOURCE_KEY = "crmUsers";
	public static final String CRM_VIEW = "crmView";
	public static final String MAIL_VIEW = "mailView";
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "customer", searchable = true, view = CRM_VIEW)
	Customer customer;
	
	// Holds the SHA-512 hex digest of the lowercased email address, set by
	// CRMUserDatabase.updateUser. It is hidden from forms but searchable, and EmailHashTransformer
	// hashes search values for it the same way.
	@ObjectField(type = FieldType.TEXT, hidden = true, searchable = true)
	String emailHash;
	
	// Uses the same scheme as emailHash, applied only to the text after the last "@".
	@ObjectField(type = FieldType.TEXT, hidden = true, searchable = true)
	String domainHash;
	
	// Defaults to true both on new instances and through the template's defaultValue.
	@ObjectField(type = FieldType.BOOL, searchable = true, defaultValue = "true", view = MAIL_VIEW)
	Boolean sendNotifications = true;
	
	@Override
	public void setEmail(String emailAddress) {
		super.setEmail(emailAddress);
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	@Override
	public String getEventGroup() {
		// Events for this type are grouped with ordinary users rather than under RESOURCE_KEY.
		return "users";
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getEmailHash() {
		return emailHash;
	}

	public void setEmailHash(String emailHash) {
		this.emailHash = emailHash;
	}

	public String getDomainHash() {
		return domainHash;
	}

	public void setDomainHash(String domainHash) {
		this.domainHash = domainHash;
	}

	public Boolean getSendNotifications() {
		return sendNotifications;
	}

	public void setSendNotifications(Boolean sendNotifications) {
		this.sendNotifications = sendNotifications;
	}

	@Override
	public ITokenResolver getAdditionalData() {
		// Adds a "customer" token to the inherited data. It holds the linked customer's name, or
		// the user's own display name when no customer is linked, so the token is filled either
		// way.
		ITokenResolver data = super.getAdditionalData();
		
		if(Objects.nonNull(customer)) {
			data.getData().put("customer", customer.getName());
		} else {
			data.getData().put("customer", getDisplayName());
		}
		
		return data;
	}

}
