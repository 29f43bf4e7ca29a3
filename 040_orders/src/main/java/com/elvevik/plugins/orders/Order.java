/*
 * Holds one order: the parties, state flags, dates, line items, prices and links to other orders.
 * Its annotations declare how the order is listed, searched, grouped into views and acted on.
 * `invoiceNumber` is made to depend on `state` being COMPLETED, SUPERCEEDED or CANCELLED. Most
 * methods are plain accessors. The rest derive values from the fields: the charging customer
 * prefers the reseller, the order date falls back to the effective date, predicates group the
 * states, and a check tests whether another order's UUID appears in `supercedes`.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.files.FileAttachment;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.repository.TaggedUUIDEntity;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.template.DynamicColumn;
import com.elvevik.api.template.ExcludeView;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.FieldView;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableAction.Target;
import com.elvevik.api.template.TableAction.Window;
import com.elvevik.api.template.TableActions;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.templates.ObjectDynamicField;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.ui.menu.PageMenus;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.orders.currency.Currency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;

/**
 * `creatable` is false, and the default column is `orderReference`, which is also the `nameField`
 * and the value returned by `getName`.
 */
@ObjectDefinition(resourceKey = "orders",creatable=false,defaultColumn="orderReference")
@ObjectServiceBean(bean=OrderService.class)
@PageMenus({
	// Both menu entries share one parent. The first is for holders of `orders.read`; the second is
	// labelled `myOrders.name`, opens the order search page and is for users without that
	// permission.
	@PageMenu(parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-bags-shopping", withPermission =  "orders.read"),
	@PageMenu(parent = "1ae34d5c-c6cd-4f53-be7a-3c23898390f7", icon = "fa-bags-shopping", i18n = "myOrders.name", path = "/app/ui/order-search", withoutPermission =  "orders.read")
})
@TableView(defaultColumns = { "orderReference", "checkoutURL", "customer", "reseller", "effectiveDate", "subtotal", "currency", "tags" }, otherColumns = {
		@DynamicColumn(resourceKey = "checkoutURL", service = OrderService.class, sortColumn = "state") }, 
		multipleDelete = true)
@TableActions({
	// Each row action fills `{uuid}` with the row's order. Most actions also name a filter class,
	// and the actions that change orders require `orders.readWrite`. `duplicateOrder` reuses
	// `CheckoutOrderFilter`, and `mergeOrders` targets the selection rather than a single row.
	@TableAction(bundle = "orders", icon = "fa-download", resourceKey = "downloadPdf", target = Target.ROW, window = Window.BLANK,  url="/app/api/orders/pdf/{uuid}", filter = ChargableOrderFilter.class),
	
	@TableAction(bundle = "orders", icon = "fa-cart-shopping", resourceKey = "checkoutOrder", target = Target.ROW, url="/app/ui/checkout-review/{uuid}", filter = CheckoutOrderFilter.class),
	@TableAction(bundle = "orders", icon = "fa-sack-dollar", resourceKey = "completeOrder", target = Target.ROW, url="/app/ui/complete-order/{uuid}", permissions = "orders.readWrite", filter = IncompleteOrderFilter.class),
	@TableAction(bundle = "orders", icon = "fa-check", resourceKey = "acceptOrder", target = Target.ROW, url="/app/api/orders/accept/{uuid}", permissions = "orders.readWrite", filter = PendingOrderFilter.class),
	@TableAction(bundle = "orders", icon = "fa-copy", resourceKey = "duplicateOrder", target = Target.ROW, url="/app/api/orders/duplicate/{uuid}", permissions = "orders.readWrite", filter = CheckoutOrderFilter.class),
	@TableAction(bundle = "orders", icon = "fa-merge", resourceKey = "mergeOrders", target = Target.SELECTION, url = "/app/api/orders/merge", permissions = "orders.readWrite")
})
@ObjectViews({
	// Weights rise in steps of 100, from 0 for the items view to 500 for notes. The constants used
	// here must match the `view` values on the fields below.
	@ObjectViewDefinition(value = Order.ITEM_VIEW, weight = 0),
	@ObjectViewDefinition(value = Order.CUSTOMER_VIEW, weight = 100),
	@ObjectViewDefinition(value = Order.STATE_VIEW, weight = 200),
	@ObjectViewDefinition(value = Order.RELATED_VIEW, weight = 300),
	@ObjectViewDefinition(value = Order.PRICE_VIEW, weight = 400),
	@ObjectViewDefinition(value = Order.NOTES_VIEW, weight = 500)
	
})
@GenerateEventTemplates
@ObjectDynamicField(field = "invoiceNumber", dependsOn= "state", dependsValue = "COMPLETED,SUPERCEEDED,CANCELLED")
public class Order extends TaggedUUIDEntity implements NamedDocument {

	// Keep this value fixed so that serialized orders written earlier can still be read back.
	private static final long serialVersionUID = -77611652307172202L;
	
	// Matches `resourceKey` in `@ObjectDefinition` and the `references` of `supercedes`.
	// `OrderCompleteFormHandler` also uses it for feedback messages and its search redirect path.
	public static final String RESOURCE_KEY = "orders";
	
	// The view names are shared between `@ObjectViews` and each field's `view` attribute. Renaming
	// one breaks the link unless both places change together.
	public static final String CUSTOMER_VIEW = "customerView";
	public static final String ITEM_VIEW = "itemsView";
	public static final String STATE_VIEW = "stateView";
	public static final String NOTES_VIEW = "orderNotes";
	public static final String PRICE_VIEW = "priceView";
	public static final String RELATED_VIEW = "relatedView";
	
	// Unlike `customer`, `vendor` has no REQUIRED validator, so it may stay null.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "vendors", searchable = true, options = FieldOptions.SEARCH_REQUIRE_REFERENCE_READ)
	private Vendor vendor;
	
	// `customer` is the only party that must be set. Searching by it needs read access to the
	// referenced record.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "customer", searchable = true, options = { FieldOptions.SEARCH_REQUIRE_REFERENCE_READ, FieldOptions.AUTOSAVE_VIEW })
	@Validator(type = ValidationType.REQUIRED)
	private Customer customer;
	
	// `reseller` is optional. When it is set, `getChargingCustomer` returns it instead of
	// `customer`, and `isResellerOrder` is true.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "customer", searchable = true, options = { FieldOptions.SEARCH_REQUIRE_REFERENCE_READ, FieldOptions.AUTOSAVE_VIEW })
	private Customer reseller;
	
	// Read-only and unique, so it can only be assigned through `setOrderReference` in code.
	@ObjectField(type = FieldType.TEXT, unique = true, readOnly = true, searchable = true, nameField = true, renderer = FieldRenderer.OPTIONAL)
	private String orderReference;
	
	// The annotation default and the initializer are both DRAFT, so a new object and a blank form
	// start in the same state.
	@ObjectField(type = FieldType.ENUM, defaultValue = "DRAFT", searchable = true, view = STATE_VIEW)
	private OrderState state = OrderState.DRAFT;
	
	// Defaults to true, while `paid` defaults to false. Both are excluded from the READ view.
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", searchable = true, view = STATE_VIEW)
	@ExcludeView(values = FieldView.READ)
	private Boolean invoiced = true;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", searchable = true, view = STATE_VIEW)
	@ExcludeView(values = FieldView.READ)
	private Boolean paid = false;
	
	@ObjectField(type = FieldType.TEXT, searchable = true, view = CUSTOMER_VIEW)
	private String customerReference;
	
	@ObjectField(type = FieldType.TEXT, view = CUSTOMER_VIEW)
	@ExcludeView(values = FieldView.READ)
	private String subscriptionId;
	
	// `getOrderDate` falls back to this value when `orderDate` is null.
	@ObjectField(type = FieldType.DATE, searchable = true, view = CUSTOMER_VIEW)
	private Date effectiveDate;
	
	@ObjectField(type = FieldType.DATE, searchable = true, view = CUSTOMER_VIEW)
	private Date orderDate;
	
	@ObjectField(type = FieldType.ATTACHMENT, searchable = true, view = CUSTOMER_VIEW)
	@ExcludeView(values = FieldView.READ)
	private FileAttachment purchaseOrder;
	
	// Shown only when `state` is in the `@ObjectDynamicField` list, which is exactly the set for
	// which `isCompleted` returns true.
	@ObjectField(type = FieldType.LONG, searchable = true, view = CUSTOMER_VIEW)
	private Long invoiceNumber;
	
	@ObjectField(type = FieldType.ENUM, defaultValue = "AS_AGREED", view = CUSTOMER_VIEW)
	private PaymentTerms terms;
	
	// Embedded line items, scanned by `containsSubscription`.
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, references = "orderLine", view = ITEM_VIEW)
	private Collection<OrderLineItem> items = new ArrayList<>();
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "currency", readOnly = true, view = PRICE_VIEW)
	private Currency currency;
	
	// Of the price fields, only `discount` lacks `readOnly`. `subtotal`, `tax`, `taxRate`, `total`
	// and `baseValue` cannot be edited from the form.
	@ObjectField(type = FieldType.DECIMAL, readOnly = true, defaultValue = "0", searchable = true, view = PRICE_VIEW)
	private Double subtotal = 0.0;
	
	@ObjectField(type = FieldType.DECIMAL, defaultValue = "0", searchable = true, view = PRICE_VIEW)
	private Double discount = 0.0;
	
	@ObjectField(type = FieldType.DECIMAL, readOnly = true, defaultValue = "0", view = PRICE_VIEW)
	private Double tax = 0.0;
	
	@ObjectField(type = FieldType.DECIMAL, readOnly = true, defaultValue = "0", view = PRICE_VIEW)
	private Double taxRate = 0.0;
	
	@ObjectField(type = FieldType.DECIMAL, readOnly = true, defaultValue = "0", searchable = true, view = PRICE_VIEW)
	private Double total = 0.0;
	
	@ObjectField(type = FieldType.DECIMAL, readOnly = true, defaultValue = "0", searchable = true, view = PRICE_VIEW)
	@ExcludeView(values = FieldView.READ)
	private Double baseValue = 0.0;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = NOTES_VIEW)
	private String notes;
	
	// Holds references to earlier orders. `supercedes(Order)` matches against them by UUID.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "orders", view = RELATED_VIEW)
	private Collection<UUIDReference> supercedes = new ArrayList<>();
	
	// `OrderCompleteFormHandler` sets this to true when the completion form asks for it. It never
	// clears it.
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", searchable = true, view = RELATED_VIEW)
	@ExcludeView(values = FieldView.READ)
	private Boolean doNotSuperceed = false;
	
	// Hidden from views. Being a `HashSet`, it drops duplicate strings.
	@ObjectField(type = FieldType.TEXT, hidden = true, view = RELATED_VIEW)
	private Collection<String> references = new HashSet<>();

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	@Override
	public String getName() {
		// May be null until an order reference has been assigned.
		return getOrderReference();
	}

	public Vendor getVendor() {
		return vendor;
	}

	public void setVendor(Vendor vendor) {
		this.vendor = vendor;
	}

	public OrderState getState() {
		return state;
	}

	public void setState(OrderState state) {
		this.state = state;
	}

	public Boolean getInvoiced() {
		return invoiced;
	}

	public void setInvoiced(Boolean invoiced) {
		this.invoiced = invoiced;
	}

	public Boolean getPaid() {
		return paid;
	}

	public void setPaid(Boolean paid) {
		this.paid = paid;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Customer getReseller() {
		return reseller;
	}

	public void setReseller(Customer reseller) {
		this.reseller = reseller;
	}

	public String getCustomerReference() {
		return customerReference;
	}

	public void setCustomerReference(String customerReference) {
		this.customerReference = customerReference;
	}

	public Date getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public Collection<OrderLineItem> getItems() {
		return items;
	}

	public void setItems(Collection<OrderLineItem> items) {
		this.items = items;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public Double getSubtotal() {
		return subtotal;
	}

	public void setSubtotal(Double subtotal) {
		this.subtotal = subtotal;
	}

	public Double getTax() {
		return tax;
	}

	public void setTax(Double tax) {
		this.tax = tax;
	}

	public PaymentTerms getTerms() {
		return terms;
	}

	public void setTerms(PaymentTerms terms) {
		this.terms = terms;
	}

	public Double getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(Double taxRate) {
		this.taxRate = taxRate;
	}

	public Double getTotal() {
		return total;
	}

	public void setTotal(Double total) {
		this.total = total;
	}

	public Double getDiscount() {
		return discount;
	}

	public void setDiscount(Double discount) {
		this.discount = discount;
	}

	public String getOrderReference() {
		return orderReference;
	}

	public void setOrderReference(String orderReference) {
		this.orderReference = orderReference;
	}

	public Double getBaseValue() {
		return baseValue;
	}

	public void setBaseValue(Double baseValue) {
		this.baseValue = baseValue;
	}
	
	public Collection<UUIDReference> getSupercedes() {
		return supercedes;
	}

	public void setSupercedes(Collection<UUIDReference> supercedes) {
		this.supercedes = supercedes;
	}
	
	public Customer getChargingCustomer() {
		// For example, with reseller R and customer C this returns R; with no reseller it returns
		// C.
		return Objects.nonNull(reseller) ? reseller : customer;
	}
	
	public boolean isResellerOrder() {
		// True exactly when `getChargingCustomer` would return the reseller rather than the
		// customer.
		return Objects.nonNull(reseller);
	}

	public FileAttachment getPurchaseOrder() {
		return purchaseOrder;
	}

	public void setPurchaseOrder(FileAttachment purchaseOrder) {
		this.purchaseOrder = purchaseOrder;
	}

	public Long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(Long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public Boolean containsSubscription() {
		// Stops at the first item whose `getSubscription` is true. An empty item list returns
		// false.
		for (OrderLineItem i : getItems()) {
			if (i.getSubscription()) {
				return true;
			}
		}
		return false;
	}

	public Collection<String> getReferences() {
		return references;
	}
	
	public void setReferences(Collection<String> references) {
		this.references = references;
	}

	public String getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Boolean getDoNotSuperceed() {
		return doNotSuperceed;
	}

	public void setDoNotSuperceed(Boolean doNotSuperceed) {
		this.doNotSuperceed = doNotSuperceed;
	}

	public Date getOrderDate() {
		// For example, if `orderDate` is null and `effectiveDate` is set, the effective date is
		// returned; if both are null, null is returned.
		return Objects.nonNull(orderDate) ? orderDate : effectiveDate;
	}

	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}

	public boolean isCancelled() {
		// Only CANCELLED counts here. `isCompleted` is the broader test.
		switch(getState()) {
		case CANCELLED:
			return true;
		default:
			return false;
		}
	}

	public boolean isCompleted() {
		// Treats every terminal state as completed: cancelled and superseded orders return true as
		// well as completed ones.
		switch(getState()) {
		case CANCELLED:
		case COMPLETED:
		case SUPERCEEDED:
			return true;
		default:
			return false;
		}
	}

	public boolean isSuperceeded() {
		switch(getState()) {
		case SUPERCEEDED:
			return true;
		default:
			return false;
		}
	}

	public boolean isPending() {
		// An enum comparison, so `==` is sufficient.
		return getState()==OrderState.PENDING;
	}
	
	public boolean supercedes(Order previousOrder) {
		// `previousOrder` must be non-null, since its UUID is read for each reference. An empty
		// `supercedes` list returns false without reading it.
		for(UUIDReference ref : supercedes) {
			if(ref.getUuid().equals(previousOrder.getUuid())) {
				return true;
			}
		}
		return false;
	}

}
