/*
 * Declares a user entity with a hidden text identifier field, layered on the shared User type. It
 * is registered as a global, read-only collection served by UserService. Its table rows offer a
 * set-password action, which GoogleUserPasswordActionFilter decides when to show. Its license
 * group is free for two named products and professional for the rest.
 */
package com.elvevik.plugins.users.google;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.permissions.LicensedFeatures;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;

/**
 * Because the entity is neither creatable nor updatable here, its records come through UserService
 * rather than through object forms.
 */
@ObjectDefinition(scope = ObjectScope.GLOBAL,
		type = ObjectType.COLLECTION,
		resourceKey = GoogleUser.RESOURCE_KEY,
		creatable = false,
		updatable = false)
@ObjectServiceBean(bean = UserService.class)
@GenerateEventTemplates
@TableAction(
		bundle = "default",
		icon = "fa-key",
		resourceKey = "setPassword",
		target = TableAction.Target.ROW,
		url = "/app/ui/set-password/{uuid}",
		filter = GoogleUserPasswordActionFilter.class
)
@LicensedFeatures({
		// Both entries use the same key and the same two products, included in one entry and
		// excluded in the other, so the groups divide products between them.
		@LicensedFeature(
				value = GoogleUser.RESOURCE_KEY,
				group = FeatureGroup.FREE,
				includeProducts = { ProductService.ProductId.PASSWORD_EXPRESS_ONPREM, ProductService.ProductId.NODAL_COMMUNITY }
		),
		@LicensedFeature(
				value = GoogleUser.RESOURCE_KEY,
				group = FeatureGroup.PROFESSIONAL,
				excludeProducts = { ProductService.ProductId.PASSWORD_EXPRESS_ONPREM, ProductService.ProductId.NODAL_COMMUNITY }
		)
})
public class GoogleUser extends User {

	private static final long serialVersionUID = -1539290664493932982L;

	// Serves as the annotations' resource key and the getResourceKey result, so they match.
	public static final String RESOURCE_KEY = "googleUser";
	
	// Marked hidden, so the identifier is kept on the record but not shown as a visible field.
	@ObjectField(type = FieldType.TEXT, hidden = true)
	String userId;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	
}
