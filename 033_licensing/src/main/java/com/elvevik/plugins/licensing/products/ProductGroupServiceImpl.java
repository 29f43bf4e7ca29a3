/*
 * Looks up product groups by code in a tenant-aware object database, issues signed license text
 * through LicenseGenerator, and prices products by running a BeanShell script stored on each
 * product. Full product codes are split by ProductUtils: generateLicense and calculateRenewalDate
 * use the product segment to load a LicensedProduct, then the edition or term segment to pick a
 * part of it. Both pricing methods bind the product, term, quantity and currency into the script,
 * then convert its Long result by the currency's exchange rate unless the script set the
 * appliedExchangeRate flag. Renewal pricing scales that price by the term's renewal rate, read as
 * a percentage.
 */
package com.elvevik.plugins.licensing.products;

import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.template.TemplateService;
import com.elvevik.plugins.crm.Customer;
import com.elvevik.plugins.licensing.LicenseGenerator;
import com.elvevik.plugins.orders.currency.Currency;
import com.elvevik.utils.BooleanHolder;
import com.elvevik.utils.Utils;
import com.sshtools.common.publickey.SshPrivateKeyFileFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProductGroupServiceImpl extends AbstractUUIDObjectServceImpl<ProductGroup> implements ProductGroupService {

	/**
	 * Shared by both pricing overloads to log script results and failures.
	 */
	static Logger log = LoggerFactory.getLogger(ProductGroupServiceImpl.class);

	/**
	 * Used for every lookup and save here except getDownloadProducts, which queries the inherited
	 * objectDatabase.
	 */
	@Autowired
	private TenantAwareObjectDatabase<ProductGroup> productDatabase;
	
	/**
	 * Maps a product class to its resource key so the typed getProduct can restrict a match to
	 * that product type.
	 */
	@Autowired
	private TemplateService templateService;

	/**
	 * Builds a license for a named licensee from a term rather than a stored product code;
	 * expiries are counted in months from Utils.today(), and a term length of zero or less leaves
	 * that date null.
	 */
	@Override
	public String generateDefaultEvaluation(String name, LicensedProduct product, Term term) {
		
		try {
			Date licenseExpiresDate = null;
			// Calendar.add clamps to the shorter month: a licenseTerm of 1 starting on 31 January
			// gives 28 or 29 February.
			if(term.getLicenseTerm() > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(Utils.today());
				calendar.add(Calendar.MONTH, term.getLicenseTerm());
				licenseExpiresDate = calendar.getTime();
			}				
			
			// Computed independently of the license expiry, so support may end before, with or
			// after the license.
			Date supportExpiresDate = null;
			if(term.getSupportTerm() > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(Utils.today());
				calendar.add(Calendar.MONTH, term.getSupportTerm());
				supportExpiresDate = calendar.getTime();
			}				
			
			// The issue date is the current instant, 256 is passed where generateLicense passes
			// the edition's license type, and the term name goes where it passes the edition name.
			return LicenseGenerator.generateLicense(name,
										term.getComments(), 
										SshPrivateKeyFileFactory.parse(product.getPrivateKey().getBytes("UTF-8")), 
										new Date(),
										product.getFormat().name(),
										licenseExpiresDate,
										supportExpiresDate,
										product.getName(),
										term.getName(),
										256,
										product.getVendor(),
										product.getMarker(),
										2);
		} catch (Exception e) {
			// Any failure, including key parsing or the UTF-8 encoding, is rethrown unchecked with
			// the original message and cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * The caller supplies every date; only the product and edition come from the code.
	 */
	@Override
	public String generateLicense(String productCode, Customer customer, Date issueDate, Date licenseExpires,
			Date supportExpires, String comments) {
		// No product with that code makes the database exception propagate, since nothing catches
		// it here; the cast assumes the match is a LicensedProduct.
		LicensedProduct product = (LicensedProduct) productDatabase.get(ProductGroup.class, 
																			SearchField.eq("code", 
																						   ProductUtils.getProduct(productCode)));
		// Codes with fewer than three segments, such as "PROD/EVAL", give edition "", while codes
		// matching none of the ProductUtils patterns throw IllegalStateException.
		Edition edition = product.getEdition(ProductUtils.getEdition(productCode));
		try {
			return LicenseGenerator.generateLicense(customer.getName(),
										comments, 
										SshPrivateKeyFileFactory.parse(product.getPrivateKey().getBytes("UTF-8")), 
										issueDate,
										product.getFormat().name(),
										licenseExpires,
										supportExpires,
										product.getName(),
										edition.getName(),
										edition.getLicenseType(),
										product.getVendor(),
										product.getMarker(),
										2);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Support term wins over license term: with support 12 and license 36 the result is
	 * effectiveDate plus 12 months; null means neither term is positive.
	 */
	@Override
	public Date calculateRenewalDate(String productCode, Date effectiveDate) {
		LicensedProduct product = (LicensedProduct) productDatabase.get(ProductGroup.class, 
																		SearchField.eq("code", 
																				   ProductUtils.getProduct(productCode)));
		// The term is the second segment, so "PROD/YEAR/STD/5" selects the term with code "YEAR".
		Term term = product.getTerm(ProductUtils.getTerm(productCode));

		if(term.getSupportTerm() > 0) {
			return DateUtils.addMonths(effectiveDate, term.getSupportTerm());
		} else if(term.getLicenseTerm() > 0) {
			return DateUtils.addMonths(effectiveDate, term.getLicenseTerm());
		} else {
			return null;
		}
	}

	/**
	 * Returns the first default term in the order getTerms yields them, or null when none is
	 * flagged.
	 */
	@Override
	public Term getEvaluationTerm(LicensedProduct product) {
		for(Term term : product.getTerms()) {
			if(term.isDefaultTerm()) {
				return term;
			}
		}
		return null;
	}

	/**
	 * The code is matched whole against the stored code, unlike generateLicense, which extracts
	 * the product segment first; an unknown code returns false instead of throwing.
	 */
	@Override
	public boolean requiresEvaluation(String productCode) {
		LicensedProduct product = getProduct(productCode, LicensedProduct.class);
		if(Objects.nonNull(product)) {
			return getEvaluationTerm(product)!=null;
		}
		return false;
	}

	/**
	 * Both the code and the resource key registered for clz must match, so a product of another
	 * type returns null just like a missing one.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends ProductGroup> T getProduct(String productCode, Class<T> clz) {
		ProductGroup product = null;
		try {
			product = (ProductGroup) productDatabase.get(ProductGroup.class, 
					SearchField.eq("code", productCode),
					SearchField.eq("resourceKey", templateService.getTemplateResourceKey(clz))
			);
		} catch (ObjectNotFoundException e) {
		}
		
		return (T) product;
	}
	
	/**
	 * Same lookup without the type filter; returns null when nothing matches.
	 */
	@Override
	public ProductGroup getProduct(String productCode) {
		ProductGroup product = null;
		try {
			product = (ProductGroup) productDatabase.get(ProductGroup.class, 
					SearchField.eq("code", productCode)				
			);
		} catch (ObjectNotFoundException e) {
		}
		
		return product;
	}

	/**
	 * Creates a fresh BeanShell engine on every call and evaluates the product's calculation
	 * script with product, edition, term, quantity, currency and appliedExchangeRate in scope.
	 */
	@Override
	public Long generatePrice(LicensedProduct product,
							  Edition edition, 
							  Term term, 
							  Long quantity,
							  Currency currency) {

		// Uses this class's loader, so engine discovery and the script see the classes this
		// service can see.
		ScriptEngineManager manager = new ScriptEngineManager(getClass().getClassLoader());
		ScriptEngine engine = manager.getEngineByName("beanshell");
		
		Bindings bindings = engine.createBindings();
		bindings.put("product", product);
		bindings.put("edition", edition);
		bindings.put("term", term);
		bindings.put("quantity", quantity);
		bindings.put("currency", currency);
		
		// The script sets this when its result is already in the target currency
		BooleanHolder appledExchangeRate = new BooleanHolder(); 
		bindings.put("appliedExchangeRate", appledExchangeRate);
		
		try {
			// A script may return a Throwable instead of throwing; that is treated as failure.
			Object result = engine.eval(product.getCalculationScript(), bindings);
			if(result instanceof Throwable) {
				log.error("Script returned an error", (Throwable)result);
				throw new IllegalStateException("Failed to execute script", (Throwable)result);
			}
			log.info("The script completed with result " + result);
			
			// The script must yield a Long; any other type fails this cast, and the catch below
			// handles only ScriptException.
			Long price = (Long)result; 
			
			// Example: a result of 1000 at exchange rate 1.25 with the flag unset gives
			// Math.round(1250.0) = 1250; if the script set the flag, 1000 is returned unchanged.
			if(!appledExchangeRate.value) {
				price = Math.round(price.doubleValue() * currency.getExchangeRate().doubleValue());
			}
			
			return price;
			
		} catch (ScriptException e) {
			log.error("Script did not complete", e);
			throw new IllegalStateException("Failed to execute script", e);
		}
		
	}
	
	/**
	 * Same script contract as the licensed-product overload, but no edition is bound and quantity
	 * is an int.
	 */
	@Override
	public Long generatePrice(SupportProduct product, Term supportTerm, int quantity, Currency currency) {
		ScriptEngineManager manager = new ScriptEngineManager(getClass().getClassLoader());
		ScriptEngine engine = manager.getEngineByName("beanshell");
		
		Bindings bindings = engine.createBindings();
		bindings.put("product", product);
		bindings.put("term", supportTerm);
		bindings.put("quantity", quantity);
		bindings.put("currency", currency);
		
		BooleanHolder appledExchangeRate = new BooleanHolder(); 
		bindings.put("appliedExchangeRate", appledExchangeRate);
		
		try {
			Object result = engine.eval(product.getCalculationScript(), bindings);
			if(result instanceof Throwable) {
				log.error("Script returned an error", (Throwable)result);
				throw new IllegalStateException("Failed to execute script", (Throwable)result);
			}
			log.info("The script completed with result " + result);
			
			Long price = (Long)result; 
			
			// Rounds to the nearest unit: 999 at rate 0.5 gives Math.round(499.5) = 500.
			if(!appledExchangeRate.value) {
				price = Math.round(price.doubleValue() * currency.getExchangeRate().doubleValue());
			}
			
			return price;
			
		} catch (ScriptException e) {
			log.error("Script did not complete", e);
			throw new IllegalStateException("Failed to execute script", e);
		}
		
	}

	/**
	 * Keeps terms that are not default, are chargable and have a weight of 0 or more; a null
	 * chargable flag or weight throws NullPointerException on unboxing.
	 */
	@Override
	public Collection<Term> getChargableTerms(LicensedProduct product) {
		
		ArrayList<Term> tmp = new ArrayList<>();
		for(Term term : product.getTerms()) {
			if(!term.isDefaultTerm()) {
				if(term.getChargable()) {
					if(term.getWeight() > -1) {
						tmp.add(term);
					}	
				}
			}
		}
		// Collections.sort is stable, so terms of equal weight keep their order from getTerms.
		Collections.sort(tmp, new Comparator<Term>() {

			@Override
			public int compare(Term o1, Term o2) {
				return o1.getWeight().compareTo(o2.getWeight());
			}} );
		return tmp;
	}
	
	/**
	 * Persists through productDatabase and returns the product's UUID as read after the save.
	 */
	@Override
	public String saveOrUpdate(ProductGroup product) {
		productDatabase.saveOrUpdate(product);
		return product.getUuid();
	}

	/**
	 * Tells the inherited base service which entity class it manages.
	 */
	@Override
	protected Class<ProductGroup> getResourceClass() {
		return ProductGroup.class;
	}

	/**
	 * Matches only the two listed resource keys, so support products are not returned.
	 */
	@Override
	public Collection<ProductGroup> getDownloadProducts() {
		return objectDatabase.searchObjects(ProductGroup.class, SearchField.in("resourceKey", "licensedProduct", "freeProducts"));
	}

	/**
	 * Example: price 1999 at renewal rate 40 gives Math.round(1999.0 / 100 * 40) =
	 * Math.round(799.6) = 800; a null rate throws NullPointerException.
	 */
	@Override
	public Long generateRenewalPrice(LicensedProduct product, Edition edition, Term term, Long quantity,
			Currency currency) {
		
		Long price = generatePrice(product, edition, term, quantity, currency);

		price = Math.round(price.doubleValue() / 100 * term.getRenewalRate().doubleValue());
		
		return price;
	}

}
