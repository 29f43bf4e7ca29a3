/*
 * Runs at application startup for the SSH team cloud product. It enables four subscription menus
 * and the user search page, installs the rule that decides whether a subscription counts as
 * active, and registers a check before each user is created. Both rules compare the user count
 * against the subscription quantity plus one extra user, reading the services on every call.
 */
package com.elvevik.plugins.sshteam.cloud;

import com.elvevik.api.app.ApplicationService;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.events.EventService;
import com.elvevik.api.repository.RepositoryException;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;
import com.elvevik.plugins.features.SubscriptionMenuExtender;
import com.elvevik.plugins.features.SubscriptionPageExtender;
import com.elvevik.plugins.subscriptions.ActiveSubscription;
import com.elvevik.plugins.subscriptions.ActiveSubscriptionProcessor;
import com.elvevik.plugins.subscriptions.ActiveSubscriptionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "elvevik.product", havingValue = "SSH_TEAM_CLOUD")
public class SSHTeamServiceImpl  implements SSHTeamService, StartupAware {

    @Autowired
    private ApplicationService applicationService; 
    
    @Autowired
    private ActiveSubscriptionService subscriptionService;
    
    @Autowired
    private UserService userService;
    
    @Autowired
    private EventService eventService;
    
    @Autowired
    private TenantService tenantService;

    
    
    public void onApplicationStartup() {
    	
    	
    	
    	SubscriptionMenuExtender ext = applicationService.getBean(SubscriptionMenuExtender.class);
    	ext.allowMenu("a6355638-3ff9-4213-81e4-d193282d84bf");
    	ext.allowMenu("941c5f66-6095-42b6-bba4-6f9e3a5e2ef1");
    	ext.allowMenu("1ec79cb8-fc68-465c-b447-c6eca31ea2e8");
    	ext.allowMenu("c8d39ed7-9f9d-484b-8305-04d1743d47ab");
    	
    	SubscriptionPageExtender pe = applicationService.getBean(SubscriptionPageExtender.class);
    	pe.allowPage("search/users");
    	
    	
    	subscriptionService.setProcessor(new ActiveSubscriptionProcessor() {
			
			@Override
			public boolean hasActiveSubscription() {
				ActiveSubscription subs = subscriptionService.getActiveSubscription();
				if(subs.getQuantity() > 0) {
					if(subscriptionService.isActive(subs)) {
						// With a positive quantity, the subscription must be active and the users
						// must not exceed quantity plus one. For example, quantity 5 allows 6
						// users.
						return userService.countUsers() <= subs.getQuantity() + 1;
					} else { 
						return false;
					}
				} else {
					// Without a quantity, an active subscription is enough; otherwise access holds
					// only while users number at most the free count, which is one.
					return subscriptionService.isActive(subs) || userService.countUsers() <= getFreeAccounts();
				}
			}
		});
		
		eventService.creating(User.class, evt -> {
			// The system tenant is exempt from these checks. For other tenants, an inactive
			// subscription makes creation fail with this exception.
			if(!tenantService.getCurrentTenant().isSystem()) {
				ActiveSubscription subs = subscriptionService.getActiveSubscription();
				if(!subscriptionService.isActive(subs)) {
					throw new RepositoryException("You must start a subscription to create new users!");
				} else {
					if(subs.getQuantity() > 0) {
						// The count is taken before the new user is added, so with quantity 5,
						// creation fails once 6 users exist. A quantity of zero or less sets no
						// limit.
						if(userService.countUsers() >= subs.getQuantity() + getFreeAccounts()) {
							throw new RepositoryException("You cannot create a user because you have reached the limit of subscribed users!");
						}
					}
				}
			}
		});
    }
    
    /**
     * Free allowance used by the rule for subscriptions without a quantity and by the creation
     * limit.
     */
    private Long getFreeAccounts() {
    	return 1L;
    }
}
