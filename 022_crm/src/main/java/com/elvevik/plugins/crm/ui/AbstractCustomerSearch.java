/*
 * Serves as the base for customer-scoped search pages. On creation it clears a session entry and
 * redirects any user who is not a CRM user. It then loads the current CRM user's related
 * customers, which subclasses use to narrow their queries.
 */
package com.elvevik.plugins.crm.ui;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.entity.ObjectService;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.pages.objects.AbstractSearchPage;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUser;

import java.io.FileNotFoundException;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractCustomerSearch extends AbstractSearchPage {

	
	@Autowired
	protected ObjectService objectService;
	
	@Autowired
	protected PermissionService permissionService;
	
	/**
	 * Stays null until onCreate loads it, so subclasses must check for null before filtering.
	 */
	protected Collection<Customer> customers;
	
	@Override
	public void onCreate() throws FileNotFoundException {
		super.onCreate();
		
		Request.get().getSession().removeAttribute(template.getResourceKey());
		
		// The thrown redirect ends onCreate early, so customers is never set for a non-CRM user.
		if(!(getCurrentUser() instanceof CRMUser)) {
			throw new UriRedirect("/app/ui/search/users");
		}
		CRMUser crmUser = (CRMUser) getCurrentUser();

		/* Only customers related to the current CRM user are searchable */
		customers = ApplicationServiceImpl.getInstance().
				getBean(CustomerService.class).
				relatedCustomers(crmUser);
	}

	@Override
	protected String generateSearchPostURI() {
		// For example, a getUri() of "user-search" yields "/app/ui/user-search".
		return String.format("/app/ui/%s", getUri());
	}
}
