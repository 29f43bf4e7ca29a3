/*
 * Stores a deployed product instance: who registered it, where it calls in from, its product group
 * and customer, its license state and an embedded collection of per-instance services. The field
 * annotations place each value on one of four views, and the table lists instances with a row
 * action that opens a deployment quote for that instance. addService rejects a second service of
 * the same concrete class, and updateService replaces an existing one. This keeps one service per
 * class as long as entries are added only through these two methods.
 */
package com.elvevik.plugins.licensing.instances;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.NonUniqueNamedUUIDEntity;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.licensing.products.ProductGroup;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;

@ObjectDefinition(resourceKey = DeployedInstance.RESOURCE_KEY, creatable = true)
@ObjectServiceBean(bean = DeployedInstanceService.class)
@PageMenu(parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-server", withPermission = "deployedInstance.read")
@TableView(defaultColumns = {"name", "product", "evaluation", "ipAddress", "lastContact", "licenseExpires" }, multipleDelete = true )
@TableAction(bundle = DeployedInstance.RESOURCE_KEY, 
	icon = "fa-certificate", 
	resourceKey = "generateLicense", 
	target = TableAction.Target.ROW, url = "/app/api/deploymentQuote/{uuid}")
@ObjectViews({
	// Weights order the views from registration (0) through instance, license and services (3000).
	@ObjectViewDefinition(value = DeployedInstance.REGISTRATION_VIEW, weight = 0),
	@ObjectViewDefinition(value = DeployedInstance.INSTANCE_VIEW, weight = 1000),
	@ObjectViewDefinition(value = DeployedInstance.LICENSE_VIEW, weight = 2000),
	@ObjectViewDefinition(value = DeployedInstance.SERVICES_VIEW, weight = 3000)
})
@GenerateEventTemplates(value = DeployedInstance.RESOURCE_KEY)
public class DeployedInstance extends NonUniqueNamedUUIDEntity {

	private static final long serialVersionUID = 7664728439112600675L;

	public static final String RESOURCE_KEY = "deployedInstance";
	public static final String INSTANCE_VIEW = "instanceView";
	public static final String REGISTRATION_VIEW = "registrationView";
	public static final String LICENSE_VIEW = "licenseView";
	public static final String SERVICES_VIEW = "servicesView";
	
	@ObjectField(type = FieldType.TEXT, searchable = true, view = REGISTRATION_VIEW)
	String username;
	
	// The email is the only field here marked for automatic encryption.
	@ObjectField(type = FieldType.TEXT, options = { FieldOptions.AUTOMATIC_ENCRYPTION }, view = REGISTRATION_VIEW)
	String email;
	
	@ObjectField(type = FieldType.TEXT, searchable = true, view = INSTANCE_VIEW)
	String ipAddress;
	
	@ObjectField(type = FieldType.TIMESTAMP, searchable = true, view = INSTANCE_VIEW)
	Date firstContact;

	@ObjectField(type = FieldType.TIMESTAMP, searchable = true, view = INSTANCE_VIEW)
	Date lastContact;
	
	// Product and customer are read-only references, so they are set through code rather than
	// edited in the form.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, readOnly = true, searchable = true, references = "productGroup", view = INSTANCE_VIEW)
	ProductGroup product;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, readOnly = true, searchable = true, references = "customer", view = INSTANCE_VIEW)
	Customer customer;

	@ObjectField(type = FieldType.TEXT_AREA, view = LICENSE_VIEW)
	String licenseKey;
	
	@ObjectField(type = FieldType.BOOL, searchable = true, view = LICENSE_VIEW)
	boolean evaluation;

	@ObjectField(type = FieldType.BOOL, searchable = true, view = LICENSE_VIEW)
	boolean subscription;

	@ObjectField(type = FieldType.BOOL, searchable = true, view = LICENSE_VIEW)
	boolean cancelled;

	@ObjectField(type = FieldType.DATE, searchable = true, view = LICENSE_VIEW)
	Date licenseExpires;

	// Read-only purchase code, stored as text.
	@ObjectField(type = FieldType.TEXT, readOnly = true, view = LICENSE_VIEW)
	String purchaseCode;

	// The service helpers below iterate and change this collection directly, so they need it to be
	// non-null.
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, view = SERVICES_VIEW)
	Collection<InstanceService> services;

	// The order reference has no view assigned, unlike every other field.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, searchable = true, references = "orders")
	UUIDReference currentOrder;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Date getFirstContact() {
		return firstContact;
	}

	public void setFirstContact(Date firstContact) {
		this.firstContact = firstContact;
	}

	public Date getLastContact() {
		return lastContact;
	}

	public void setLastContact(Date lastContact) {
		this.lastContact = lastContact;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public ProductGroup getProduct() {
		return product;
	}

	public void setProduct(ProductGroup product) {
		this.product = product;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Collection<InstanceService> getServices() {
		return services;
	}

	public void setServices(Collection<InstanceService> services) {
		this.services = services;
	}

	// Duplicates are detected by exact runtime class. A subclass instance therefore counts as a
	// different service from its parent class and is accepted alongside it.
	public <T extends InstanceService> void addService(T service) {
		var tmp = getService(service.getClass());
		if(Objects.nonNull(tmp)) {
			throw new IllegalArgumentException("You cannot have multiple instances of a service in the Deployment Instances services collection");
		}
		
		services.add(service);
	}
	
	// Matches by class equality rather than assignability, so asking for a parent type does not
	// find a subclass instance; it returns null when nothing matches.
	@SuppressWarnings("unchecked")
	public <T extends InstanceService> T getService(Class<T> clz) {
		for(InstanceService service : services) {
			if(service.getClass().equals(clz)) {
				return (T)service;
			}
		}
		
		return null;
	}
	
	// Removes the service of the same exact class, if there is one, before adding the new one. The
	// effect is replace-or-add, and it never throws on a duplicate as addService does.
	public <T extends InstanceService> void  updateService(T service) {
		var current = getService(service.getClass());
		if(Objects.nonNull(current)) {
			services.remove(current);
		}

		services.add(service);
	}

	public boolean isEvaluation() {
		return evaluation;
	}

	public void setEvaluation(boolean evaluation) {
		this.evaluation = evaluation;
	}

	public Date getLicenseExpires() {
		return licenseExpires;
	}

	public void setLicenseExpires(Date licenseExpires) {
		this.licenseExpires = licenseExpires;
	}

	public boolean isSubscription() {
		return subscription;
	}

	public void setSubscription(boolean subscription) {
		this.subscription = subscription;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public String getPurchaseCode() {
		return purchaseCode;
	}

	public void setPurchaseCode(String purchaseCode) {
		this.purchaseCode = purchaseCode;
	}

	public UUIDReference getCurrentOrder() {
		return currentOrder;
	}

	public void setCurrentOrder(UUIDReference order) {
		this.currentOrder = order;
	}
}
