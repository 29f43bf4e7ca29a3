/*
 * Stand-in for the platform that loads these plug-ins: a wizard, run at /app/ui/wizards/{resourceKey}.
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
	 * Runs once when a run's state is made.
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
		return AbstractWizard.class.getName() + "." + getResourceKey();
	}

	public WizardState getState(HttpServletRequest request) {
		var session = request.getSession();
		var state = (WizardState) session.getAttribute(attribute());
		if (state == null) {
			state = new WizardState(getResourceKey());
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
