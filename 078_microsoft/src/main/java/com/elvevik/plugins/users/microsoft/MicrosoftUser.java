/*
 * Declares a global user type whose records extend User and are served by the UserService bean.
 * Creation and update are switched off in the object definition, and event templates are generated
 * for the type. A row-level set-password table action opens a URL filled with the row's uuid, with
 * MicrosoftUserPasswordActionFilter given as its filter. Two licensing entries put the type in the
 * free group for two named products and in the professional group for all other products.
 */
package com.elvevik.plugins.users.microsoft;

import java.io.Serial;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.permissions.LicensedFeatures;
import com.elvevik.api.product.ProductService.ProductId;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TableAction.Target;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;

@ObjectDefinition(resourceKey = MicrosoftUser.RESOURCE_KEY, scope = ObjectScope.GLOBAL, type = ObjectType.COLLECTION, creatable = false, updatable = false)
@ObjectServiceBean(bean = UserService.class)
@GenerateEventTemplates
@TableAction(
	resourceKey = "setPassword", 
	target = Target.ROW, 
	icon = "fa-key", 
	bundle = "default",
	filter = MicrosoftUserPasswordActionFilter.class,
	url = "/app/ui/set-password/{uuid}")
@LicensedFeatures({
	// Both entries use the same product list, once as an include and once as an exclude, so each
	// product matches exactly one of the two groups.
	@LicensedFeature(
			value = MicrosoftUser.RESOURCE_KEY, 
			group = FeatureGroup.FREE, 
			includeProducts = {ProductId.PASSWORD_EXPRESS_ONPREM, ProductId.NODAL_COMMUNITY }),
	@LicensedFeature(
			value = MicrosoftUser.RESOURCE_KEY, 
			group = FeatureGroup.PROFESSIONAL,
			excludeProducts = {ProductId.PASSWORD_EXPRESS_ONPREM, ProductId.NODAL_COMMUNITY })
})
public class MicrosoftUser extends User {

	@Serial
	private static final long serialVersionUID = -1539290664493932982L;

	public static final String RESOURCE_KEY = "microsoftUser";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	// Hidden from the rendered field set, this holds an identifier kept apart from the inherited
	// User fields and exposed through the accessors below.
	@ObjectField(type = FieldType.TEXT, hidden = true)
	String userId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
