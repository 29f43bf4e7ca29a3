package com.elvevik.plugins.ai.live;

import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.NullForm;
import com.elvevik.api.permissions.AccessDeniedException;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.ui.AuthenticationPage;

import java.io.FileNotFoundException;

import org.jsoup.nodes.Document;

/**
 * A sign-in page where the user talks to a Live agent: the page's script opens the page's
 * websocket (generateWebsocketURLWithParameters) and streams the camera and microphone to it. When
 * the agent is done the form is posted: it passes where the agent set the session attribute
 * identityVerified, and fails where it set accessDenied; the answer is taken once.
 */
public abstract class LiveSessionAuthenticationPage extends AuthenticationPage<NullForm> {

	private static final String IDENTITY_VERIFIED = "identityVerified", ACCESS_DENIED = "accessDenied";

	protected LiveSessionAuthenticationPage() {
		super(NullForm.class);
	}

	/**
	 * The path and query of the websocket of this page's agent.
	 */
	protected abstract String generateWebsocketURLWithParameters();

	@Override
	public String getJsResource() {
		return "/com/elvevik/plugins/ai/live/LiveSessionAuthenticationPage.js";
	}

	@Override
	protected void doGenerateContent(Document doc) throws FileNotFoundException {
		doc.body().attr("data-socket", generateWebsocketURLWithParameters());
	}

	@Override
	protected boolean doForm(Document document, AuthenticationState state, NullForm form)
			throws AccessDeniedException, FileNotFoundException {
		var session = Request.get().getSession();
		var verified = Boolean.TRUE.equals(session.getAttribute(IDENTITY_VERIFIED));
		var denied = Boolean.TRUE.equals(session.getAttribute(ACCESS_DENIED));
		session.removeAttribute(IDENTITY_VERIFIED);
		session.removeAttribute(ACCESS_DENIED);
		if (denied) {
			authenticationService.reportAuthenticationFailure(state, this);
		}
		return verified && !denied;
	}
}
