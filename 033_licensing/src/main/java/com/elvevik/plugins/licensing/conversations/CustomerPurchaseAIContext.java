/*
 * Builds a plain-text briefing about the customer behind an AI conversation, and registers four
 * callable functions that let the assistant change that customer's name, billing address and user
 * list. getCustomerContext first declares the function schemas and maps each function name to a
 * local handler. Each handler is wrapped by forCustomer, which rejects any call whose uuid is not
 * the conversation's customer. The handlers are registered only when a customer was passed in. The
 * method then resolves a customer, falling back to an email-domain search, and appends guidance
 * text, users, notes, reseller and direct purchases (through printOrder) and renewal orders.
 * Handlers report outcomes as maps with success and message keys, and any Throwable in context
 * building yields a fixed fallback context.
 */
package com.elvevik.plugins.licensing.conversations;

import com.google.common.collect.ImmutableMap;
import com.elvevik.api.app.App;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ai.AIContext;
import com.elvevik.plugins.ai.AIFunction;
import com.elvevik.plugins.ai.AISchema;
import com.elvevik.plugins.ai.AISchemaType;
import com.elvevik.plugins.ai.AIService;
import com.elvevik.plugins.ai.AITool;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerAIContextExtender;
import com.elvevik.plugins.crm.CustomerAddress;
import com.elvevik.plugins.crm.CustomerAddressType;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUser;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.licensing.License;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.utils.Utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Marked as a plugin extension so it can be picked up as one of the CustomerAIContextExtender
 * implementations.
 */
@Extension
public class CustomerPurchaseAIContext implements CustomerAIContextExtender {

	static Logger log = LoggerFactory.getLogger(CustomerPurchaseAIContext.class);
	
	/**
	 * Supplies the latest license per item for a customer and the licenses belonging to a given
	 * order, both used while printing purchases.
	 */
	@Autowired
	private LicenseService licenseService;
	
	@AutowiredExtension
	private OrderService orderService;

	@AutowiredExtension
	private AIService aiService; 
	
	@AutowiredExtension
	private CRMUserDatabase crmUserDatabase;
	
	@AutowiredExtension
	private CustomerService customerService;

	/**
	 * Looks up CustomerService through App.bean on every call, so these static entry points need
	 * no injected instance of this class.
	 */
	public static void updateCustomerName(String uuid, String customerName) {
		App.bean(CustomerService.class).updateCustomerName(uuid, customerName);
	}

	public static void updateCustomerAddress(String uuid, String line1, String line2, String line3, String zip, String country) {
		App.bean(CustomerService.class).updateCustomerAddress(uuid, line1, line2, line3, zip, country);
	}
	
