/*
 * A free downloadable product: a ProductGroup extended with download fields that are shown in its
 * own downloads view. Its getters satisfy DownloadProduct; getCode comes from ProductGroup, and
 * getUuid and getName come from further up the hierarchy.
 */
package com.elvevik.plugins.licensing.products;

import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;

import java.util.Collection;

/**
 * Names the ProductGroup bundle alongside this class's own resource key.
 */
@ObjectDefinition(resourceKey = FreeProduct.RESOURCE_KEY, bundle = ProductGroup.RESOURCE_KEY)
@ObjectViewDefinition(value = FreeProduct.DOWNLOADS_VIEW, weight = 6000)
@GenerateEventTemplates
public class FreeProduct extends ProductGroup implements DownloadProduct {

	private static final long serialVersionUID = 1050869283009634572L;
	
	public static final String RESOURCE_KEY = "freeProducts";
	/**
	 * Holds the same string as DOWNLOADS_VIEW in LicensedProduct and Edition.
	 */
	public static final String DOWNLOADS_VIEW = "downloadsView";
	
	@ObjectField(type = FieldType.TEXT, view = DOWNLOADS_VIEW)
	String downloadInformation;
	
	@ObjectField(type = FieldType.TEXT, view = DOWNLOADS_VIEW)
	Collection<String> publicFiles;
		
	@ObjectField(type = FieldType.BOOL, view = DOWNLOADS_VIEW)
	Boolean instanceReporting;
	
	/**
	 * Defaults to false through the annotation, whereas instanceReporting above has no default and
	 * may be null.
	 */
	@ObjectField(type = FieldType.BOOL, view = DOWNLOADS_VIEW, defaultValue = "false")
	Boolean hideDownloadURL;

	/**
	 * Overrides ProductGroup's key, so instances report freeProducts.
	 */
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	
	@Override
	public Collection<String> getPublicFiles() {
		return publicFiles;
	}
	
	public void setPublicFiles(Collection<String> publicFiles) {
		this.publicFiles = publicFiles;
	}


	@Override
	public String getDownloadInformation() {
		return downloadInformation;
	}


	public void setDownloadInformation(String downloadInformation) {
		this.downloadInformation = downloadInformation;
	}


	@Override
	public Boolean getInstanceReporting() {
		return instanceReporting;
	}


	public void setInstanceReporting(Boolean instanceReporting) {
		this.instanceReporting = instanceReporting;
	}


	@Override
	public Boolean getHideDownloadURL() {
		return hideDownloadURL;
	}


	public void setHideDownloadURL(Boolean hideDownloadURL) {
		this.hideDownloadURL = hideDownloadURL;
	}
}
