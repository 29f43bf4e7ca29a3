/*
 * Models a Windows directory user as a data object that extends the base user with its
 * distinguished name, alternate names, group names and password state, and marks it as supporting
 * password changes. The class annotations register it under RESOURCE_KEY through UserService, add
 * a per-row set-password action and tie it to a license feature. Field annotations place each
 * field in an OU view or a password view, or hide it, and the accessors only read and write those
 * fields.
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

/**
 * The set-password action targets a single row and puts that row's uuid into the URL: a user with
 * uuid X opens /app/ui/set-password/X.
 */
@ObjectDefinition(
                  resourceKey = WindowsUser.RESOURCE_KEY,
                         creatable =false)

@ObjectServiceBean(bean = UserService.class)
@GenerateEventTemplates
@TableAction(bundle = "default",
             resourceKey = "setPassword",
             url = "/app/ui/set-password/{uuid}",
             icon ="fa-key",
             target=TableAction.Target.ROW)
@LicensedFeatures({
	// One feature name is licensed twice: for the on-premises Password Express product it is in
	// the FREE group, and every other product needs the PROFESSIONAL group.
	@LicensedFeature(
			value = "windowsUser",
			group = FeatureGroup.FREE,
			includeProducts = {
					ProductService.ProductId.PASSWORD_EXPRESS_ONPREM
			}
	),
	@LicensedFeature(
			value = "windowsUser",
			group = FeatureGroup.PROFESSIONAL,			
			excludeProducts = {
					ProductService.ProductId.PASSWORD_EXPRESS_ONPREM
			}
	)
})
public class WindowsUser extends User implements PasswordChangeSupport {

	private static final long serialVersionUID = -6185353604182342097L;

	public static final String RESOURCE_KEY = "windowsUser";
	
	// OU_VIEW groups dn, otherName and netbiosName, while PASSWORD_VIEW groups
	// passwordChangeRequired and passwordExpiry.
	public final static String OU_VIEW = "ouView";
	public final static String PASSWORD_VIEW = "passwordView";
	

	@ObjectField(type = FieldType.TEXT, 
			readOnly = true, view = { OU_VIEW})
	String dn;
	
	// Starts false, so a user whose flag is never set reads as not needing a password change.
	@ObjectField(type = FieldType.BOOL, 
			readOnly = true, view = { PASSWORD_VIEW})
	boolean passwordChangeRequired = false;
	
	@ObjectField(type = FieldType.TEXT, 
			hidden = true)
	String importTag;
	
	@ObjectField(type = FieldType.TEXT, 
			readOnly = true, view = { OU_VIEW})
	String otherName;
	
	@ObjectField(type = FieldType.TEXT, 
			readOnly = true, view = { OU_VIEW})
	String netbiosName;
	
	@ObjectField(type = FieldType.DATE, 
			readOnly = true, view = { PASSWORD_VIEW})
	Date passwordExpiry;
	
	// setGroups stores the caller's collection itself and getGroups returns that same object, so
	// later changes to it show through this user.
	@ObjectField(type = FieldType.TEXT, 
			hidden = true)
	Collection<String> groups;

	public WindowsUser() {
	}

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
	
	// The same Date object is stored and returned, so changing it later also changes this user's
	// expiry.
	public void setPasswordExpiry(Date passwordExpiry) {
		this.passwordExpiry = passwordExpiry;
	}
	
	public Date getPasswordExpiry() {
		return passwordExpiry;
	}


	public Collection<String> getGroups() {
		return groups;
	}

	public void setGroups(Collection<String> groups) {
		this.groups = groups;
	}

}