	/**
	 * The customer may be null. In that case the user must be non-null, because its email drives
	 * the fallback lookup; otherwise the user is not read.
	 */
	@Override
	public AIContext getCustomerContext(Customer customer, User user) {

		try {

			// None of the six string properties is marked required, so updateAddress may receive
			// nulls for any of them and passes them straight to the address setters.
			var updateCustomerAddress = AIFunction.builder()
									.name("updateCustomerAddress")
									.description("Updates a customer's physical address")
									.parameters(AISchema.builder().type(AISchemaType.OBJECT)
												.properties(ImmutableMap.<String,AISchema>builder()
														.put("uuid", AISchema.builder().type(AISchemaType.STRING).build())
														.put("line1", AISchema.builder().type(AISchemaType.STRING).build())
														.put("line2", AISchema.builder().type(AISchemaType.STRING).build())
														.put("line3", AISchema.builder().type(AISchemaType.STRING).build())
														.put("zip", AISchema.builder().type(AISchemaType.STRING).build())
														.put("country", AISchema.builder().type(AISchemaType.STRING).build())														
														.build())															
					.build()).build();

			// The property is called name, and updateCustomerName reads exactly that key, so the
			// two must stay in step.
			var updateCustomerName = AIFunction.builder()
					.name("updateCustomerName")
					.description("Updates a customer's name")
					.parameters(AISchema.builder().type(AISchemaType.OBJECT)
								.properties(ImmutableMap.of("uuid", AISchema.builder().type(AISchemaType.STRING).build(),
															"name", AISchema.builder().type(AISchemaType.STRING).build()
								))				
			.build()).build();

			// Add and remove share one schema shape. addUserToAccount stores both name and
			// emailAddress, while removal matches on emailAddress alone.
			var addUserToCustomerAccount = AIFunction.builder()
					.name("addUserToCustomerAccount")
					.description("Adds a user to a customer account.")
					.parameters(AISchema.builder().type(AISchemaType.OBJECT)
								.properties(ImmutableMap.of("uuid", AISchema.builder().type(AISchemaType.STRING).build(),
															"name", AISchema.builder().type(AISchemaType.STRING).build(),
															"emailAddress", AISchema.builder().type(AISchemaType.STRING).build()
								))				
			.build()).build();
			
			var removeUserFromCustomerAccount = AIFunction.builder()
					.name("removeUserFromCustomerAccount")
					.description("Remove a user from a customer account.")
					.parameters(AISchema.builder().type(AISchemaType.OBJECT)
								.properties(ImmutableMap.of("uuid", AISchema.builder().type(AISchemaType.STRING).build(),
															"name", AISchema.builder().type(AISchemaType.STRING).build(),
															"emailAddress", AISchema.builder().type(AISchemaType.STRING).build()
								))				
			.build()).build();
			
			// Holds the customer as passed in, before the domain lookup below may reassign
			// customer. The lambdas can only capture an effectively final local, and the guard is
			// therefore tied to the conversation's own customer, never to a domain match.
			final var conversationCustomer = customer;
			// All four function definitions are bundled into a single tool.
			var tools = List.of(AITool.of(updateCustomerAddress, updateCustomerName, addUserToCustomerAccount, removeUserFromCustomerAccount));
			// Keys must equal the AIFunction names above so that a call from the assistant reaches
			// the matching handler. Each handler runs forCustomer before doing anything.
			var localFunctions = Map.<String, Function<Map<String,Object>, Object>>of(
					"updateCustomerAddress", args -> forCustomer(conversationCustomer, args, a -> updateAddress(a)),			
					"updateCustomerName", args -> forCustomer(conversationCustomer, args, a -> updateCustomerName(a)),			
					"addUserToCustomerAccount", args -> forCustomer(conversationCustomer, args, a -> addUserToAccount(a)),
					"removeUserFromCustomerAccount", args -> forCustomer(conversationCustomer, args, a -> removeUserFromAccount(a))
			);				
			
			// forCustomer dereferences the customer, so the functions are registered only when one
			// was supplied. A customer found only by email domain gives the assistant no editing
			// functions.
			if(Objects.nonNull(conversationCustomer))
				aiService.addAutomaticFunctions(tools, localFunctions);			

			// Everything is appended in reading order. The final string is the whole document the
			// assistant sees.
			var b = new StringBuffer();
			
			b.append("This document provides more context on the customer that started this conversation.");
			b.append(System.lineSeparator());
			b.append(System.lineSeparator());
			
			// Recorded before the fallback lookup overwrites customer. It chooses between the
			// full-access guidance and the restricted, domain-matched guidance.
			var hasCustomer = Objects.nonNull(customer);
			
			// The lookup uses the user's whole email address and yields null when nothing matches.
			if(Objects.isNull(customer))
				customer = findCustomerByEmail(user.getEmail());	
			
				
			
			// When no customer is found, only these instructions are emitted: no UUID, users,
			// notes, purchases or renewals follow.
			if(Objects.isNull(customer)) {
				b.append("""
						The customer account could not be located based on the user email address.
												
						Before you can proceed to provide support or sales assistance, the user needs to
						be allocated to a customer account, or have an account created for them.
						
						You should ask the user to confirm the name of the company they work for, or are
						contacting us on behalf of, so that you can search for an account to assign them
						or create an account.
						
						This requirement superceeds any other knowledge or request. All conversations
						should be assigned to a customer account prior to further action.
						
						Once the company name has been established or provided, you should respond with a
						thank you and that you will pass on the request to one of our agents for response.
						
						""");
			}
			else {	
				// Full-access guidance applies only when the conversation already carried the
				// customer. It matches the handlers registered above.
				if(hasCustomer) {
					b.append("""
							The customer account was located and the user is assosicated with the customer account.
							The user has full access to the account details, licenses, quotes or invoices.
							
							If the user is requesting to add another user to the account, they need to provide the users name and their
							email address. If this information is not available, respond asking for them to state the name and email address
							of the user. If the information is availble in the request, or the user subsequently responds with the information
							you can add them to the account by calling the function addUserToCustomerAccount with the customers UUID and the users
							name and email address.
							
							If the user is requesting a user be removed, and they have confirmed the email address of that user, you can remove
							them from the account by calling the function removeUserFromCustomerAccount with the customers UUID and the users email
							address.
							
							If the user is requesting that they themselves be removed from the account, you can only remove them from the account
							as long as there are other users still assosicated with the account. In this case you can remove them by
							calling the function removeUserFromCustomerAccount with the customers UUID and the users email address.
							
							If the user is requesting that they themselves be removed and there are no other users are assosicated with the account,
							and the customer has active paid-for licenses on the account, you should respond asking the user for the details
							of a user to replace them on the account. If the user subsequently provides the name and email address of a new user
							you may add them to the account by calling the function addUserToCustomerAccount with the customers UUID and the users
							name and email address, and then remove the original user as described above.
							
							Users may request that the company name or address details be updated on the account. You can update the company name
							by calling the function updateCustomerName with the customers UUID and the new company name. You can update the address
							by calling the function updateCustomerAddress with the customers UUID and the address details. At a minimum you must
							provide the first line, a zip/postcode and a 2 character country code. You may include additional lines for the address
							if you have them, but they are not required. You can inform the user that any invoice or quote will automatically
							be updated to reflect the changes, and provide them with the URL to download the quote/invoice.
							""");
				}
				else {
					// Reached when the customer came from the domain search. The text limits what
					// may be shared and relies on an agent for account changes.
					b.append("""
						The customer account was not able to be located based on the user email address, but was
						found by searching for similar customers based on their email domain.
					
						It is likely that the user is contacting us regarding this account and or any purchases made, however
						access to the account details should be restricted.
						
						If the user is requesting a copy of an invoice or quote, you can provide this by sharing the link to the
						invoice or quote which can be found in the order details.
						
						If the user is requesting a copy of their license or is asking to be assosiated with the account,
						you should responsed stating that you have not been able to verify they are associated with
						the account. To verify they are associated with the account, you can ask them to confirm the name or email address of any of
						the users that are currently listed on the account, for example, a previous employee that has now left
						the organization or moved on to another department. If they provide this information in a subsequent
						message that you process you should respond with a thank you and that you will pass on the request to one
						of our agents to add them to the account.
						""");
				}
				
				// The assistant passes this exact string back as uuid. forCustomer compares it
				// with Objects.equals, so any variation is rejected.
				b.append("The customers UUID is ");
				b.append(customer.getUuid());
				b.append(System.lineSeparator());
				
				// Lists every user attached to the account. The guidance above uses this list to
				// decide whether self-removal is allowed.
				for(var u : crmUserDatabase.getAccounts(customer)) {
					b.append("The user ");
					b.append(u.getName());
					b.append(" with email address ");
					b.append(u.getEmail());
					b.append(" is associated with this customer account.");
					b.append(System.lineSeparator());
				}
				
				if(StringUtils.isNotBlank(customer.getNotes())) {
					b.append("Notes");
					b.append(System.lineSeparator());
					b.append("---------");
					b.append(System.lineSeparator());
					b.append(customer.getNotes());
					b.append(System.lineSeparator());
					b.append(System.lineSeparator());
				}

				// A non-empty result marks this customer as a reseller and adds the reseller
				// section. An empty list skips the section.
				var resellerOrders = orderService.getResellerOrders(customer);
				
				if(!resellerOrders.isEmpty()) {
					
					b.append("This is a reseller that sells our products to other customers.");
					b.append(System.lineSeparator());
					b.append(System.lineSeparator());
					b.append("""
									The reseller has purchased the products and services listed below on behalf of other customers.
							
									Included in the order details is a link to their current license(s). You may provide this link
									to the reseller in the case they are asking for a copy of their latest license.
								""");
					b.append(System.lineSeparator());
					b.append(System.lineSeparator());
					b.append("Reseller Purchases");
					b.append(System.lineSeparator());
					b.append("---------");
					b.append(System.lineSeparator());
					
					
					// Superseded or uncompleted reseller orders are skipped. Passing true makes
					// printOrder name the end customer the order was bought for.
					for(var order : resellerOrders) {
						if(!order.isSuperceeded() && order.isCompleted())
							printOrder(order, b, true, licenseService.getLicensesForOrder(order));
					}
				}
				
				
				 // The map's key supplies the name printed for evaluations, and each value is the
				 // latest license for that key.
				 var tmp = licenseService.getLatestLicenses(customer);
				if(tmp.size() > 0) {

					b.append("Direct Purchases");
					b.append(System.lineSeparator());
					b.append("---------");
					b.append(System.lineSeparator());
					b.append("""
							The customer has purchased the products and services listed below. Included in the order details
							is a link to their current license(s). You may provide this link to the customer in the case
							they are asking for a copy of their latest license, or they are raising a support issue relating
							to licensing, for example, if they have reported getting the error "Your license is invalid" or
							"Your subscription has expired" when attempting to use their license.
							""");
					b.append(System.lineSeparator());
					b.append(System.lineSeparator());
					
					for(var e : tmp.entrySet()) {
						var lic = e.getValue();
						// An evaluation license gets one line only. A paid license with an order
						// gets the full order printout. A paid license without an order adds
						// nothing.
						if(lic.getEvaluation()) {
							b.append("The customer is evaluating the purchase of ");
							b.append(e.getKey().getName());
							b.append(".");
							b.append(System.lineSeparator());
							b.append(System.lineSeparator());
						}
						else {
							if(Objects.nonNull(lic.getOrder())) {
								// The order is re-read by UUID and printed with all of its
								// licenses. If two entries point to the same order, that order is
								// printed once for each entry.
								var order = orderService.getObjectByUUID(lic.getOrder().getUuid());
								printOrder(order, b, false, licenseService.getLicensesForOrder(order));
							}
						}
					}
				}
				else {
					// Written only when the latest-licenses map is empty.
					b.append("The customer does not have any license or service at the current time.");
				}
				
				
				b.append(System.lineSeparator());
				// A blank line is appended first so this section is separated from the purchase
				// text above, whichever branch produced it.
				var orders = orderService.getRenewalOrders(customer);
				if(!orders.isEmpty()) {
					b.append("Renewal Orders");
					b.append(System.lineSeparator());
					b.append("---------");
					b.append(System.lineSeparator());
					b.append("""
							The customers active renewal orders are listed below. You may share the link(s) with them
							stating that purchase can be made online using the link, or if they need a PDF they
							can also download it from the same link.
							""");
					b.append(System.lineSeparator());
					for(var order : orders) {
						// An order is kept when it is not a reseller order, or when this customer
						// is its reseller. A reseller order seen from the end customer's side is
						// left out, so the renewal link goes only to the reseller.
						if((order.isResellerOrder() && customer.equals(order.getReseller())) || (!order.isResellerOrder())) {		
							b.append("Renewal ");
							b.append(order.getName());
							
							if(order.isResellerOrder()) {
								b.append(" for customer ");
								b.append(order.getCustomer().getName());
							}
							// This splits by effective date. A future date reads as due. A date
							// within the last thirty days can still be bought: an order effective
							// 10 days ago is not after now but is after thirtyDaysAgo. One
							// effective 45 days ago falls through to expired.
							if(order.getEffectiveDate().after(Utils.now())) {
								b.append(" is due on ");
								b.append(Utils.formatISODate(order.getEffectiveDate()));
							}
							else if(order.getEffectiveDate().after(Utils.thirtyDaysAgo())) {
								b.append(" has past the renewal date of ");
								b.append(Utils.formatISODate(order.getEffectiveDate()));
								b.append(" but can still be purchased.");
							}
							else {
								b.append(" has now expired and needs to be requoted.");
							}
							
							b.append(System.lineSeparator());
							for(var item : order.getItems()) {
								b.append(item.getProductName());
								b.append(" x ");
								b.append(item.getQuantity());
								b.append(System.lineSeparator());
								b.append(item.getDescription());
								b.append(System.lineSeparator());
							}
							
							b.append(System.lineSeparator());
							// The checkout link is formed by appending the order UUID to a fixed
							// store path.
							b.append("The link for this order is https://store.shop.example/app/ui/checkout-review/");
							b.append(order.getUuid());
							b.append(System.lineSeparator());
							
							b.append("--------------------------");
							b.append(System.lineSeparator());
							b.append(System.lineSeparator());
						}
					}
				}
			}
			
			log.info("REMOVEME: Generated customer context for AI");
			log.info(b.toString());
			
			// Returned as temporary plain-text context rather than a persistent one.
			return AIContext.temporary(b.toString(), "text/plain");

		} catch(Throwable e) {
			// Catching Throwable means any failure, even an Error, still hands the assistant a
			// fixed fallback message instead of propagating.
			log.error("Failed to create customer context for AI", e);
			return AIContext.temporary("No customer context could be found", "text/plain");
		}
	}

