/*
 * Holds one staged order record that waits to be imported as a real order: customer and reseller
 * references, product, edition and term codes, quantity, prices, currency, effective date and
 * import status. The annotations list it in the generic UI without letting it be created there and
 * bind it to ExistingOrderService. They also add two row actions whose URLs reach
 * ExistingOrderController, with the row's UUID put in place of {uuid}. ExistingOrderServiceImpl
 * fills generatedPrice, hasAccounts and importError when a record is saved, and reads the other
 * fields when importing. The fields are grouped into three views: customer, product and import.
 */
package com.elvevik.plugins.licensing.renewals;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableActions;
import com.elvevik.api.template.TableView;

import java.util.Date;

@ObjectDefinition(creatable = false,resourceKey = ExistingOrder.RESOURCE_KEY)
@ObjectServiceBean(bean = ExistingOrderService.class)
@TableView(defaultColumns = {"customerName", "resellerName", "productCode", "editionCode", "termCode", "quantity", "hasAccounts", "previousPrice", "generatedPrice", "renewal", "effectiveDate"})
@TableActions({
	// Both row actions are write actions: importOrder completes the order and returns to this
	// list, while generateOrder leaves the order quoted and opens checkout review.
	@TableAction(bundle = "existingOrders", resourceKey = "importOrder", icon = "fa-file-import", target = TableAction.Target.ROW, url = "/app/api/orders/import/{uuid}", writeAction = true),
	@TableAction(bundle = "existingOrders", resourceKey = "generateOrder", icon = "fa-file-circle-plus", target = TableAction.Target.ROW, url = "/app/api/orders/generate/{uuid}", writeAction = true),
})
public class ExistingOrder extends AbstractUUIDEntity {

	private static final long serialVersionUID = -7163222429918253637L;

	// Shared by the class annotation, getResourceKey and the controller's Feedback messages.
	public static final String RESOURCE_KEY = "existingOrders";
	
	// Each field's view attribute picks one of these three names to place the field in a section.
	private static final String CUSTOMER_VIEW = "eoCustomer";
	private static final String PRODUCT_VIEW = "eoProduct";
	private static final String IMPORT_VIEW = "eoImport";
	
	// Read by ExistingOrderServiceImpl as a customer UUID and passed to
	// CustomerService.getObjectByUUID.
	@ObjectField(type = FieldType.TEXT, view = CUSTOMER_VIEW)
	private String customerReference;
	
	@ObjectField(type = FieldType.TEXT, searchable = true, view = CUSTOMER_VIEW)
	private String customerName;
	
	// Optional customer UUID of the reseller; a blank value means the import uses no reseller and
	// falls back to the customer's discount.
	@ObjectField(type = FieldType.TEXT, view = CUSTOMER_VIEW)
	private String resellerReference;
	
	@ObjectField(type = FieldType.TEXT, searchable = true, view = CUSTOMER_VIEW)
	private String resellerName;
	
	// Passed to completeOrder as the order reference only when an import is completed; generated
	// orders do not use it.
	@ObjectField(type = FieldType.TEXT, searchable = true, view = CUSTOMER_VIEW)
	private String orderReference;
	
	@ObjectField(type = FieldType.TEXT,searchable = true, view = PRODUCT_VIEW)
	private String productCode;
	
	@ObjectField(type = FieldType.TEXT, searchable = true, view = PRODUCT_VIEW)
	private String editionCode;
	
	@ObjectField(type = FieldType.TEXT, searchable = true, view = PRODUCT_VIEW)
	private String termCode;
	
	// Must be non-null for import, which calls longValue on it to build the purchase code.
	@ObjectField(type = FieldType.LONG, searchable = true, view = PRODUCT_VIEW)
	private Long quantity;
	
	// The price the import starts from; it is grossed up by the reseller's or the customer's
	// discount before the order is generated.
	@ObjectField(type = FieldType.DECIMAL, searchable = true, view = PRODUCT_VIEW)
	private Double previousPrice;
	
