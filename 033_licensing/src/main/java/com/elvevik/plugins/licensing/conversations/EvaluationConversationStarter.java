/*
 * Defines a collection-type contact form starter that holds a product group reference and a flag
 * for sending an evaluation key, both edited in the "productView" view. It offers two row actions:
 * one opens the hosted form URL and one shows the embedded form code. Both are shown only where
 * EvaluationFormFilter accepts the row, and EvaluationService is bound as its object service. When
 * a form built from this starter is submitted, EvaluationServiceImpl reads product and
 * sendEvaluationKey to decide whether to issue an evaluation license.
 */
package com.elvevik.plugins.licensing.conversations;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableActions;
import com.elvevik.plugins.conversations.starters.forms.ContactFormStarter;
import com.elvevik.plugins.licensing.products.ProductGroup;

@ObjectDefinition(resourceKey = EvaluationConversationStarter.RESOURCE_KEY, bundle = EvaluationConversationStarter.RESOURCE_KEY, type = ObjectType.COLLECTION)
@ObjectViewDefinition(value = "productView", weight = 100)
@GenerateEventTemplates
@ObjectServiceBean(bean = EvaluationService.class)
@TableActions({
@TableAction(
		bundle = "conversationStarters",
		resourceKey = "gotoFormURL",
		icon = "fa-clapperboard-play",
		url = "{baseURL}/app/ui/contact-form/{uuid}",
		target = TableAction.Target.ROW,
		filter = EvaluationFormFilter.class
),
@TableAction(
		classes = { "showCode" },
		bundle = "conversationStarters",
		resourceKey = "embeddedFormCode",
		icon = "fa-code",
		url = "{baseURL}/app/ui/embedded-form/{uuid}",
		target = TableAction.Target.ROW,
		filter = EvaluationFormFilter.class
)})
public class EvaluationConversationStarter extends ContactFormStarter {
	private static final long serialVersionUID = -6218200355825315171L;
	// This one value serves as resource key, bundle name and the match value in
	// EvaluationFormFilter, so changing it changes all three together.
	public static final String RESOURCE_KEY = "evaluationStarter";

	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "productGroup", view = "productView")
	ProductGroup product;

	// The template default is true, and EvaluationServiceImpl issues a key only when this flag is
	// true.
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = "productView")
	Boolean sendEvaluationKey;

	@Override
	public String getResourceKey() {
		// Returning the shared constant is what makes EvaluationFormFilter show the form actions
		// for these rows.
		return RESOURCE_KEY;
	}

	public ProductGroup getProduct() {
		return product;
	}

	public void setProduct(ProductGroup product) {
		this.product = product;
	}

	public Boolean getSendEvaluationKey() {
		return sendEvaluationKey;
	}

	public void setSendEvaluationKey(Boolean sendEvaluationKey) {
		this.sendEvaluationKey = sendEvaluationKey;
	}

}