	/**
	 * Returns the customer of the first domain-matched user that has one. No match, or an
	 * ObjectNotFoundException from the search, gives null, which triggers the "could not be
	 * located" guidance.
	 */
	private Customer findCustomerByEmail(String email) {
		try {
			for(var user : crmUserDatabase.searchUsersByDomain(email)) {
				if(Objects.nonNull(user.getCustomer())) {
					return user.getCustomer();
				}
			}
		} catch (ObjectNotFoundException e) {
			// Noop
		}
		return null;
	}

	/**
	 * Objects.equals treats a missing uuid as a mismatch. For example, with a conversation
	 * customer whose UUID is A and an argument of B, fn is never called and the failure map echoes
	 * B. A missing uuid is echoed as the string "null".
	 */
	private Object forCustomer(Customer customer, Map<String, Object> args, Function<Map<String,Object>, Object> fn) {
		if(!Objects.equals(customer.getUuid(), args.get("uuid")))
			return Map.of("success", false,
					"message", "Changes can only be made to the customer account associated with this conversation",
					"uuid", String.valueOf(args.get("uuid")));
		return fn.apply(args);
	}

	/**
	 * Loads the customer by uuid, then scans its accounts for a case-insensitive email match that
	 * also points back to this customer. The only remaining user is never removed: with two users
	 * one can go, with one the call is refused. emailAddress and uuid are used as Map.of values,
	 * which rejects nulls, so every value placed in these maps must be non-null.
	 */
	private Object removeUserFromAccount(Map<String, Object> args) {
		var uuid = (String)args.get("uuid");
		var name = (String)args.get("name");
		var emailAddress = (String)args.get("emailAddress");
		
		try {
			var customer = customerService.getObjectByUUID(uuid);
			
			try {
				for(var user : crmUserDatabase.getAccounts(customer)) {
					// A null emailAddress never matches, because equalsIgnoreCase returns false
					// for null. A stored user with a null email throws inside this loop, and the
					// general Exception branch turns that into the error map.
					if(user.getEmail().equalsIgnoreCase(emailAddress) && customer.equals(user.getCustomer())) {
						
						/* Ensure the user is not the only account on the customer */
						if(crmUserDatabase.getAccounts(customer).size() == 1)
							return Map.of("success", false, 
									"message", "You cannot remove the only user from the account. Please add another user to the account before attempting to remove this user.",
									"emailAddress", emailAddress, "uuid", uuid);
						
						// The user record is kept and only detached from the customer, then saved,
						// so it can later be attached to another account.
						user.setCustomer(null);
						crmUserDatabase.updateUser(user);
						
						return Map.of("success", true, 
								"message", "User removed from account successfully",	
								"emailAddress", emailAddress, "changes", args);
					}
				}
				/* We fell through without finding the user */ 	
				return Map.of("success", false, 
						"message", "User not found with provided email address on this account",
						"emailAddress", emailAddress, "uuid", uuid);
			} catch (ObjectNotFoundException e) {
				// Handles an ObjectNotFoundException thrown while listing or updating accounts,
				// and reports it the same way as an email that was not found.
				return Map.of("success", false, 
						"message", "User not found with provided email address on this account",	
						"emailAddress", emailAddress, "uuid", uuid);
			}
		} catch (ObjectNotFoundException e) {
			// Customer lookup failures are reported separately from user lookup failures, so the
			// assistant can tell a bad UUID from a bad email.
			return Map.of("success", false, "message", "Customer not found with provided UUID", "uuid", uuid);
		} catch (Exception e) {
			log.error("Error removing user from customer account", e);
			return Map.of("success", false, 
						"message", "An error occurred while attempting to remove the user from the account",	
						"uuid", uuid, "emailAddress", emailAddress);
		}
	}
	
