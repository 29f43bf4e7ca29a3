/*
 * Stand-in for the platform that loads these plug-ins: a wizard, run at /app/ui/wizards/{resourceKey}
 * (or /app/ui/wizards/{resourceKey}/{uuid}, a run for that UUID, new where another was open).
 * A run starts with the start step, then the default steps and any beans of the section class, in
 * weight order; steps may insert more steps while the run goes.
 */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.app.App;
import com.elvevik.api.ui.Page;

import jakarta.servlet.http.HttpServletRequest;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public abstract class AbstractWizard {

	public abstract String getResourceKey();

	public String getBundle() {
		return getResourceKey();
	}

	/**
	 * The page a finished run goes to; by default none, and the run goes to the home page.
	 */
	public Page getCompletePage() throws FileNotFoundException {
		return null;
	}

	protected abstract Class<? extends WizardSection> getSectionClass();

	/**
	 * The step a run starts with; by default none.
	 */
	protected WizardSection getStartSection() {
		return null;
	}

	protected abstract Collection<? extends WizardSection> getDefaultSections();

	/**
	 * False where visitors who are not signed in may go through it.
	 */
	public boolean requiresUserSession() {
		return true;
	}

	protected void init(WizardState state) {
	}

	/**
	 * Runs as a run's state is made, before its steps are chosen.
	 */
	protected void onGenerateState(WizardState state) {
	}

	/**
	 * Runs when the run finishes, after each step's finish.
	 */
	public void finish(WizardState state) {
	}

	/**
	 * Runs once every step has finished, before the completion page.
	 */
	protected void finishTransaction(WizardState state) {
	}

	private String attribute() {
		return attribute(getResourceKey());
	}

	static String attribute(String resourceKey) {
		return AbstractWizard.class.getName() + "." + resourceKey;
	}

	public WizardState getState(HttpServletRequest request) {
		var session = request.getSession();
		var state = (WizardState) session.getAttribute(attribute());
		var prefix = "/app/ui/wizards/" + getResourceKey() + "/";
		var uuid = request.getRequestURI().startsWith(prefix) ? request.getRequestURI().substring(prefix.length()) : null;
		if (state == null || (uuid != null && !uuid.equals(state.getUuid()))) {
			state = new WizardState(getResourceKey());
			state.setUuid(uuid);
			onGenerateState(state);
			var steps = new ArrayList<WizardSection>(getDefaultSections());
			steps.addAll(App.beans(getSectionClass()));
			steps.sort(Comparator.comparing(WizardSection::getWeight));
			var start = getStartSection();
			if (start != null) {
				state.getSections().add(start);
			}
			state.getSections().addAll(steps);
			init(state);
			onGenerateState(state);
			session.setAttribute(attribute(), state);
		}
		return state;
	}

	public void clearState(HttpServletRequest request) {
		if (request.getSession().getAttribute(attribute()) instanceof WizardState state) {
			state.destroy();
		}
		request.getSession().removeAttribute(attribute());
	}
}
