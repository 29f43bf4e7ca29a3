/*
 * Holds one edition of a licensed product: its code, price settings, display HTML, license
 * settings and licensed download URLs. It has plain getters and setters and no logic of its own.
 * Each field's ObjectField annotation tags it with one of the view names below, which splits the
 * fields into price, display, license and downloads groups. LicensedProduct embeds a collection of
 * these, and its getEdition picks one by code or UUID.
 */
package com.elvevik.plugins.licensing.products;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.NamedUUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.TableView;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

import java.util.Collection;

@ObjectDefinition(type = ObjectType.OBJECT, resourceKey = Edition.RESOURCE_KEY)
@TableView(defaultColumns = { "name", "code" })
public class Edition extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;

	// The editions validator in LicensedProduct writes this same string as a literal, so a change
	// here must be made there too.
	public static final String RESOURCE_KEY = "productEdition";
	
	// PRICE_VIEW, LICENSE_VIEW and DOWNLOADS_VIEW hold the same strings as the like-named
	// constants in ProductGroup and LicensedProduct.
	public static final String PRICE_VIEW = "priceView";
	public static final String DISPLAY_VIEW = "displayView";
	public static final String LICENSE_VIEW = "licenseView";
	public static final String DOWNLOADS_VIEW = "downloadsView";

	// Three to 32 ASCII letters or digits with no hyphen, so PRO2 passes but PRO-2 fails, unlike
	// the product group code, which allows hyphens.
	@ObjectField(type = FieldType.TEXT, view = PRICE_VIEW)
	@Validator(type = ValidationType.REGEX, value = "^[a-zA-Z0-9]{3,32}$", bundle = RESOURCE_KEY, i18n = "code.invalid") 
	String code;
	
	// The annotation default is true, but as an uninitialised Boolean it stays null on an instance
	// built in Java until it is set.
	@ObjectField(type = FieldType.BOOL, defaultValue = "true", view = PRICE_VIEW)
	Boolean chargable;
	
	@ObjectField(type = FieldType.BOOL, view = PRICE_VIEW, defaultValue = "false")
	Boolean displayPoa;
	
	@ObjectField(type = FieldType.TEXT, view = PRICE_VIEW, defaultValue = "")
	@Validator(type = ValidationType.URL)
	String displayPoaLink;
	
	@ObjectField(type = FieldType.DECIMAL, view = PRICE_VIEW)
	Double multiplier;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = DISPLAY_VIEW, renderer = FieldRenderer.HTML_EDITOR)
	String displayHtml;

	@ObjectField(type = FieldType.TEXT_AREA, view = PRICE_VIEW)
	String description;
	
	// A primitive int, so it reads 0 when unset rather than null like the other numeric fields.
	@ObjectField(type = FieldType.INTEGER, view = LICENSE_VIEW)
	int licenseType;
	
	@ObjectField(type = FieldType.TEXT, view = LICENSE_VIEW)
	String commentsTemplate;
	
	@ObjectField(type = FieldType.INTEGER, view = DISPLAY_VIEW, weight = -10)
	Integer weight;
	
	@ObjectField(type = FieldType.TEXT, view = DOWNLOADS_VIEW)
	@Validator(type = ValidationType.URL)
	Collection<String> licensedDownloads;
	

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Boolean getChargable() {
		return chargable;
	}

	public void setChargable(Boolean chargable) {
		this.chargable = chargable;
	}

	public Double getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(Double multiplier) {
		this.multiplier = multiplier;
	}

	public String getDisplayHtml() {
		return displayHtml;
	}

	public void setDisplayHtml(String displayHtml) {
		this.displayHtml = displayHtml;
	}

	public int getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(int licenseType) {
		this.licenseType = licenseType;
	}

	// Returns RESOURCE_KEY, the same key the class annotation declares.
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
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

	public Collection<String> getLicensedDownloads() {
		return licensedDownloads;
	}

	public void setLicensedDownloads(Collection<String> licensedDownloads) {
		this.licensedDownloads = licensedDownloads;
	}

	public String getCommentsTemplate() {
		return commentsTemplate;
	}

	public void setCommentsTemplate(String commentsTemplate) {
		this.commentsTemplate = commentsTemplate;
	}

	public Boolean getDisplayPoa() {
		return displayPoa;
	}

	public void setDisplayPoa(Boolean displayPoa) {
		this.displayPoa = displayPoa;
	}

	public String getDisplayPoaLink() {
		return displayPoaLink;
	}

	public void setDisplayPoaLink(String displayPoaLink) {
		this.displayPoaLink = displayPoaLink;
	}
	
}
