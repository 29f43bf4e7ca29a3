/*
 * Turns staged ExistingOrder records into real orders and keeps their derived fields current. On
 * each save, beforeSave prices the record through the product group service and checks whether the
 * customer has CRM accounts. Any failure there is stored as a stack trace in importError instead
 * of being thrown. importOrder resolves the product, customer, currency and optional reseller,
 * rebuilds the undiscounted price from previousPrice, and generates and saves a quoted order. It
 * completes that order if asked and then deletes the staged record. On failure it saves the stack
 * trace on the record and rethrows.
 */
package com.elvevik.plugins.licensing.renewals;

import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.crm.CustomerService;
import com.elvevik.plugins.crm.accounts.CRMUserDatabase;
import com.elvevik.plugins.licensing.LicenseService;
import com.elvevik.plugins.licensing.products.LicensedProduct;
import com.elvevik.plugins.licensing.products.ProductGroupService;
import com.elvevik.plugins.licensing.products.ProductUtils;
import com.elvevik.plugins.orders.Order;
import com.elvevik.plugins.orders.OrderService;
import com.elvevik.plugins.orders.OrderState;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.plugins.orders.currency.CurrencyService;
import com.elvevik.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExistingOrderServiceImpl extends AbstractUUIDObjectServceImpl<ExistingOrder> implements ExistingOrderService {

	private static final Logger log = LoggerFactory.getLogger(ExistingOrderService.class);
	
	@AutowiredExtension
	private OrderService orderService;
	
	@Autowired
	private LicenseService licenseService;
	
	@Autowired
	private ProductGroupService productService;
	
	@AutowiredExtension
	private CurrencyService currencyService;
	
	@AutowiredExtension
	private CustomerService customerService;
	
	@AutowiredExtension
	private CRMUserDatabase crmDatabase;
	
	
	@Override
	protected void beforeSave(ExistingOrder object) {
		
		try {
			// Any exception in the lookups below, such as an unknown edition or term, is caught,
			// so beforeSave returns normally with the error recorded.
			LicensedProduct product = productService.getProduct(object.getProductCode(), LicensedProduct.class);
			Currency currency = currencyService.getCurrency(object.getCurrencyCode());
			Long price = productService.generateRenewalPrice(product, product.getEdition(object.getEditionCode()), product.getTerm(object.getTermCode()), object.getQuantity(), currency);
			object.setGeneratedPrice(price.doubleValue());
			
			Customer customer = customerService.getObjectByUUID(object.getCustomerReference());
			object.setHasAccounts(crmDatabase.countAccounts(customer) > 0);
			// Clearing the error removes a trace left by an earlier failed save or import.
			object.setImportError("");
		} catch(Throwable e) {
			try(StringWriter w = new StringWriter()) {
				try(PrintWriter pw = new PrintWriter(w)) {
					e.printStackTrace(pw);
					object.setImportError(w.getBuffer().toString());
				}
			} catch (IOException e1) {
			}
		}
		
	}
	
	@Override
	public Order importOrder(ExistingOrder object, boolean complete) {
		
		try {
		
			// 1. Get the product
			LicensedProduct product = productService.getProduct(object.getProductCode(), LicensedProduct.class);
			
			// 2. Get the end customer
			Customer customer = customerService.getObjectByUUID(object.getCustomerReference());

			// 3. Get the currency
			Currency currency = currencyService.getCurrency(object.getCurrencyCode());
			
			Customer reseller = null;
			if(StringUtils.isNotBlank(object.getResellerReference())) {
				reseller = customerService.getObjectByUUID(object.getResellerReference());
			}
			
			String purchaseCode = ProductUtils.createProductCode(
					product, 
					product.getEdition(object.getEditionCode()), 
					product.getTerm(object.getTermCode()), 
					object.getQuantity().longValue()
			);
			
			// previousPrice is treated as the discounted price. Dividing by (100 - discount) and
			// multiplying by 100 restores the undiscounted price: 90 with a 10 percent discount
			// gives 90 / 90 * 100 = 100, which then goes through Utils.round.
			Double price = object.getPreviousPrice();
			
			// NB: The reseller discount will overide the customers
			if(Objects.nonNull(reseller) && reseller.getDiscount()>0) {
				if(log.isInfoEnabled()) {
					log.info("Reseller price adjustment from {}", price);
				}
				price = Utils.round((price / (100d - reseller.getDiscount())) * 100d);
			} else if(customer.getDiscount()>0) {
				if(log.isInfoEnabled()) {
					log.info("Customer price adjustment from {}", price);
				}
				price = Utils.round((price / (100d - customer.getDiscount())) * 100d);
			}
			
			if(log.isInfoEnabled()) {
				log.info("Final price is {}", price);
			}
			
			Order order = licenseService.generateOrder(purchaseCode, price, currency, OrderState.QUOTED, object.getRenewal(), 1L, object.getEffectiveDate());
			order.setCustomer(customer);
			order.setReseller(reseller);
			
			// The order is saved before completion and before the staged record is deleted, so a
			// failure in completeOrder still leaves the quoted order stored.
			orderService.saveOrUpdate(order);
			
			if(complete) {
				orderService.completeOrder(order, object.getOrderReference(), Collections.emptyList(), true, false, false, false);
			}
			
			// The record is deleted only after saving and any completion, so it is kept, with its
			// error, whenever an earlier step throws.
			objectDatabase.delete(object);
			
			return order;
		} catch(Throwable e) {
			
			// The stack trace is written to the record and persisted before rethrowing, so the
			// failure stays on the record.
			try(StringWriter w = new StringWriter()) {
				try(PrintWriter pw = new PrintWriter(w)) {
					e.printStackTrace(pw);
					object.setImportError(w.getBuffer().toString());
					objectDatabase.saveOrUpdate(object);
				}
			} catch (IOException e1) {
			}
			
			// Wrapped in IllegalStateException so callers such as the controller get an unchecked
			// exception whose message they show to the user.
			throw new IllegalStateException(e.getMessage(), e);
		}
		
	}
	
	@Override
	protected Class<ExistingOrder> getResourceClass() {
		return ExistingOrder.class;
	}

}
