/*
 * A sellable licensed product: a ProductGroup extended with key-signing settings, embedded
 * editions and terms, referenced support plans and download options. Each field is tagged with one
 * of the five views declared on the class, whose weights of 1000 to 6000 fall among ProductGroup's
 * 0, 3000 and 5000. getEdition and getTerm resolve a caller's code against the embedded
 * collections. getRenewableProduct replaces ProductGroup's fixed false with a stored flag.
 */
package com.elvevik.plugins.licensing.products;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.plugins.licensing.KeyFormat;

import java.util.ArrayList;
import java.util.Collection;

@ObjectDefinition(resourceKey = LicensedProduct.RESOURCE_KEY, bundle = ProductGroup.RESOURCE_KEY)
@ObjectServiceBean(bean = ProductGroupService.class)
@ObjectViews({
	@ObjectViewDefinition(value = LicensedProduct.EDITIONS_VIEW, weight = 1000),
	@ObjectViewDefinition(value = LicensedProduct.TERMS_VIEW, weight = 2000),
	@ObjectViewDefinition(value = LicensedProduct.LICENSE_VIEW, weight = 4000),
	@ObjectViewDefinition(value = LicensedProduct.SUPPORT_VIEW, weight = 5000),
	@ObjectViewDefinition(value = LicensedProduct.DOWNLOADS_VIEW, weight = 6000),
})
@GenerateEventTemplates
public class LicensedProduct extends ProductGroup implements DownloadProduct {

	private static final long serialVersionUID = 1050869283009634572L;
	
	public static final String RESOURCE_KEY = "licensedProduct";
	public static final String EDITIONS_VIEW = "editionsView";
	// LICENSE_VIEW and DOWNLOADS_VIEW hold the same strings as the constants of those names in
	// Edition and FreeProduct.
	public static final String LICENSE_VIEW = "licenseView";
	public static final String TERMS_VIEW = "termsView";
	public static final String SUPPORT_VIEW = "supportView";
	public static final String DOWNLOADS_VIEW = "downloadsView";
	
	@ObjectField(type = FieldType.TEXT_AREA, view = LICENSE_VIEW)
	String privateKey;
	
	@ObjectField(type = FieldType.ENUM, view = LICENSE_VIEW)
	KeyFormat format;
	
	@ObjectField(type = FieldType.TEXT, view = LICENSE_VIEW)
	String marker;
	
	@ObjectField(type = FieldType.TEXT, view = LICENSE_VIEW)
	String vendor;
	
	@ObjectField(type = FieldType.TEXT, view = LICENSE_VIEW)
	String evaluationCode;
	
	// The default is a constant's name in NewInstancePolicy, so renaming that constant means
	// changing this string too.
	@ObjectField(type = FieldType.ENUM, defaultValue = "ISSUE_EVALUATION", view = LICENSE_VIEW)
	NewInstancePolicy newPolicy;
	
	@ObjectField(type = FieldType.TEXT, view = LICENSE_VIEW)
	String freeCode;
	
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, view = EDITIONS_VIEW)
	@Validator(value = "productEdition", type = ValidationType.RESOURCE_KEY)
	Collection<Edition> editions;
	
	@ObjectField(type = FieldType.OBJECT_EMBEDDED, view = TERMS_VIEW)
	@Validator(value = "productTerm", type = ValidationType.RESOURCE_KEY)
	Collection<Term> terms;
	
	@ObjectField(type = FieldType.OBJECT_REFERENCE, references = "supportProduct", view = SUPPORT_VIEW)
	Collection<SupportProduct> supportPlans = new ArrayList<>();
	
	@ObjectField(type = FieldType.TEXT, view = DOWNLOADS_VIEW)
	String downloadInformation;
	
	@ObjectField(type = FieldType.TEXT, view = DOWNLOADS_VIEW)
	Collection<String> publicFiles;
		
	@ObjectField(type = FieldType.BOOL, view = DOWNLOADS_VIEW)
	Boolean instanceReporting;
	
	@ObjectField(type = FieldType.BOOL, view = DOWNLOADS_VIEW, defaultValue = "false")
	Boolean hideDownloadURL;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = LICENSE_VIEW)
	Boolean renewableProduct = Boolean.TRUE;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	// Returns null if no editions were set, and getEdition relies on this collection being set.
	public Collection<Edition> getEditions() {
		return editions;
	}
	
	public void setEditions(Collection<Edition> editions) {
		this.editions = editions;
	}
	
	public Collection<Term> getTerms() {
		return terms;
	}
	
	public void setTerms(Collection<Term> terms) {
		this.terms = terms;
	}

	public KeyFormat getFormat() {
		return format;
	}

	public void setFormat(KeyFormat format) {
		this.format = format;
	}

	public String getMarker() {
		return marker;
	}

	public void setMarker(String seed) {
		this.marker = seed;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getEvaluationCode() {
		return evaluationCode;
	}

	public void setEvaluationCode(String evaluationCode) {
		this.evaluationCode = evaluationCode;
	}

	public String getFreeCode() {
		return freeCode;
	}

	public void setFreeCode(String freeCode) {
		this.freeCode = freeCode;
	}

	public Collection<SupportProduct> getSupportPlans() {
		return supportPlans;
	}

	public void setSupportPlans(Collection<SupportProduct> supportPlans) {
		this.supportPlans = supportPlans;
	}

	@Override
	public Collection<String> getPublicFiles() {
		return publicFiles;
	}
	
	public void setPublicFiles(Collection<String> publicFiles) {
		this.publicFiles = publicFiles;
	}

	// A linear scan that returns the first edition whose code or UUID equals the argument. With
	// codes STD and PRO, getEdition("PRO") returns the second edition, while getEdition("ENT")
	// throws IllegalArgumentException naming ENT and this product. A null code or an unset
	// editions collection throws NullPointerException instead.
	public Edition getEdition(String code) {
		for (Edition e : editions) {
			if(code.equals(e.getCode()) || code.equals(e.getUuid())) {
				return e;
			}
		}
		throw new IllegalArgumentException(code + " is not a valid Edition for " + getName());
	}
	
	// The same lookup over terms: the first match on code or UUID wins, no match throws
	// IllegalArgumentException, and a null code or an unset terms collection throws
	// NullPointerException.
	public Term getTerm(String code) {
		for (Term t : terms) {
			if(code.equals(t.getCode()) || code.equals(t.getUuid())) {
				return t;
			}
		}
		throw new IllegalArgumentException(code + " is not a valid Term for " + getName());
	}

	@Override
	public String getDownloadInformation() {
		return downloadInformation;
	}
	
	public void setDownloadInformation(String downloadInformation) {
		this.downloadInformation = downloadInformation;
	}

	public NewInstancePolicy getNewPolicy() {
		return newPolicy;
	}

	public void setNewPolicy(NewInstancePolicy newPolicy) {
		this.newPolicy = newPolicy;
	}

	@Override
	public Boolean getHideDownloadURL() {
		return hideDownloadURL;
	}

	public void setHideDownloadURL(Boolean hideDownloadURL) {
		this.hideDownloadURL = hideDownloadURL;
	}

	@Override
	public Boolean getInstanceReporting() {
		return instanceReporting;
	}

	public void setInstanceReporting(Boolean instanceReporting) {
		this.instanceReporting = instanceReporting;
	}

	// Overrides ProductGroup, which always answers false, so among the product types here only
	// this one can answer true.
	@Override
	public Boolean getRenewableProduct() {
		return renewableProduct;
	}

	public void setRenewableProduct(Boolean renewableProduct) {
		this.renewableProduct = renewableProduct;
	}
	
	
}
