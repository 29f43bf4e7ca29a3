/*
 * Authentication page served at ai-interview that runs a live session over a websocket.
 * Verification is offered only when the user has both face and voice enrollments. The socket URL
 * carries the user's UUID, and the page reports the provider's resource key and UUID, which ties
 * it to the AI Verify authenticator.
 */
package com.elvevik.plugins.auth.ai;

import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.RequestPage;
import com.elvevik.plugins.ai.live.LiveSessionAuthenticationPage;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@RequestPage(path = "ai-interview")
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = "i18n")
public class AIInterviewPage extends LiveSessionAuthenticationPage {

	@Autowired
	private FaceDetectionService faceService;

	@Autowired
	private VoiceSignatureService voiceService;

	@Override
	protected void doGenerateContent(Document doc) throws FileNotFoundException {
		super.doGenerateContent(doc);
	}

	@Override
	public String getUri() {
		return "ai-interview";
	}


	// Here we can ensure that verification cannot start until enrollment completed
	@Override
	public boolean canAuthenticate(AuthenticationState state) {
		// Both checks must pass: a user with face data but no voice data is refused here, and
		// AITrainingPage.requiresProcessing returns true in exactly that case.
		return faceService.hasEnrolled(state.getUser()) && voiceService.hasEnrolled(state.getUser());
	}
	
	@Override
	protected String generateWebsocketURLWithParameters() {
		// For example, a user whose UUID is abc gets /socket/ai-interview?uuid=abc.
		return "/socket/ai-interview?uuid=" + getAuthenticatingUser().getUuid();
	}

	@Override
	public String getBundle() {
		return AIAuthenticationProvider.AI_AUTHENTICATOR_RESOURCE_KEY;
	}

	@Override
	public String getAuthenticatorUUID() {
		return AIAuthenticationProvider.AI_AUTHENTICATOR_UUID;
	}

}
