/*
 * Product group type for support offerings, stored under its own resource key, with display HTML
 * and an ordering weight edited in a separate display view; it reports itself as renewable
 * whatever is stored.
 */
package com.elvevik.plugins.licensing.products;

import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

@ObjectDefinition(resourceKey = SupportProduct.RESOURCE_KEY,
	bundle = "productGroup")
public class SupportProduct extends ProductGroup {

	private static final long serialVersionUID = -1806905705793824877L;

	/**
	 * Not one of the keys getDownloadProducts searches, so support products are left out of that
	 * list.
	 */
	public static final String RESOURCE_KEY = "supportProduct";
	
	public static final String DISPLAY_VIEW = "supportDisplayView";
	
	@ObjectField(type = FieldType.TEXT_AREA, view = DISPLAY_VIEW, renderer = FieldRenderer.HTML_EDITOR)
	String displayHtml;

	@ObjectField(type = FieldType.INTEGER, view = DISPLAY_VIEW, weight = -10)
	Integer weight;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getDisplayHtml() {
		return displayHtml;
	}

	public void setDisplayHtml(String displayHtml) {
		this.displayHtml = displayHtml;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	@Override
	public Boolean getRenewableProduct() {
		return true;
	}
	
}
