/*
 * Models a Windows directory user as an extension of the platform User, adding the distinguished
 * name, alternate names, password state and group names. The annotations let the template
 * framework build its screens: fields are split between an OU view and a password view, and import
 * data and groups are hidden. A per-row table action opens the set-password page. The type is
 * offered free for the two listed products and under the professional group for all other
 * products.
 */
package com.elvevik.plugins.windows.users;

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
import com.elvevik.api.user.PasswordChangeSupport;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;

import java.util.Collection;
import java.util.Date;

@ObjectDefinition(resourceKey = WindowsUser.RESOURCE_KEY, creatable = false)
@ObjectServiceBean(bean = UserService.class)
@GenerateEventTemplates
@TableAction(
		icon = "fa-key", 
		url = "/app/ui/set-password/{uuid}", 
		target = TableAction.Target.ROW, 
		bundle = "default",
		resourceKey = "setPassword")
@LicensedFeatures({
	// Both entries share one resource key and split it by product: FREE for the listed products,
	// PROFESSIONAL for every product outside that list.
	@LicensedFeature(value = WindowsUser.RESOURCE_KEY, 
			group = FeatureGroup.FREE, 
			includeProducts = { 
					ProductService.ProductId.PASSWORD_EXPRESS_ONPREM,
				    ProductService.ProductId.NODAL_COMMUNITY
			}),	
	@LicensedFeature(value = WindowsUser.RESOURCE_KEY, 
	group = FeatureGroup.PROFESSIONAL, 
	excludeProducts = {
			ProductService.ProductId.PASSWORD_EXPRESS_ONPREM,
		    ProductService.ProductId.NODAL_COMMUNITY
	})
})
public class WindowsUser extends User implements PasswordChangeSupport {

	// Changing this value makes previously serialized instances fail to deserialize.
	private static final long serialVersionUID = -6185353604182342097L;
	
	public static final String RESOURCE_KEY = "windowsUser";

	// The view names group fields on screen: dn, otherName and netbiosName go to the OU view, the
	// password flag and expiry to the password view.
	public static final String OU_VIEW = "ouView";
	public static final String PASSWORD_VIEW = "passwordView";

	// Read-only here; the value is shown but not edited through the form.
	@ObjectField(readOnly = true,  view = OU_VIEW, type = FieldType.TEXT)
	String dn;

	@ObjectField(readOnly = true,  view = PASSWORD_VIEW, type = FieldType.BOOL)
	boolean passwordChangeRequired;
	
	// Hidden from the form, so it is kept on the record without being displayed.
	@ObjectField(type = FieldType.TEXT, hidden = true)
	String importTag;

	@ObjectField(readOnly = true, view = OU_VIEW, type = FieldType.TEXT)
	String otherName;
	
	@ObjectField(readOnly = true, view = OU_VIEW, type = FieldType.TEXT)
	String netbiosName;
	
	@ObjectField(readOnly = true, view = PASSWORD_VIEW, type = FieldType.DATE)
	Date passwordExpiry;
	
	// Hidden text field holding the user's group names as plain strings.
	@ObjectField(type = FieldType.TEXT, hidden = true)
	Collection<String> groups;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public boolean getPasswordChangeRequired() {
		return passwordChangeRequired;
	}

	public void setPasswordChangeRequired(boolean passwordChangeRequired) {
		this.passwordChangeRequired = passwordChangeRequired;
	}

	public String getImportTag() {
		return importTag;
	}

	public void setImportTag(String importTag) {
		this.importTag = importTag;
	}

	public String getOtherName() {
		return otherName;
	}

	public void setOtherName(String otherName) {
		this.otherName = otherName;
	}

	public String getNetbiosName() {
		return netbiosName;
	}

	public void setNetbiosName(String netbiosName) {
		this.netbiosName = netbiosName;
	}

	public void setPasswordExpiry(Date passwordExpiry) {
		this.passwordExpiry = passwordExpiry;
	}

	public Date getPasswordExpiry() {
		return passwordExpiry;
	}

	// Returns the stored collection itself, so a caller that changes it changes this user's
	// groups.
	public Collection<String> getGroups() {
		return groups;
	}

	public void setGroups(Collection<String> groups) {
		this.groups = groups;
	}


}
