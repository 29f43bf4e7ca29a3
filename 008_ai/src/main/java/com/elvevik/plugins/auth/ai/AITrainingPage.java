/*
 * Enrollment page served at ai-training that acts as a post-authenticator step. It is required
 * while either face or voice enrollment is missing. It renders the live session page until the
 * session attribute enrollmentComplete is true, and from then on it completes authentication for
 * the current state instead of rendering.
 */
package com.elvevik.plugins.auth.ai;

import com.elvevik.api.app.J;
import com.elvevik.api.auth.AuthenticationPolicy;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.NullForm;
import com.elvevik.api.auth.PostAuthenticatorPage;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.api.user.User;
import com.elvevik.plugins.ai.live.LiveSessionAuthenticationPage;

import java.io.FileNotFoundException;
import java.util.Optional;

import org.jgroups.util.UUID;
import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "ai-training")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = "i18n")
public class AITrainingPage extends LiveSessionAuthenticationPage implements PostAuthenticatorPage { 

	@Autowired
	private FaceDetectionService faceService;

	@Autowired
	private VoiceSignatureService voiceService;

	@Override
	public String getUri() {
		return "ai-training";
	}
	
	@Override
	protected String generateWebsocketURLWithParameters() {
		return "/socket/ai-training?uuid=" + getAuthenticatingUser().getUuid();
	}

	@Override
	protected void doGenerateContent(Document doc) throws FileNotFoundException {
		// A missing attribute gives null, which Boolean.TRUE.equals treats as not complete; a
		// non-Boolean value stored under this name would throw ClassCastException at the cast.
		Boolean complete = (Boolean)Request.get().getSession().getAttribute("enrollmentComplete");
		if(Boolean.TRUE.equals(complete)) {
			// The result of completeAuthentication is bound to the request with the SessionUtils
			// timeout and then thrown, not returned, so no live session content is generated on
			// this path.
			throw authenticationService.completeAuthentication(
					authenticationService.getCurrentState(), 
					Optional.of(this)
					).maybeAttachToSession(Request.get(), J.b(SessionUtils.class).getTimeout());
		}
		else {
			super.doGenerateContent(doc);
		}
	}

	@Override
	public boolean requiresProcessing(AuthenticationPolicy policy, User user) {
		// Example: face enrolled but voice missing gives !true || !false = true, so the page still
		// runs; it returns false only when both are enrolled.
		return !faceService.hasEnrolled(user) || !voiceService.hasEnrolled(user);
	}

	@Override
	public String getBundle() {
		return AIAuthenticationProvider.AI_AUTHENTICATOR_RESOURCE_KEY;
	}

	@Override
	public boolean canAuthenticate(AuthenticationState state) {
		// Always true, so this page can be entered with no prior enrollment.
		return true;
	}

	@Override
	protected boolean doForm(Document document, AuthenticationState state, NullForm form)
			throws AccessDeniedException, FileNotFoundException {
		// Returns false for every NullForm submission; the only completion path in this class is
		// the session check in doGenerateContent.
		return false;
	}

	@Override
	public String getAuthenticatorUUID() {
		return UUID.randomUUID().toString();
	}

}