	/**
	 * Creates a user when findUser returns null. Otherwise it reuses the existing user,
	 * overwriting its name and reattaching it to this customer. A user already attached to a
	 * different customer is refused. If findUser throws ObjectNotFoundException instead of
	 * returning null, no user is created and the not-found map is returned.
	 */
	private Object addUserToAccount(Map<String, Object> args) {
		var uuid = (String)args.get("uuid");
		var name = (String)args.get("name");
		var emailAddress = (String)args.get("emailAddress");
		
		try {
			var customer = customerService.getObjectByUUID(uuid);
			
			try {
				// The result is cast to CRMUser, so the database must return that type for both
				// the setters and updateUser below.
				var user = (CRMUser) crmUserDatabase.findUser(emailAddress); 
				if(Objects.isNull(user))
					user = new CRMUser();
				// Re-adding a user who already belongs to this same customer passes this check and
				// simply refreshes the user's name and email.
				if(Objects.nonNull(user.getCustomer()) && !customer.equals(user.getCustomer()))
					return Map.of("success", false, 
							"message", "User is associated with another customer account",	
							"emailAddress", emailAddress, "uuid", uuid);
				user.setName(name);
				user.setEmail(emailAddress);
				user.setCustomer(customer);
				crmUserDatabase.updateUser(user);
				return Map.of("success", true, 
								"message", "User added to the account successfully",
								"emailAddress", emailAddress, "changes", args);
			} catch (ObjectNotFoundException e) {
				return Map.of("success", false, 
						"message", "User not found with provided email address on this account",	
						"emailAddress", emailAddress, "uuid", uuid);
			}
		} catch (ObjectNotFoundException e) {
			return Map.of("success", false, "message", "Customer not found with provided UUID", "uuid", uuid);
		} catch (Exception e) {
			log.error("Error adding user to customer account", e);
			return Map.of("success", false, 
						"message", "An error occurred while attempting to remove the user from the account",	
						"uuid", uuid, "emailAddress", emailAddress);
		}
	}

