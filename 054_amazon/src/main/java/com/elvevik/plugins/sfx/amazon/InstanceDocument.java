/*
 * Jackson target for the instance identity document; unknown properties are ignored, so only the
 * product codes and instance ID are bound, and absent ones stay null.
 */
package com.elvevik.plugins.sfx.amazon;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class InstanceDocument {

	String[] marketplaceProductCodes;
	String instanceId;
	
	public String[] getMarketplaceProductCodes() {
		return marketplaceProductCodes;
	}
	public void setMarketplaceProductCodes(String[] marketplaceProductCodes) {
		this.marketplaceProductCodes = marketplaceProductCodes;
	}
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	
	
}
