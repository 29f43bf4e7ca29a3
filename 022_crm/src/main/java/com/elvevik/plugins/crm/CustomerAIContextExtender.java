/*
 * Extension point through which plugins supply AI context about a customer for the current user.
 */
package com.elvevik.plugins.crm;

import com.elvevik.api.user.User;
import com.elvevik.plugins.ai.AIContext;

import org.pf4j.ExtensionPoint;

public interface CustomerAIContextExtender extends ExtensionPoint {

	AIContext getCustomerContext(Customer customer, User currentUser);
}
