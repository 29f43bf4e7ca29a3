/*
 * A ProductGroup subtype with no fields or methods of its own; its annotation declares the key
 * genericProduct and the ProductGroup bundle.
 */
package com.elvevik.plugins.licensing.products;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.ObjectDefinition;

@ObjectDefinition(resourceKey = GenericProduct.RESOURCE_KEY, bundle = ProductGroup.RESOURCE_KEY)
@GenerateEventTemplates
public class GenericProduct extends ProductGroup {

	private static final long serialVersionUID = -7734178021816048965L;
	
	public static final String RESOURCE_KEY = "genericProduct";
}
