/*
 * Read-only accessors shared by products that offer downloads; FreeProduct and LicensedProduct
 * implement them, partly through inherited getters.
 */
package com.elvevik.plugins.licensing.products;

import java.util.Collection;

public interface DownloadProduct {

	Collection<String> getPublicFiles();

	Boolean getHideDownloadURL();

	String getUuid();

	String getName();

	String getDownloadInformation();

	Boolean getInstanceReporting();

	String getCode();

}
