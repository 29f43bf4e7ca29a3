/*
 * Creates an account-unlock authentication policy when the setup wizard finishes, but only for the
 * two Password Express product ids, then hands over to the base finish. The policy lists three
 * authentication modules, looked up by UUID, as optional, with no required modules. It applies to
 * the Everyone role with weight 0. For any other product id the switch saves nothing, and only the
 * base finish runs. The section reports itself hidden.
 */
package com.elvevik.plugins.windows;

import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.product.ProductService;
import com.elvevik.api.repository.UUIDReference;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.setup.SetupSection;
import com.elvevik.api.ui.wizards.WizardState;
import com.elvevik.plugins.windows.unlock.AccountUnlockAuthenticationPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class AccountUnlockSetupSection extends SetupSection {

	@Autowired
	private RoleService roleService;

	@Autowired
	private AuthenticationPolicyService policyService;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private ProductService productService;
	
	public AccountUnlockSetupSection() {
		super("windowsUser", "accountUnlock", 9999);
	}

	@Override
	public void finish(WizardState state) {
		
		switch(productService.getProductId()) {
		case PASSWORD_EXPRESS_CLOUD:
		case PASSWORD_EXPRESS_ONPREM:
			AccountUnlockAuthenticationPolicy policy = new AccountUnlockAuthenticationPolicy();
			policy.setName("Account Unlock Policy");
			
			var enabledModules = new ArrayList<UUIDReference>(); 
			// Each module is looked up by a fixed UUID, and the three results make up the whole
			// optional list.
			enabledModules.add(authenticationService.getAuthenticationModuleByUUID("33e5a4ac-3691-4a60-82a0-fafa2c09d417"));
			enabledModules.add(authenticationService.getAuthenticationModuleByUUID("51358173-d5cb-4d34-9f7d-2bb1d38160ae"));
			enabledModules.add(authenticationService.getAuthenticationModuleByUUID("7194cfd1-b556-4259-aeb3-ab55e69b5bae"));
			policy.setOptionalAuthenticators(enabledModules);
			policy.setRequiredAuthenticators(Collections.emptyList());
			// With the required list empty, this count of 1 is the only threshold set against the
			// three optional modules.
			policy.setOptionalRequired(1);
			policy.setRoles(Set.of(roleService.getEveryoneRole()));
			policy.setWeight(0);
			// If saving throws, the exception leaves the method before super.finish runs.
			policyService.saveOrUpdate(policy);
			break;
		default:
			break;
		}
		
		// Runs for every product id, after any policy has been saved.
		super.finish(state);
	}
	
	@Override
	public boolean isHidden() {
		// Hidden in every case, whatever the product or wizard state.
		return true;
	}
}
