/*
 * Policy choices for new instances; LicensedProduct.newPolicy defaults to ISSUE_EVALUATION by its
 * name.
 */
package com.elvevik.plugins.licensing.products;

public enum NewInstancePolicy {
	
	DO_NOTHING,
	ISSUE_EVALUATION,
	ISSUE_FREE_LICENSE,
	ISSUE_FREE_LICENSE_AUTO_REPEAT,
	ISSUE_EVALUATION_THEN_FREE_AUTO_REPEAT;
	
	
}
