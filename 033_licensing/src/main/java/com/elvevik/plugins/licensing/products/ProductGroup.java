/*
 * The base product entity: code, vendor, description, FAQs, and quantity and pricing settings,
 * shared by the free, generic and licensed product subtypes. Class annotations declare three
 * views, a configuration entry, and a row action whose URL carries a {uuid} placeholder.
 * getRenewableProduct always returns false here, and LicensedProduct overrides it with its own
 * stored flag.
 */
package com.elvevik.plugins.licensing.products;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.ui.pages.config.ConfigurationItem;
import com.elvevik.plugins.orders.Faq;
import com.elvevik.plugins.orders.Vendor;

import java.util.Collection;

@ObjectDefinition(resourceKey = ProductGroup.RESOURCE_KEY)
@ConfigurationItem(resourceKey = ProductGroup.RESOURCE_KEY, icon = "fa-cube", path = "/app/ui/search/productGroup")
@TableView(defaultColumns = { "name", "code" })
@ObjectViews(value = { 
		@ObjectViewDefinition(value = ProductGroup.PRODUCT_VIEW, weight = 0),
		@ObjectViewDefinition(value = ProductGroup.FAQ_VIEW, weight = 3000),
		@ObjectViewDefinition(value = ProductGroup.PRICE_VIEW, weight = 5000),
	})
@GenerateEventTemplates
@TableAction(target = TableAction.Target.ROW, icon = "fa-sack-dollar", window = TableAction.Window.BLANK, resourceKey = "generateQuote", url = "/app/ui/quoteme/{uuid}", bundle = ProductGroup.RESOURCE_KEY)
public class ProductGroup extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;
	
	// Also serves as the bundle named by the subclass annotations and by OrderPageExtener's
	// dropdown and button label.
	public static final String RESOURCE_KEY = "productGroup";
	public static final String PRODUCT_VIEW = "productView";
	public static final String FAQ_VIEW = "faqView";
	// Holds the same string as Edition.PRICE_VIEW.
	public static final String PRICE_VIEW = "priceView";
	
	@ObjectField(type = FieldType.TEXT, view = PRODUCT_VIEW)
	@Validator(type = ValidationType.REGEX, value = "^[a-zA-Z0-9\\-]{3,32}$", bundle = RESOURCE_KEY, i18n = "code.invalid") 
	String code;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "vendors", view = PRODUCT_VIEW)
	@Validator(type = ValidationType.REQUIRED)
	Vendor productVendor;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = PRODUCT_VIEW)
	String description;
	
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, view = FAQ_VIEW)
	@Validator(value = "faq", type = ValidationType.RESOURCE_KEY)
	Collection<Faq> faqs;
	
	
	// The minimum, maximum and step quantities each carry their own range check: 1 to 999999, 0 to
	// 999999 and 1 to 999999, with defaults of 1, 9999 and 1. Each check looks at its own field
	// alone.
	@ObjectField(type = FieldType.INTEGER, defaultValue = "1", view = PRICE_VIEW)
	@Validator(type = ValidationType.RANGE, value = "1-999999")
	Integer minimumQuantity;
	
	@ObjectField(type = FieldType.INTEGER, defaultValue = "9999", view = PRICE_VIEW)
	@Validator(type = ValidationType.RANGE, value = "0-999999")
	Integer maximumQuantity;
	
	@ObjectField(type = FieldType.INTEGER, defaultValue = "1", view = PRICE_VIEW)
	@Validator(type = ValidationType.RANGE, value = "1-999999")
	Integer stepQuantity;
	
	// Defaults to Users through the annotation, but the field itself starts as null.
	@ObjectField(type = FieldType.TEXT, defaultValue = "Users", view = PRICE_VIEW)
	String unitDescription;
	
	// Kept as text and edited with the Java editor renderer; nothing in this class runs it.
	@ObjectField(type = FieldType.TEXT_AREA, view = PRICE_VIEW, renderer = FieldRenderer.JAVA_EDITOR)
	String calculationScript;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Vendor getProductVendor() {
		return productVendor;
	}

	public void setProductVendor(Vendor manufacturer) {
		this.productVendor = manufacturer;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCalculationScript() {
		return calculationScript;
	}

	public void setCalculationScript(String calculator) {
		this.calculationScript = calculator;
	}

	public Integer getMinimumQuantity() {
		return minimumQuantity;
	}

	public void setMinimumQuantity(Integer minimumQuantity) {
		this.minimumQuantity = minimumQuantity;
	}

	public Integer getMaximumQuantity() {
		return maximumQuantity;
	}

	public void setMaximumQuantity(Integer maximumQuantity) {
		this.maximumQuantity = maximumQuantity;
	}

	public Integer getStepQuantity() {
		return stepQuantity;
	}

	public void setStepQuantity(Integer stepQuantity) {
		this.stepQuantity = stepQuantity;
	}

	public String getUnitDescription() {
		return unitDescription;
	}

	public void setUnitDescription(String unitDescription) {
		this.unitDescription = unitDescription;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Collection<Faq> getFaqs() {
		return faqs;
	}

	public void setFaqs(Collection<Faq> faqs) {
		this.faqs = faqs;
	}

	// A constant false for plain, generic and free products; LicensedProduct overrides it to
	// return its stored flag.
	public Boolean getRenewableProduct() {
		return false;
	}

}
