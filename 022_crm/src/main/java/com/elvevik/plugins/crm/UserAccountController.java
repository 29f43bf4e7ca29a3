/*
 * Web endpoints for CRM account management and marketing subscriptions. Account creation and
 * deletion run in the caller's user context, do their privileged work inside
 * permissionService.asSystem, report outcomes as Feedback messages and always finish by throwing a
 * UriRedirect. Subscription endpoints run in the system context, clear it in finally, and answer
 * failures with HTTP 500. Unsubscribing turns off notifications on the account, removes the
 * contact through CustomerService and then saves the account.
 */
package com.elvevik.plugins.crm;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.Feedback;
import com.elvevik.api.ui.MessagePage;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.user.User;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import javax.lang.model.UnknownEntityException;

import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class UserAccountController extends AuthenticatedController implements PluginController {

	final static Logger log = LoggerFactory.getLogger(UserAccountController.class);
	
	@Autowired
	private CRMUserDatabase accountDatabase;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private TenantAwareObjectDatabase<Customer> customerDatabase;
	
	@Autowired
	private CustomerService customerService;
	
	@RequestMapping(value = "/app/api/accounts/add", method = RequestMethod.POST)
	@ResponseBody
	public void addAccount(HttpServletRequest request, @RequestParam String name, @RequestParam String email, @RequestParam String customer) throws RepositoryException, UnknownEntityException, ObjectException {
		
		setupUserContext(request);
		try {
			Customer c = null;
			try {
				// An unknown customer id leaves c null instead of failing, so the check and the
				// new account below see null.
				c = customerDatabase.get(customer, Customer.class);
			} catch (ObjectNotFoundException e) {
			}
			
			// A CRM user may only add accounts to their own customer, and a null c never equals
			// it, so an unknown id is rejected for them. Other users skip this check and may
			// create an account with any customer, including null.
			if(getCurrentUser() instanceof CRMUser && !((CRMUser)getCurrentUser()).getCustomer().equals(c))
				throw new ObjectException("customer", "invalidCustomer.text");
			
			// Copied into an effectively final variable so the lambda can capture it.
			Customer accountCustomer = c;
			// The account is written under system permissions, only after the customer check above
			// has passed.
			permissionService.asSystem(() -> {
				CRMUser user = new CRMUser();
				user.setEmail(email);
				user.setName(name);
				user.setCustomer(accountCustomer);
				accountDatabase.updateUser(user);
				Feedback.success("customer", "accountCreated.text", user.getEmail());
				return null;
			});
		} catch (Throwable e) {
			// Every failure, including the invalid-customer check, becomes an error message rather
			// than an HTTP error, and the redirect below still happens.
			Feedback.error(e.getMessage());
		}
		
		// CRM users return to their own user search page; everyone else goes to the general users
		// search.
		if(getCurrentUser() instanceof CRMUser) {
			throw new UriRedirect("/app/ui/user-search");
		}
		
		throw new UriRedirect("/app/ui/search/users");
	}
	
	@RequestMapping(value = "/app/api/marketing/unsubscribe/{uuid}", method = RequestMethod.GET)
	@ResponseStatus(value = HttpStatus.OK)
	public void unsubscribeUUID(HttpServletRequest request, @PathVariable String uuid) throws RepositoryException, UnknownEntityException, ObjectException, IOException {
		
		// The system context is used and the request is not read, so the route works without a
		// login.
		setupSystemContext();
		try {
			
			// A user that is not a CRMUser fails the cast with ClassCastException, which the catch
			// turns into a 500.
			CRMUser user = (CRMUser) accountDatabase.getUserByUUID(uuid);
			user.setSendNotifications(false);
			// The remote unsubscribe runs before the account is saved, so if it throws, the
			// sendNotifications change is not persisted.
			customerService.unsubscribe(user);
			accountDatabase.updateUser(user);
			
		}
		catch(Throwable e) {
			log.error("Failed to register email address", e);
			// Sends a 500 and returns early, skipping the message-page redirect; the finally block
			// still clears the context.
			Request.response().sendError(500);
			return;
		}
		finally  {
			clearUserContext();
		}
		
		// On success the redirect to a message page is raised as an exception, after finally has
		// cleared the context.
		throw new PageRedirect(new MessagePage("crmUsers", "unsubscribed.title", "unsubscribe.message", "fa-envelope", "/app/ui/"));
	}
	
	@RequestMapping(value = "/app/api/accounts/unsubscribe/{emailAddress}", method = RequestMethod.GET)
	@ResponseStatus(value = HttpStatus.OK)
	public void unsubscribeEmail(HttpServletRequest request, @PathVariable String emailAddress) throws RepositoryException, UnknownEntityException, ObjectException, IOException {
		
		setupSystemContext();
		try {
			
			// Same flow as unsubscribeUUID, except that the account is found by email address.
			CRMUser user = (CRMUser) accountDatabase.findUser(emailAddress);
			user.setSendNotifications(false);
			customerService.unsubscribe(user);
			accountDatabase.updateUser(user);
			
		}
		catch(Throwable e) {
			log.error("Failed to unregister email address", e);
			Request.response().sendError(500);
			return;
		}
		finally  {
			clearUserContext();
		}
		
		throw new PageRedirect(new MessagePage("crmUsers", "unsubscribed.title", "unsubscribe.message", "fa-envelope", "/app/ui/"));
		
	}
	

	@RequestMapping(value = "/app/api/marketing/subscribe/{emailAddress}", method = RequestMethod.GET)
	@ResponseStatus(value = HttpStatus.OK)
	public void subscribe(HttpServletRequest request, @PathVariable String emailAddress) throws RepositoryException, UnknownEntityException, ObjectException, IOException {
		
		setupSystemContext();
		try {
			// Only adds the contact upstream and reads or changes no account; on success the
			// response is the empty 200 set by ResponseStatus.
			customerService.registerMailingList(emailAddress);
		}
		catch(Throwable e) {
			log.error("Failed to register email address", e);
			Request.response().sendError(500);
			return;
		}
		finally  {
			clearUserContext();
		}
	}
	
	@RequestMapping(value = "/app/api/accounts/delete/{uuid}", method = RequestMethod.DELETE)
	@ResponseBody
	public void deleteAccount(HttpServletRequest request, @PathVariable String uuid) throws RepositoryException, UnknownEntityException, ObjectException {
		
		setupUserContext(request);
		try {
			
			// Deletion requires a CRM user; anyone else gets an error message followed by the
			// redirect.
			if(!(getCurrentUser() instanceof CRMUser))
				Feedback.error("customer", "requiredCustomerAccount.text");
			else {
				
				CRMUser currentUser = (CRMUser) getCurrentUser();
				
				permissionService.asSystem(() -> {
					
					User user = accountDatabase.getUserByUUID(uuid);
					// A null result or a user that is not a CRMUser produces no feedback at all.
					if(user instanceof CRMUser toDelete) {
						
						// The checks run in order: not self, same customer, then at least two
						// accounts on that customer. A countAccounts of 1 blocks the delete, so
						// this endpoint never removes a customer's last account.
						if(currentUser.equals(toDelete)) {
							Feedback.error("customer", "cannotDeleteSelf.text");
							return null;
						}
	
						if(!toDelete.getCustomer().equals(currentUser.getCustomer())) {
							Feedback.error("customer", "cannotDeleteDifferentCustomer.text");
							return null;
						}
						
						if(accountDatabase.countAccounts(toDelete.getCustomer()) < 2) {
							Feedback.error("customer", "cannotDeleteLastAccount.text");
							return null;
						}
						
						accountDatabase.deleteUser(toDelete);
						
						Feedback.success("customer", "accountDeleted.text", toDelete.getEmail());
					
						}
					return null;
				});
			}
		}
		catch(Throwable e) {
			// Errors, including any thrown inside the system block, become feedback, and the
			// redirect still follows.
			Feedback.error(e.getMessage());
		}
		
		throw new UriRedirect("/app/ui/customer-search/crmUsers");
	}
	
	
}
