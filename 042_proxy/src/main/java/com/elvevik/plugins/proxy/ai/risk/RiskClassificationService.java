package com.elvevik.plugins.proxy.ai.risk;

import com.elvevik.api.template.DynamicColumnService;

/**
 * Classifies the risk of commands and scripts run on devices, and draws the risk column of the
 * classifications.
 */
public interface RiskClassificationService extends DynamicColumnService {

	RiskClassificationResult classifyRisk(String commandLine);

	AIScriptReview inspectScriptContents(String sourceLocation, String contents);
}
