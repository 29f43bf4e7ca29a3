/*
 * Shows the delete-account row action only when the signed-in user is a CRM account and the row is
 * some other account, so the action never appears on a user's own row.
 */
package com.elvevik.plugins.crm.accounts;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.template.ActionFilter;

import org.springframework.beans.factory.annotation.Autowired;

public class DeleteAccountAction implements ActionFilter {

	@Autowired
	private PermissionService permissionService;
	
	@Override
	public boolean showAction(AbstractObject object) {
		return permissionService.getCurrentUser() instanceof CRMUser
				&& !permissionService.getCurrentUser().getUuid().equals(object.getUuid());
	}

}
