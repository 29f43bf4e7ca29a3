/*
 * Plain conversation starter, not a contact form, that holds a product group reference edited in
 * "productView" and a free-text subject edited in the "conversation" view. No object service or
 * table actions are declared for it.
 */
package com.elvevik.plugins.licensing.conversations;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.plugins.conversations.starters.ConversationStarter;
import com.elvevik.plugins.licensing.products.ProductGroup;

@ObjectDefinition(resourceKey = InstanceConversationStarter.RESOURCE_KEY, bundle = InstanceConversationStarter.RESOURCE_KEY, type = ObjectType.COLLECTION)
@ObjectViewDefinition(value = "productView", weight = 100)
@GenerateEventTemplates
public class InstanceConversationStarter extends ConversationStarter {
	private static final long serialVersionUID = -6218200355825315171L;
	public static final String RESOURCE_KEY = "instanceStarter";

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "productGroup", view = "productView")
	ProductGroup product;
	
	@ObjectField(type = FieldType.TEXT, view = "conversation")
	String subject;
	
	
	@Override
	public String getResourceKey() {
		// This key differs from the evaluation starter's, so EvaluationFormFilter hides the form
		// actions on these rows.
		return RESOURCE_KEY;
	}

	public ProductGroup getProduct() {
		return product;
	}

	public void setProduct(ProductGroup product) {
		this.product = product;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	
	
}
