/*
 * Persistent license record linking a customer, and optionally a reseller, to a product group, an
 * order and key text, with start and renewal dates. The annotations drive the generic object UI.
 * Licenses cannot be created there, most fields are read-only, and fields are grouped into term,
 * customer and key views. Row actions start a renewal, a reseller renewal or an upgrade through
 * order endpoints, or download the key. setOrder stores only a reference to the order and also
 * copies the order's reseller onto the license.
 */
package com.elvevik.plugins.licensing;

import com.elvevik.api.repository.TaggedUUIDEntity;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.template.ExcludeView;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableActions;
import com.elvevik.api.template.TableView;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.ui.menu.PageMenus;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.licensing.instances.DeployedInstance;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.orders.Order;

import java.util.Date;

/**
 * Creation through the generic object UI is disabled, so licenses only appear when other code
 * creates them through LicenseService or directly.
 */
@ObjectDefinition(
	resourceKey =  License.RESOURCE_KEY,
	creatable = false
)
@ObjectServiceBean(bean = LicenseService.class)
@PageMenus(value = {
		@PageMenu(parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-certificate", withPermission = "license.read"),
		@PageMenu(i18n = "myLicenses.name", parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", path = "/app/ui/license-search", icon = "fa-certificate", withoutPermission = "license.read")
})
@TableView(defaultColumns = {"customer", "startDate", "renewalDate", "productDescription", "comments" })
@TableActions(value = {
	@TableAction(resourceKey = "renewOrder", bundle = "license", icon = "fa-repeat", 
			target = TableAction.Target.ROW, targetKey = "orders", url = "/app/api/renewOrder/{uuid}", permissions = "orders.readWrite", 
			filter = RenewalFilter.class),
	@TableAction(resourceKey = "renewResellerOrder", bundle = "license", icon = "fa-repeat", 
			target = TableAction.Target.ROW, targetKey = "orders", url = "/app/api/renewResellerOrder/{uuid}", permissions = "orders.readWrite",
			filter = ResellerRenewalFilter.class),
	@TableAction(resourceKey = "upgradeLicense", bundle = "license", icon = "fa-arrow-up-from-bracket", 
			target = TableAction.Target.ROW, targetKey = "orders", url = "/app/ui/upgrade/{uuid}", permissions = "orders.readWrite", 
			filter = RenewalFilter.class),
	@TableAction(resourceKey = "downloadLicense", bundle = "license", icon = "fa-download", 
			target = TableAction.Target.ROW, url = "/app/api/download/license/{uuid}", window = TableAction.Window.BLANK)
})
public class License extends TaggedUUIDEntity {

	private static final long serialVersionUID = -7789359471127892374L;

	// Returned by getResourceKey and used as the object definition's resource key, so both must
	// stay the same value.
	public static final String RESOURCE_KEY = "license";
	
	// View names that the field annotations below refer to, splitting fields into term, customer
	// and key groups.
	public static final String TERM_VIEW = "termView";
	public static final String CUSTOMER_VIEW = "licenseCustomerView";
	public static final String KEY_VIEW = "keyView";
	
	@ObjectField(type = FieldType.DATE, readOnly = true, searchable = true, view = TERM_VIEW)
	private Date startDate;

	@ObjectField(type = FieldType.DATE, readOnly = true, searchable = true, view = TERM_VIEW)
	private Date renewalDate;

	@ObjectField(type = FieldType.OBJECT_REFERENCE, readOnly = true, searchable = true, options = { FieldOptions.SEARCH_REQUIRE_REFERENCE_READ }, view = CUSTOMER_VIEW)
	private Customer customer;
	
	// The reseller is normally filled in by setOrder from the order, not edited here, since the
	// field is read-only in the UI.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, readOnly = true, searchable = true, options = { FieldOptions.SEARCH_REQUIRE_REFERENCE_READ }, view = CUSTOMER_VIEW)
	private Customer reseller;

	// Holds only the order's UUID and order reference rather than the Order itself, so getOrder
	// returns that reference and callers must load the Order through a service if they need more.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, readOnly = true, searchable = true, references = "orders", options = { 
			FieldOptions.SEARCH_REQUIRE_REFERENCE_READ, FieldOptions.CASCADE_ON_DELETED_REFERENCE,
			FieldOptions.CASCADE_ON_DELETED_REFERENCE }, view = CUSTOMER_VIEW)
	private UUIDReference order;
	
	// The raw key text that both download endpoints write out unchanged.
	@ObjectField(type = FieldType.TEXT_AREA, readOnly = true, view = KEY_VIEW)
	private String key;
	
	// The one field here without readOnly set, so the product group can be changed from the UI.
	// Its name also builds the file names inside the zip download.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "productGroup", view = TERM_VIEW)
	private ProductGroup product;
		
	@ObjectField(type = FieldType.TEXT, readOnly = true, view = TERM_VIEW)
	private String purchaseCode;
	
	@ObjectField(type = FieldType.TEXT, readOnly = true, searchable = true, view = TERM_VIEW)
	private String productDescription;
	
	@ObjectField(type = FieldType.TEXT, readOnly = true, searchable = true, view = TERM_VIEW)
	private String comments;
	
	// Hidden from the read view but kept in the customer view, so the linked instance is not shown
	// when a license is simply viewed.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, readOnly = true, options = { FieldOptions.SEARCH_REQUIRE_REFERENCE_READ }, view = CUSTOMER_VIEW)
	@ExcludeView(values = { FieldView.READ })
	private DeployedInstance instance;
	
	// The defaultValue applies to the field definition, but the Java field is a Boolean wrapper
	// that stays null until setEvaluation is called, so unboxing callers must allow for null.
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", readOnly = true, view = CUSTOMER_VIEW)
	@ExcludeView(values = { FieldView.READ })
	private Boolean evaluation;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", readOnly = true, view = CUSTOMER_VIEW)
	@ExcludeView(values = { FieldView.READ })
	private Boolean subscription;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public ProductGroup getProduct() {
		return product;
	}

	public void setProduct(ProductGroup product) {
		this.product = product;
	}

	public Date getRenewalDate() {
		return renewalDate;
	}

	public void setRenewalDate(Date renewalDate) {
		this.renewalDate = renewalDate;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Customer getReseller() {
		return this.reseller;
	}
	
	public void setReseller(Customer customer) {
		this.reseller = customer;
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public UUIDReference getOrder() {
		return order;
	}

	// Needs a non-null order, because it dereferences it at once. It also overwrites any reseller
	// set earlier with the order's reseller, so call setReseller after this if a different
	// reseller must be kept.
	public void setOrder(Order order) {
		this.order = new UUIDReference(order.getUuid(), order.getOrderReference());
		this.reseller = order.getReseller();
	}

	public String getPurchaseCode() {
		return purchaseCode;
	}
	
	public void setPurchaseCode(String purchaseCode) {
		this.purchaseCode = purchaseCode;
	}
	
	public String getProductDescription() {
		return productDescription;
	}
	
	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;

	}
		
	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public DeployedInstance getInstance() {
		return instance;
	}
	
	public void setInstance(DeployedInstance instance) {
		this.instance = instance;
	}
	
	public Boolean getEvaluation() {
		return evaluation;
	}

	public void setEvaluation(Boolean evaluation) {
		this.evaluation = evaluation;
	}

	public Boolean getSubscription() {
		return subscription;
	}

	public void setSubscription(Boolean subscription) {
		this.subscription = subscription;
	}


}
