/*
 * Exposes two POST endpoints that pass request parameters to the risk classification service and
 * wrap what it returns in a ResourceStatus, which @ResponseBody writes as the response body. One
 * endpoint returns the service's result entity as it is. The other turns the stored script review
 * into an AIRiskClassification, changing the enum into its name and the collection into an array.
 */
package com.elvevik.plugins.proxy.ai.risk;

import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.servlet.PluginController;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Extension
@Controller
public class AIRiskController extends AuthenticatedController implements PluginController {
	
	@Autowired
	private RiskClassificationService riskService; 

	@SuppressWarnings("unchecked")
	@RequestMapping(value="/app/api/risks/classify",method=RequestMethod.POST)
	@ResponseStatus(code = HttpStatus.OK)
	@ResponseBody
	@AuthenticatedContext(system = true)
	public ResourceStatus<RiskClassificationResult> classifyRisk(HttpServletRequest request, HttpServletResponse response, @RequestParam String command) throws IOException {
		
		// The result is either a stored row or a new model verdict. Exceptions the service throws
		// reach the caller unchanged.
		return new ResourceStatus<>(riskService.classifyRisk(command));
		
	}

	@SuppressWarnings("unchecked")
	@RequestMapping(value="/app/api/risks/inspectScript",method=RequestMethod.POST)
	@ResponseStatus(code = HttpStatus.OK)
	@ResponseBody
	@AuthenticatedContext(system = true)
	public ResourceStatus<AIRiskClassification> inspectScript(HttpServletRequest request, HttpServletResponse response, @RequestParam String sourceLocation, @RequestParam String command) throws IOException {
		
		// The request parameter named command is passed as the script contents. Reviews are found
		// by the hash of those contents, so sourceLocation only takes effect when no review of
		// identical contents exists yet.
		AIScriptReview review = riskService.inspectScriptContents(sourceLocation, command);
		AIRiskClassification risk = new AIRiskClassification();
		// The command field gets the review's source location, not the submitted text.
		risk.command = review.sourceLocation;
		risk.reason = review.reason;
		risk.risk = review.risk.name();
		// toArray(new String[0]) allocates an array of exactly the collection's size.
		risk.scriptsToInspect = review.scriptsToInspect.toArray(new String[0]);
		return new ResourceStatus<>(risk);
		
	}

	
	
}
