/*
 * A service contract for product groups covering pricing, license generation, renewal and
 * evaluation lookups, built on the generic UUID object service. Prices come back as Long values.
 */
package com.elvevik.plugins.licensing.products;

import com.elvevik.api.entity.AbstractUUIDObjectService;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.orders.currency.Currency;

import java.util.Collection;
import java.util.Date;

/**
 * Inherits allObjects, which OrderPageExtener uses to fill its product dropdown.
 */
public interface ProductGroupService extends AbstractUUIDObjectService<ProductGroup> {

	boolean requiresEvaluation(String productCode);

	/**
	 * There are two overloads: this one prices a licensed product's edition and term, and the
	 * other prices a support product by term and user count.
	 */
	Long generatePrice(LicensedProduct product, Edition edition, Term term, Long quantity, Currency currency);

	Long generateRenewalPrice(LicensedProduct product, Edition edition, Term term, Long quantity, Currency currency);

	String generateLicense(String productCode, Customer customer, Date expiryDate, Date issued, Date renewals,
			String marker);

	Date calculateRenewalDate(String productCode, Date lastRenewal);

	Term getEvaluationTerm(LicensedProduct licensedProduct);

	String generateDefaultEvaluation(String bundle, LicensedProduct product, Term evaluationTerm);

	Collection<Term> getChargableTerms(LicensedProduct product);

	<T extends ProductGroup> T getProduct(String uuid, Class<T> productClass);

	ProductGroup getProduct(String uuid);

	Long generatePrice(SupportProduct supportProduct, Term term, int users, Currency currency);

	Collection<ProductGroup> getDownloadProducts();

}
