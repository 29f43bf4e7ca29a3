/*
 * Stores one record linking a vendor and a product group to an accounts identifier. The
 * annotations register it as a UUID-keyed object whose table lists those three fields by default.
 */
package com.elvevik.plugins.licensing.xero;

import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.plugins.licensing.products.ProductGroup;
import com.elvevik.plugins.orders.Vendor;

@ObjectDefinition(resourceKey = XeroProductAccount.RESOURCE_KEY, bundle = "xeroConfiguration")
@TableView(defaultColumns = { "vendor", "product", "accountsId" })
public class XeroProductAccount extends AbstractUUIDEntity {

	private static final long serialVersionUID = 3152880295764430593L;

	// Shared by the class annotation and getResourceKey, so both always report the same key.
	public static final String RESOURCE_KEY = "xerpProducts";
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "vendors", searchable = true)
	private Vendor vendor;
	
	// Despite the field name, this references a ProductGroup, not a single product.
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "productGroup", searchable = true)
	private ProductGroup product;
	
	// Free text with no format check here, so any string, including null, is accepted.
	@ObjectField(type = FieldType.TEXT, searchable = true)
	private String accountsId;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Vendor getVendor() {
		return vendor;
	}

	public void setVendor(Vendor vendor) {
		this.vendor = vendor;
	}

	public ProductGroup getProduct() {
		return product;
	}

	public void setProduct(ProductGroup product) {
		this.product = product;
	}

	public String getAccountsId() {
		return accountsId;
	}

	public void setAccountsId(String accountsId) {
		this.accountsId = accountsId;
	}
}
