/*
 * Stand-in for the platform that loads these plug-ins: one step of a wizard.
 */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.ui.Page;

import java.io.IOException;

import org.jsoup.nodes.Document;

public interface WizardSection {

	/**
	 * The step's key: its element id, and the key its object is kept under in the wizard state.
	 */
	String getResourceKey();

	/**
	 * The key the step's object is kept under in the wizard state; by default the resource key.
	 */
	default String getName() {
		return getResourceKey();
	}

	String getBundle();

	Integer getWeight();

	/**
	 * The classpath resource of the step's view.
	 */
	String getHtmlResource();

	void render(Document document, WizardState state, Page page) throws IOException;

	void validateAndSave(UUIDEntity object, WizardState state);

	void processReview(Document document, WizardState state);

	void finish(WizardState state);

	/**
	 * A hidden step is passed over.
	 */
	default boolean isHidden() {
		return false;
	}

	/**
	 * Whether the step belongs to the platform rather than to a plug-in.
	 */
	default boolean isSystem() {
		return false;
	}
}
