/*
 * Read-only wrapper that exposes only a deployed instance's license key and its evaluation,
 * subscription and cancelled flags, each read live from the wrapped instance; the register
 * endpoint returns it as its result.
 */
package com.elvevik.plugins.licensing;

import com.elvevik.plugins.licensing.instances.DeployedInstance;

public class DeployedInstancePublicView {

	DeployedInstance instance;
	boolean subscription;
	
	public DeployedInstancePublicView(DeployedInstance instance) {
		this.instance = instance;
	}
	
	public String getLicenseKey() {
		return instance.getLicenseKey();
	}
	
	public boolean isEvaluation() {
		return instance.isEvaluation();
	}

	public boolean isSubscription() {
		return instance.isSubscription();
	}
	
	public boolean isCancelled() {
		return instance.isCancelled();
	}
}