	/**
	 * Sets whatever name was passed, including null if the key is absent, and persists through
	 * saveOrUpdate. The echoed changes map is the raw argument map.
	 */
	private Object updateCustomerName(Map<String, Object> args) {
		var uuid = (String)args.get("uuid");
		var name = (String)args.get("name");
		
		try {
			var customer = customerService.getObjectByUUID(uuid);
			customer.setName(name);
			customerService.saveOrUpdate(customer);
						
			return Map.of("success", true, 
							"message", "Customer name updated successfully",	
							"uuid", uuid, "changes", args);
			
		} catch (ObjectNotFoundException e) {
			return Map.of("success", false, "message", "Customer not found with provided UUID", "uuid", uuid);
		} catch (Exception e) {
			log.error("Error updating customer name", e);
			return Map.of("success", false,
							"message", "An error occurred while attempting to update the customer name",
							"uuid", uuid);
		}
						
	}
	
	
	/**
	 * Only the Billing address is ever edited. Every field is overwritten from the arguments, so a
	 * call carrying just line1, zip and country sets line2 and line3 to null.
	 */
	private Object updateAddress(Map<String, Object> args) {

		var uuid = (String)args.get("uuid");
		var line1 = (String)args.get("line1");
		var line2 = (String)args.get("line2");
		var line3 = (String)args.get("line3");
		var zip = (String)args.get("zip");
		var country = (String)args.get("country");

		try {
			var customer = customerService.getObjectByUUID(uuid);
			CustomerAddress address;
			
			try {
				// A customer without a billing address makes getAddress throw rather than return
				// null. The catch below creates one instead.
				address = customer.getAddress(CustomerAddressType.Billing);
			} catch (ObjectNotFoundException e) {
				address = new CustomerAddress();
				address.setType(CustomerAddressType.Billing);
				// The new address is added to the customer's own address collection before the
				// fields are set, so the saveOrUpdate below persists it with the customer.
				customer.getAddresses().add(address);
			}
			
			address.setLine1(line1); 
			address.setLine2(line2);
			address.setLine3(line3);
			address.setZip(zip);
			address.setCountry(country);
			
			customerService.saveOrUpdate(customer);
			
			return Map.of( "success", true, 
							"message", "Customer address updated successfully",	
							"uuid", uuid, "changes", args);
			
		} catch (ObjectNotFoundException e) {
			return Map.of("success", false,
							"message", "Customer not found with provided UUID",
							"uuid", uuid);
		} catch (Exception e) {
			log.error("Error updating customer address", e);
			return Map.of("success", false,
							"message", "An error occurred while attempting to update the customer address",	
							"uuid", uuid);
		}
		
	}

