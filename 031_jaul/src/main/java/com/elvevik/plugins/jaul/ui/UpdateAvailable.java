/*
 * A modal page, run after sign-in, that tells an administrator an update is available and lets
 * them install it or put it off. requiresProcessing decides whether the page is shown at all.
 * generateContent fills in the available version, the automatic-update flag and the phase styling.
 * processForm handles the answer, and both of its branches end by throwing rather than returning.
 * "Not now" records a deferral time in JaulService, which requiresProcessing then honours.
 */
package com.elvevik.plugins.jaul.ui;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.auth.PostAuthenticatorPage;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionUtils;
import com.elvevik.api.ui.FormProcessor;
import com.elvevik.api.ui.HtmlPage;
import com.elvevik.api.ui.ModalPage;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageDependencies;
import com.elvevik.api.ui.PageProcessors;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.plugins.jaul.JaulService;

import java.io.IOException;
import java.util.Calendar;
import java.util.Optional;

import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
@ModalPage
@PageDependencies(extensions = { "jquery", "bootstrap", "fontawesome", "elvevik-utils" })
@PageProcessors(extensions = { "freemarker", "i18n" })
public class UpdateAvailable extends HtmlPage implements PostAuthenticatorPage, FormProcessor<UpdateAvailable.UpdateForm> {

	@Autowired
	private JaulService jaulService;

	@Autowired
	private SessionUtils sessionUtils;
	
	@Autowired
	private PermissionService permissionService;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private PageCache pageCache;
	
	@Override
	public String getUri() {
		return "update-available";
	}

	public Class<UpdateForm> getFormClass() {
		return UpdateForm.class;
	}

	@Override
	public boolean processForm(Document document, UpdateForm form) throws Exception {
		// Only the "not now" choice records a deferral; any other submission goes straight to the
		// Update page.
		if(form.isNotNow()) {
			// The state is read before the deferral is stored so that the same sign-in can be
			// completed below.
			AuthenticationState state = authenticationService.getCurrentState();
			
			/* User doesn't want to update now, so we will wait until 00:00
			 * tomorrow plus a random number of minutes before checking again.
			 */
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			// Math.random() is below 1, so the minute runs from 0 to 59; 0.75 gives 45, meaning
			// 00:45 tomorrow. Seconds and milliseconds keep their current values because they are
			// never set.
			cal.set(Calendar.MINUTE, (int)(Math.random() * 60.0));
			jaulService.setUpdatesDeferredUntil(cal.getTimeInMillis());
	
			// Finishing the sign-in is thrown, so control never returns normally from this branch.
			throw authenticationService.completeAuthentication(state, Optional.of(this)).
					maybeAttachToSession(Request.get(), sessionUtils.getTimeout());
		}
		throw new PageRedirect(pageCache.getPage(Update.class));
	}
	
	@Override
	protected void generateContent(Document document) throws IOException {
		document.getElementById("availableVersion").text(jaulService.getAvailableVersion().orElse("<Unknown>"));
		document.body().dataset().put("automatic", String.valueOf(jaulService.isAutomaticUpdates()));
		UpdateUiHelpers.setStyleForPhase(document.getElementById("phase"), jaulService.getPhase());
	}

	public interface UpdateForm {
		boolean isNotNow();
	}

	@Override
	public boolean requiresProcessing(AuthenticationState state) {
		// The null check comes first, so a missing user short-circuits before isAdministrator is
		// called.
		if(state.getUser() != null && permissionService.isAdministrator(state.getUser()) && jaulService.isNeedsUpdating()) {
			long deferredUntil = jaulService.getUpdatesDeferredUntil();
			// A value of 0 means no deferral is stored; otherwise the page stays hidden until the
			// stored time has passed.
			return deferredUntil == 0 || System.currentTimeMillis() > deferredUntil;
		}
		return false;
	}
}
