package com.elvevik.plugins.proxy.ai.risk;

/**
 * A classification as the model answers it (and as the inspect-script API returns it).
 */
public class AIRiskClassification {

	public String command;

	public String risk;

	public String reason;

	public boolean argumentRisk;

	public String[] scriptsToInspect;

	public AIRiskClassification() {
	}
}