	// Written by beforeSave from the product's renewal price for this edition, term, quantity and
	// currency; the import itself does not read it.
	@ObjectField(type = FieldType.DECIMAL, searchable = true, view = PRODUCT_VIEW)
	private Double generatedPrice;
	
	@ObjectField(type = FieldType.TEXT, searchable = true, view = PRODUCT_VIEW)
	private String currencyCode;
	
	// Passed to generateOrder as the new order's effective date.
	@ObjectField(type = FieldType.DATE, searchable = true, view = PRODUCT_VIEW)
	private Date effectiveDate;
	
	// Holds the stack trace of the last failed save or import, or an empty string after a
	// successful save.
	@ObjectField(type = FieldType.TEXT_AREA, view = IMPORT_VIEW)
	private String importError;
	
	// Passed through to LicenseService.generateOrder when the order is built.
	@ObjectField(type = FieldType.BOOL, view = PRODUCT_VIEW)
	private Boolean renewal;
	
	// Set on each save to whether the customer has at least one CRM account.
	@ObjectField(type = FieldType.BOOL, view = IMPORT_VIEW)
	private Boolean hasAccounts;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getCustomerReference() {
		return customerReference;
	}

	public void setCustomerReference(String customerReference) {
		this.customerReference = customerReference;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getEditionCode() {
		return editionCode;
	}

	public void setEditionCode(String editionCode) {
		this.editionCode = editionCode;
	}

	public String getTermCode() {
		return termCode;
	}

	public void setTermCode(String termCode) {
		this.termCode = termCode;
	}

	public Long getQuantity() {
		return quantity;
	}

	public void setQuantity(Long quantity) {
		this.quantity = quantity;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public Date getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	/**
	 * Get the resellerReference value.
	 *
	 * @return resellerReference
	 */
	public String getResellerReference() {
		return resellerReference;
	}

	/**
	 * Set the resellerReference value.
	 *
	 * @param resellerReference new value
	 */
	public void setResellerReference(String resellerReference) {
		this.resellerReference = resellerReference;
	}

	/**
	 * Get the resellerName value.
	 *
	 * @return resellerName
	 */
	public String getResellerName() {
		return resellerName;
	}

	/**
	 * Set the resellerName value.
	 *
	 * @param resellerName new value
	 */
	public void setResellerName(String resellerName) {
		this.resellerName = resellerName;
	}

	/**
	 * Get the importError value.
	 *
	 * @return importError
	 */
	public String getImportError() {
		return importError;
	}

	/**
	 * Set the importError value.
	 *
	 * @param importError new value
	 */
	public void setImportError(String importError) {
		this.importError = importError;
	}

	/**
	 * Get the orderReference value.
	 *
	 * @return orderReference
	 */
	public String getOrderReference() {
		return orderReference;
	}

	/**
	 * Set the orderReference value.
	 *
	 * @param orderReference new value
	 */
	public void setOrderReference(String orderReference) {
		this.orderReference = orderReference;
	}

	public Double getPreviousPrice() {
		return previousPrice;
	}

	public void setPreviousPrice(Double previousPrice) {
		this.previousPrice = previousPrice;
	}

	public Double getGeneratedPrice() {
		return generatedPrice;
	}

	public void setGeneratedPrice(Double generatedPrice) {
		this.generatedPrice = generatedPrice;
	}

	/**
	 * Get the renewal value.
	 *
	 * @return renewal
	 */
	public Boolean getRenewal() {
		return renewal;
	}

	/**
	 * Set the renewal value.
	 *
	 * @param renewal new value
	 */
	public void setRenewal(Boolean renewal) {
		this.renewal = renewal;
	}

	/**
	 * Get the hasAccounts value.
	 *
	 * @return hasAccounts
	 */
	public Boolean getHasAccounts() {
		return hasAccounts;
	}

	/**
	 * Set the hasAccounts value.
	 *
	 * @param hasAccounts new value
	 */
	public void setHasAccounts(Boolean hasAccounts) {
		this.hasAccounts = hasAccounts;
	}

	
}
