/*
 * Makes sure each tenant has a system role, with a fixed UUID, that covers all users and lists the
 * windowsUser template. The role is created only when the lookup by UUID fails. Unlocking passes
 * WindowsUser instances to the Windows user database, which is fetched from the application
 * context on each call. Login thresholds are then cleared for any user passed in.
 */
package com.elvevik.plugins.windows;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.AuthenticatedService;
import com.elvevik.api.role.Role;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.user.User;
import com.elvevik.plugins.windows.users.WindowsUser;
import com.elvevik.plugins.windows.users.WindowsUserDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WinloginServiceImpl extends AuthenticatedService implements WinloginService, TenantAware {

	static Logger log = LoggerFactory.getLogger(WinloginServiceImpl.class);

	public static final String RESOURCE_BUNDLE = "WinlogonService";
	public static final String WINDOWS_ROLE_UUID = "2fd53f5d-d88c-45ce-af24-7f2d4b492629";
	
	@Autowired
	private RoleService roleService;
	
	@Autowired
	private AuthenticationService authenticationService;

	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		
		try {
			// The lookup is only an existence test. ObjectNotFoundException is the signal to
			// create the role, so running this again for a tenant that already has it changes
			// nothing.
			roleService.getRoleByUUID(WINDOWS_ROLE_UUID);
		} catch(ObjectNotFoundException e) {
			Role role = new Role();
			role.setUuid(WINDOWS_ROLE_UUID);
			role.setName("Active Directory Users");
			role.setSystem(true);
			role.setAllUsers(true);
			// Ties the role to the windowsUser template, the same id this module's setup section
			// passes to its base class.
			role.getUserTemplates().add("windowsUser");
			roleService.saveOrUpdate(role);
		}
	}

	@Override
	public void unlockAccount(User user) {
		if(user instanceof WindowsUser) {
			// Fetched from the application context at call time rather than injected as a field.
			WindowsUserDatabase db = ApplicationServiceImpl.getInstance().getBean(WindowsUserDatabase.class);
			db.unlockAccount(user);
		}
		
		// Runs whether or not the user was a WindowsUser, so non-Windows users still get
		// thresholds cleared.
		authenticationService.clearLoginThesholds();
	}
}
