/*
 * Handles the per-row run action from the script table. It loads the script by uuid, hands it to
 * the service to run at once, and reports the outcome through Feedback rather than an HTTP error.
 */
package com.elvevik.plugins.devices.scripts;

import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.ui.Feedback;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@Extension
public class SshScriptController extends AuthenticatedController {

	@Autowired
	private SshScriptService scriptService;
	
	@RequestMapping(path="/app/api/scripts/execute/{uuid}", method = RequestMethod.GET)
	public void executeScript(@PathVariable String uuid) {
		try {
			var script = scriptService.getObjectByUUID(uuid);
			scriptService.executeScript(script);
			Feedback.success(SshScript.RESOURCE_KEY, "script.executed", script.getName());
		} catch(Throwable e) {
			Feedback.error(e.getMessage());
		}
	}

}
