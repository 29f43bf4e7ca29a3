/*
 * Persistent term of a product: license and support lengths in months, pricing settings and
 * display text, with fields grouped into term, price and license views. ProductGroupServiceImpl
 * reads licenseTerm and supportTerm for expiry and renewal dates, defaultTerm to pick the
 * evaluation term, chargable and weight to list chargeable terms, and renewalRate to price
 * renewals.
 */
package com.elvevik.plugins.licensing.products;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

@ObjectDefinition(type = ObjectType.OBJECT,
		resourceKey = Term.RESOURCE_KEY)
@TableView(defaultColumns = { "name", "code", "licenseTerm", "supportTerm", "renewalRate" })
public class Term extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "productTerm";
	
	public static final String TERM_VIEW = "termView";
	public static final String PRICE_VIEW = "priceView";
	public static final String LICENSE_VIEW = "licenseView";

	// The validator limits the code to 3 to 32 letters or digits, which always fits the term
	// segment of a product code.
	@ObjectField(type = FieldType.TEXT, view = TERM_VIEW)
	@Validator(type = ValidationType.REGEX, 
			   value = "^[a-zA-Z0-9]{3,32}$", 
			   bundle = RESOURCE_KEY,
			   i18n = "code.invalid")
	String code;

	@ObjectField(type = FieldType.TEXT_AREA, view = TERM_VIEW)
	String displayText;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = PRICE_VIEW)
	String description;

	// Boxed, and getChargableTerms unboxes it, so a term stored without a value throws there.
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = PRICE_VIEW)
	Boolean chargable;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", view = TERM_VIEW)
	Boolean requiresDeployment;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", view = TERM_VIEW)
	Boolean issueOnceOnly;

	@ObjectField(type = FieldType.DECIMAL, view = PRICE_VIEW)
	Double multiplier;
	
	// Months; zero or less gives no license expiry in generateDefaultEvaluation and is used for
	// the renewal date only when supportTerm is not positive.
	@ObjectField(type = FieldType.INTEGER, view = LICENSE_VIEW)
	int licenseTerm;

	// Months; when positive it takes precedence over licenseTerm in calculateRenewalDate.
	@ObjectField(type = FieldType.INTEGER, view = LICENSE_VIEW)
	int supportTerm;	
	
	// Passed as the license comments when a license is generated from this term.
	@ObjectField(type = FieldType.TEXT, view = LICENSE_VIEW)
	String comments;
	
	// The first term with this set is returned by getEvaluationTerm and is never listed as
	// chargeable.
	@ObjectField(type = FieldType.BOOL, view = LICENSE_VIEW)
	boolean defaultTerm;
	
	// Percentage of the full price charged on renewal, so 50 halves it.
	@ObjectField(type = FieldType.DECIMAL, view = PRICE_VIEW)
	Double renewalRate;

	// Orders chargeable terms ascending; a negative weight keeps the term out of that list.
	@ObjectField(type = FieldType.INTEGER, view = TERM_VIEW)
	Integer weight;

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getChargable() {
		return chargable;
	}

	public void setChargable(Boolean chargable) {
		this.chargable = chargable;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getLicenseTerm() {
		return licenseTerm;
	}

	public void setLicenseTerm(int licenseTerm) {
		this.licenseTerm = licenseTerm;
	}

	public int getSupportTerm() {
		return supportTerm;
	}

	public void setSupportTerm(int supportTerm) {
		this.supportTerm = supportTerm;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public Double getRenewalRate() {
		return renewalRate;
	}

	public void setRenewalRate(Double renewalRate) {
		this.renewalRate = renewalRate;
	}

	public Boolean getRequiresDeployment() {
		return requiresDeployment;
	}

	public void setRequiresDeployment(Boolean requiresDeployment) {
		this.requiresDeployment = requiresDeployment;
	}

	public Double getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(Double multiplier) {
		this.multiplier = multiplier;
	}

	public boolean isDefaultTerm() {
		return defaultTerm;
	}

	public void setDefaultTerm(boolean defaultTerm) {
		this.defaultTerm = defaultTerm;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public Boolean getIssueOnceOnly() {
		return issueOnceOnly;
	}

	public void setIssueOnceOnly(Boolean issueOnceOnly) {
		this.issueOnceOnly = issueOnceOnly;
	}
}