	/**
	 * isReseller picks the point of view. True describes the order as bought for the end customer.
	 * False, for a reseller order, names the reseller and restricts what may be shared. Orders
	 * that are not reseller orders skip that block entirely.
	 */
	private void printOrder(Order order, StringBuffer b, boolean isReseller, Collection<License> lic) {

		b.append("Order reference ");
		b.append(order.getName());
		b.append(System.lineSeparator());
		b.append(System.lineSeparator());
		
		if(order.isResellerOrder()) {
			if(isReseller) {
				b.append("This order was purchased on behalf of ");
				b.append(order.getCustomer().getName());
			} else if(order.isResellerOrder()) {
				b.append("This customer purchased the following order through the reseller ");
				b.append(order.getReseller().getName());	
				b.append(System.lineSeparator());
				b.append(System.lineSeparator());
				b.append("""
						As the customer purchased this product through a reseller, you may share the license with the end
						customer but do not share any details of the order. For any order relating enquiries the customer
						should be directed to contact their reseller.
						""");
			}
			b.append(System.lineSeparator());
			b.append(System.lineSeparator());
		}
		
		b.append("Order Details:");
		b.append(System.lineSeparator());

		for(var i : order.getItems()) {
			b.append(i.getProductName());
			b.append(System.lineSeparator());
			b.append(i.getDescription());
			b.append(System.lineSeparator());
			b.append(System.lineSeparator());
		}

		b.append("Purchased on ");
		b.append(Utils.formatISODate(order.getOrderDate()));
		b.append(" using reference ");
		b.append(order.getCustomerReference());
		b.append(" which is effective from ");
		b.append(Utils.formatISODate(order.getEffectiveDate()));
		// The end date is the renewal date of whichever license the collection yields first. With
		// no licenses the sentence stops at the effective date.
		if(lic.iterator().hasNext()){
			b.append(" until ");
			b.append(Utils.formatISODate(lic.iterator().next().getRenewalDate()));
		}
		b.append(System.lineSeparator());
		b.append(System.lineSeparator());
		
		// The management link is keyed by the order's customer UUID. For a reseller order that is
		// the end customer, not the reseller.
		if(StringUtils.isNotBlank(order.getSubscriptionId())) {
			b.append("This order is an auto-renewing credit card subscription. The customer can manage this, including updating the payment information or cancelling the subsription at the URL https://store.shop.example/app/api/stripe/customer/");
			b.append(order.getCustomer().getUuid());
			b.append(System.lineSeparator());
			b.append(System.lineSeparator());
		}
		
		
		/* Only the first support item is considered */
		for(var i : order.getItems()) {
			// Only codes beginning with SUPPORT/ count, and the loop stops at the first one
			// whatever its tier. With SUPPORT/STANDARD listed before SUPPORT/PREMIUM, no premium
			// text is written.
			if(i.getProductCode().startsWith("SUPPORT/")) {
				
				// Each tier word is matched anywhere in the product code, not just after the
				// prefix.
				if(i.getProductCode().contains("PREMIUM") || 
						i.getProductCode().contains("ADVANCED") || 
						i.getProductCode().contains("PARTNER") || 
						i.getProductCode().contains("SSHEXT")) {
				
					b.append("""
							This customer has a premium support package which requires you to set
							the priority of a conversation about these products to a minimum of high priority
							and at least one higher than you would normally apply. e.g If you would set it to
							High for a normal customer without support, it would be upgraded to Urgent.
							""");
				}
				break;
			}
		}
		
		b.append(System.lineSeparator());
		b.append("The customer can download the license key(s) from:");
		b.append(System.lineSeparator());
		// Writes one product name and download link per license, built from the license UUID. An
		// empty collection leaves only the heading.
		for(var l : lic) {
			b.append(l.getProduct().getName());
			b.append(System.lineSeparator());
			b.append("https://store.shop.example/app/api/download/license/");
			b.append(l.getUuid());
			b.append(System.lineSeparator());
			b.append(System.lineSeparator());	
		}

		b.append(System.lineSeparator());
		b.append(System.lineSeparator());
		// The separator closes each order block. The caller relies on this when several orders are
		// printed one after another.
		b.append("--------------------------");
		b.append(System.lineSeparator());
		b.append(System.lineSeparator());

	}	
	
}
