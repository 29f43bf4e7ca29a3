/*
 * Exposes two web endpoints for SSH scripts. One looks up a stored script by UUID, passes it to
 * the script service to run, and reports the outcome as UI feedback. The other asks the service to
 * generate script text from a prompt and returns it wrapped in a RequestStatus.
 */
package com.elvevik.plugins.proxy.ai.scripts;

import com.elvevik.api.json.RequestStatus;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.permissions.AuthenticatedController;
import com.elvevik.api.ui.Feedback;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@Extension
public class SshScriptController extends AuthenticatedController {

	@Autowired
	private SshScriptService scriptService;

	/**
	 * Any Throwable from the lookup, the hand-off or getName is caught and shown as error feedback
	 * carrying its message, so the request itself does not fail.
	 */
	@RequestMapping(path = "/app/api/scripts/execute/{uuid}", method = RequestMethod.GET)
	public void executeScript(@PathVariable String uuid) {
		try {
			SshScript script = scriptService.getObjectByUUID(uuid);
			scriptService.executeScript(script);
			Feedback.success("sshScripts", "script.executed", script.getName());
		} catch(Throwable e) {
			Feedback.error(e.getMessage());
		}
	}
	
	@RequestMapping(path = "/app/api/scripts/generate", method = RequestMethod.POST)
	@ResponseBody
	public RequestStatus generateScript(@RequestParam String userPrompt, @RequestParam String existingScript) {
		// On success the status carries true and the generated text; on any failure it carries
		// false and the exception message instead.
		try {
			return new RequestStatusImpl(true,
					scriptService.generateScriptFromNaturalLanguage(existingScript, userPrompt));
		} catch (Throwable e) {
			return new RequestStatusImpl(false, e.getMessage());
		}
	}


}
