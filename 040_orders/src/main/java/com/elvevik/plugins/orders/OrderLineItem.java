/*
 * Defines one order line as a persisted UUID entity whose annotated fields are exposed to the
 * object template layer: code, name, quantity, description, price, a computed line total, a
 * subscription flag and a month interval. Four of these fields are the default table columns.
 */
package com.elvevik.plugins.orders;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;

import java.util.Objects;

@ObjectDefinition(
        resourceKey = "orderLine",
        type = ObjectType.OBJECT)
@TableView(defaultColumns = {"productCode", "quantity", "description", "price"})
public class OrderLineItem extends AbstractUUIDEntity {

	private static final long serialVersionUID = -8660766710553184512L;

	// Same value as the resourceKey in the class annotation; getResourceKey returns it, so code
	// and template share one key.
	public static final String RESOURCE_KEY = "orderLine";
	
	@ObjectField(type = FieldType.TEXT)
	private String productCode;
	
	@ObjectField(type = FieldType.TEXT)
	private String productName;
	
	// Boxed and may be null; nothing in this class enforces a positive quantity.
	@ObjectField(type = FieldType.LONG)
	private Long quantity;
	
	@ObjectField(type = FieldType.TEXT_AREA)
	private String description;
	
	@ObjectField(type = FieldType.DECIMAL)
	private Double price;
	
	// Read-only for the template, so users do not edit it; in this class only setLineTotal writes
	// it.
	@ObjectField(type = FieldType.DECIMAL, readOnly=true)
	private Double lineTotal;
	
	@ObjectField(type = FieldType.BOOL)
	private Boolean subscription;
	
	@ObjectField(type = FieldType.INTEGER)
	private Integer intervalMonths;
	
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
	
	public String getProductCode() {
		return productCode;
	}
	
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	
	public String getProductName() {
		return productName;
	}
	
	public void setProductName(String productName) {
		this.productName = productName;
	}
	
	public Long getQuantity() {
		return quantity;
	}
	
	public void setQuantity(Long quantity) {
		this.quantity = quantity;
	}
	
	public Double getPrice() {
		return price;
	}
	
	public void setPrice(Double price) {
		this.price = price;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLineTotal(Double lineTotal) {
		this.lineTotal = lineTotal;
		
	}

	public Double getLineTotal() {
		return lineTotal;
	}

	// An unset flag reads as false, so callers can unbox the result directly, though the stored
	// field itself may still be null.
	public Boolean getSubscription() {
		return Objects.isNull(subscription) ? Boolean.FALSE : subscription;
	}

	public void setSubscription(Boolean subscription) {
		this.subscription = subscription;
	}

	public Integer getIntervalMonths() {
		return intervalMonths;
	}

	public void setIntervalMonths(Integer intervalMonths) {
		this.intervalMonths = intervalMonths;
	}

}
